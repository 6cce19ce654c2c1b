/*
 * Shows a confirm dialog with one message line. Cancel only dismisses, while the confirm button's
 * text and action come from the caller.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 确认对话框：显示一句提示，确定按钮的事件由 setSumbitClick 设置，取消只关闭。
 */
public class DialogChoose extends Dialog {

    private TextView tv_message;
    private Button btn_submit, btn_cancel;

    /**
     * The theme comes from the caller; the message is fixed once the dialog is built.
     */
    public DialogChoose(Context context, int themeResId, String message) {
        super(context, themeResId);
        setContentView(R.layout.dialog_choose);
        tv_message = (TextView) findViewById(R.id.tv_dlg_message);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        tv_message.setText(message);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Changes the confirm label, for example to name the action being confirmed.
     */
    public void setBtn_submitText(String text) {
        btn_submit.setText(text);
    }

    /**
     * Confirm does not dismiss the dialog by itself; the listener must call dismiss if needed.
     */
    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }
}
