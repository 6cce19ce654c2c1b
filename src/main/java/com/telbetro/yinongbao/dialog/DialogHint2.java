/*
 * Shows a title and a message with a single dismiss button, using the app's dialog style.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 提示对话框：标题、内容和一个关闭按钮，只给内容时标题为“提示”。
 */
public class DialogHint2 extends Dialog {

    /**
     * Kept so setText(String) can look up the default title string.
     */
    private Context context;
    private TextView tv_title, tv_message;

    public DialogHint2(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.dialog_hint);
        // Both views start with the layout's own text until a setText call.
        tv_title = (TextView) findViewById(R.id.tv_dlg_title);
        tv_message = (TextView) findViewById(R.id.tv_dlg_message);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Uses the default title resource and delegates to the two-argument form.
     */
    public void setText(String text) {
        setText(context.getString(R.string.dlg_hint_title), text);
    }

    /**
     * Both texts are replaced on each call; neither is kept from a previous call.
     */
    public void setText(String title, String text) {
        tv_title.setText(title);
        tv_message.setText(text);
    }
}
