/*
 * Collects a sign-in code in a text field. Cancel only dismisses, and the caller's submit listener
 * reads the code through getText.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telbetro.yinongbao.R;

/**
 * 会议签到：输入签到码，确定按钮的事件由 setSumbitClick 设置。
 */
public class DialogCode extends Dialog {

    private EditText edt_code;
    private Button btn_submit;

    public DialogCode(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_code);
        edt_code = (EditText) findViewById(R.id.edt_dlg_code);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Surrounding spaces are removed, so "  ab12 " gives "ab12" and blank input gives "".
     */
    public String getText() {
        return edt_code.getText().toString().trim();
    }

    /**
     * The dialog stays open after submit unless the listener dismisses it.
     */
    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }
}
