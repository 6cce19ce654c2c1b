/*
 * Switches one second-level tab between selected and unselected. Selecting disables the container
 * so it ignores clicks and paints the underline and label main_blue; deselecting re-enables it,
 * sets the underline to the no_color resource and the label to ColorHelper's gray title colour.
 */
package com.telbetro.yinongbao.unit.tab;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.ColorHelper;

public class TabSecondEntry {

    private View view;
    private TextView textView;
    private View view_line;
    private int color_click, color_unclick , color_unclick_view;

    /**
     * This constructor sets neither the views nor color_unclick_view, and there is no setter for
     * view or view_line, so the toggle methods need the four-argument constructor.
     */
    public TabSecondEntry(Context context) {
        color_click = context.getResources().getColor(R.color.main_blue);
        color_unclick = ColorHelper.getGrayTitle(context);
    }

    public TabSecondEntry(Context context, View view ,View view_line, TextView tx     ) {
        color_click = context.getResources().getColor(R.color.main_blue);
        color_unclick = ColorHelper.getGrayTitle(context);
        color_unclick_view = context.getResources().getColor(R.color.no_color);
        this.view = view;
        this.textView = tx;
        this.view_line = view_line;

    }


    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setViewClick() {
        view.setEnabled(false);
        view.setClickable(false);
        view_line.setBackgroundColor(color_click);
        textView.setTextColor(color_click);
    }

    public void setViewCancleClick() {
        view.setEnabled(true);
        view.setClickable(true);
        view_line.setBackgroundColor(color_unclick_view);
        textView.setTextColor(color_unclick);
    }

}
