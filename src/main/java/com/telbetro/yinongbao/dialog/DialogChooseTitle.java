/*
 * Reuses the confirm layout with its title line made visible. Cancel only dismisses, and the
 * caller supplies the confirm text and action.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 带标题的确认对话框，确定按钮的文字和事件由调用者设置。
 */
public class DialogChooseTitle extends Dialog {

    private TextView tv_title, tv_message;
    private Button btn_submit, btn_cancel;

    public DialogChooseTitle(Context context, String title, String message) {
        // The theme is fixed to R.style.dialog, unlike DialogChoose, which takes it as a
        // parameter.
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_choose);
        tv_title = (TextView) findViewById(R.id.tv_dlg_title);
        tv_message = (TextView) findViewById(R.id.tv_dlg_message);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        // The title view exists in the shared layout; it is set visible here so this variant shows
        // it.
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(title);
        tv_message.setText(message);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Only the confirm label changes; cancel keeps the layout's text.
     */
    public void setBtn_submitText(String text) {
        btn_submit.setText(text);
    }

    /**
     * The listener replaces any earlier one and must dismiss the dialog itself if needed.
     */
    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }
}
