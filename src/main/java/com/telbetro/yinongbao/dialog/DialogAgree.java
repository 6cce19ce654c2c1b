/*
 * Shows the agreement text with two tappable titles, each opening AboutActivity with a type that
 * selects the page. The dialog uses the app's dialog style, and only cancel closes it by itself.
 * The static setText builds the styled text, so other screens can reuse it on any TextView.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.AboutActivity;
import com.telbetro.yinongbao.helper.IntentToOther;

/**
 * 用户协议和隐私政策对话框。“同意”的事件由 setSumbitClick 设置，“不同意”只关闭对话框。
 */
public class DialogAgree extends Dialog {

    private Button btn_submit;

    public DialogAgree(Context context) {
        // The theme is fixed to R.style.dialog, unlike the dialogs that take a theme id.
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_agree);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The message is the shared content string plus a closing string, with the two link titles
        // inserted between them.
        setText(context, (TextView) findViewById(R.id.tv_dlg_message),
                context.getString(R.string.dlg_agree_content), context.getString(R.string.dlg_agree_end));
    }

    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }

    /**
     * 文字为 text + 《用户协议》和《隐私政策》 + end，两个书名号可点击，打开对应的说明页。
     */
    public static void setText(Context context, TextView textView, String text, String end) {
        // Appends run in display order; each link's span starts at the builder's length just
        // before that link is added.
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        append(context, sb, context.getString(R.string.dlg_agree_service), AboutActivity.TYPE_AGREEMENT);
        sb.append(context.getString(R.string.dlg_agree_and));
        append(context, sb, context.getString(R.string.dlg_agree_privacy), AboutActivity.TYPE_JURISDICTION);
        sb.append(end);
        textView.setText(sb);
        // LinkMovementMethod passes taps to the ClickableSpans; without it the links are drawn but
        // do nothing when tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * If the builder already holds 10 characters and link has 6, the span covers positions 10 to
     * 16. SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from stretching the span.
     */
    private static void append(final Context context, SpannableStringBuilder sb, String link, final int type) {
        // The colour is resolved once and captured for drawing.
        final int color = context.getResources().getColor(R.color.main_blue);
        int start = sb.length();
        sb.append(link);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The "type" extra tells AboutActivity which document to show: agreement or
                // privacy.
                Bundle bundle = new Bundle();
                bundle.putInt("type", type);
                new IntentToOther(context, AboutActivity.class, bundle);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
