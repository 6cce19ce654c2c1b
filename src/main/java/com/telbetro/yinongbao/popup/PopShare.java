/*
 * Builds a bottom popup that shows a title, a summary and an image for shared content, with
 * copy-link, system share and cancel actions. The constructor inflates the view and wires its
 * clicks, and showPopupWindow toggles it. The title and url kept in fields feed both copyLink and
 * send.
 */
package com.telbetro.yinongbao.popup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.comFunction;

/**
 * 分享面板：显示标题、简介和图片，可复制链接，或把标题和链接交给系统的分享。
 */
public class PopShare {

    private Context context;
    private View anchorView;
    private PopupWindow popupWindow;

    private String title, url;

    public PopShare(Context context, View anchorView, int popWidth, int popHeight,
                    String title, String content, String url, String image) {
        this.context = context;
        this.anchorView = anchorView;
        this.title = title;
        this.url = url;

        View layout = LayoutInflater.from(context).inflate(R.layout.pop_share, null);
        // Focusable, so it takes key and touch focus; outside touches together with a background
        // drawable let taps outside the window dismiss it.
        popupWindow = new PopupWindow(layout, popWidth, popHeight, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        ((TextView) layout.findViewById(R.id.tv_pop_share_title)).setText(title);
        ((TextView) layout.findViewById(R.id.tv_pop_share_content)).setText(content);
        // A new ImageLoader is made for each panel to load the image argument into the preview.
        new ImageLoader(context).DisplayImage(image, (ImageView) layout.findViewById(R.id.img_pop_share), false);

        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        };
        // 点面板外的灰色区域关闭
        layout.findViewById(R.id.lin_pop_share).setOnClickListener(dismiss);
        layout.findViewById(R.id.btn_cancel).setOnClickListener(dismiss);
        layout.findViewById(R.id.btn_pop_share_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is copied before the popup closes; the toast goes through the context,
                // not through the popup.
                copyLink();
                popupWindow.dismiss();
            }
        });
        layout.findViewById(R.id.btn_pop_share_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the chooser opens.
                popupWindow.dismiss();
                send();
            }
        });
    }

    private void copyLink() {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the title, and the clip text is only the url.
        cm.setPrimaryClip(ClipData.newPlainText(title, url));
        comFunction.toastMsg(context.getString(R.string.dlg_share_copied), context);
    }

    private void send() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The shared text is the title, a newline and the url; the subject carries the title
        // alone.
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.dlg_share_title));
        // NEW_TASK lets startActivity work when the context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * 显示或关闭面板。
     */
    public void showPopupWindow() {
        // A call while shown closes the popup; otherwise it opens at the bottom of the anchor's
        // window with no offset.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }
    }
}
