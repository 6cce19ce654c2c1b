/*
 * Shows a version title and release notes. Later only dismisses, while the caller supplies the
 * update action.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 新版本提示：标题为版本，内容为更新说明；“立即更新”的事件由 setSumbitClick 设置，“以后再说”只关闭。
 */
public class DialogUpdateVersion extends Dialog {

    private Button btn_submit;

    /**
     * version and content are shown as given, with no formatting.
     */
    public DialogUpdateVersion(Context context, int themeResId, String version, String content) {
        super(context, themeResId);
        setContentView(R.layout.dialog_update_version);
        ((TextView) findViewById(R.id.tv_dlg_title)).setText(version);
        ((TextView) findViewById(R.id.tv_dlg_message)).setText(content);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The update button does not dismiss the dialog; the listener decides.
     */
    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }
}
