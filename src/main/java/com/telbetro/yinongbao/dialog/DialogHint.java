/*
 * Shows one message with a single button that dismisses the dialog.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 提示对话框：一句话和一个关闭按钮。
 */
public class DialogHint extends Dialog {

    private TextView tv_message;

    public DialogHint(Context context, int themeResId, String text) {
        super(context, themeResId);
        setContentView(R.layout.dialog_hint);
        tv_message = (TextView) findViewById(R.id.tv_dlg_message);
        tv_message.setText(text);
        // The only button just closes the dialog.
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Replaces the message, so one instance can be shown again with new text.
     */
    public void setText(String text) {
        tv_message.setText(text);
    }
}
