/*
 * Shows the invitation code in the title and exposes two option rows whose click handling the
 * caller supplies.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 邀请码菜单：显示邀请码，两个选项（扫一扫、保存二维码）的事件由调用者设置。
 */
public class Dialog2Code extends Dialog {

    private LinearLayout lin_2code_1, lin_2code_3;

    /**
     * invita is appended directly after the localized label to form the title.
     */
    public Dialog2Code(Context context, int themeResId, String invita) {
        super(context, themeResId);
        setContentView(R.layout.dialog_2code);
        ((TextView) findViewById(R.id.tv_dlg_title)).setText(context.getString(R.string.dlg_2code_code) + invita);
        lin_2code_1 = (LinearLayout) findViewById(R.id.lin_dlg_2code_1);
        lin_2code_3 = (LinearLayout) findViewById(R.id.lin_dlg_2code_3);
    }

    /**
     * Sets the handler for the first option row and replaces any earlier one.
     */
    public void setSumbit1Click(View.OnClickListener onClick) {
        lin_2code_1.setOnClickListener(onClick);
    }

    /**
     * Sets the handler for the second option row; the dialog is not dismissed unless the handler
     * does so.
     */
    public void setSumbit3Click(View.OnClickListener onClick) {
        lin_2code_3.setOnClickListener(onClick);
    }
}
