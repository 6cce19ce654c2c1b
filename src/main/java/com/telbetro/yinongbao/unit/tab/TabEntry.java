/*
 * Wraps one tab's container view, label and icon and switches them between a selected and an
 * unselected look. Both constructors read the main_blue colour and ColorHelper's gray title colour
 * once; setViewClick shows the tab_shang icon with blue text, setViewCancleClick the tab_xia icon
 * with gray text.
 */
package com.telbetro.yinongbao.unit.tab;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.ColorHelper;

public class TabEntry {

    private ImageView imageView;
    private TextView textView;
    private View view;
    private int color_click, color_unclick;

    /**
     * Leaves the views null, so setImageView and setTextView must be called before either toggle
     * method, or it throws NullPointerException.
     */
    public TabEntry(Context context) {
        color_click = context.getResources().getColor(R.color.main_blue);
        color_unclick = ColorHelper.getGrayTitle(context);
    }

    public TabEntry(Context context, View view, TextView tx, ImageView image) {
        color_click = context.getResources().getColor(R.color.main_blue);
        color_unclick = ColorHelper.getGrayTitle(context);
        this.view = view;
        this.imageView = image;
        this.textView = tx;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setViewClick() {
        imageView.setImageResource(R.mipmap.tab_shang);
        textView.setTextColor(color_click);
    }

    public void setViewCancleClick() {
        imageView.setImageResource(R.mipmap.tab_xia);
        textView.setTextColor(color_unclick);
    }

}
