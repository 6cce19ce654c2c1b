/*
 * Styles the like and follow controls from server status strings, where "1" selects the active
 * look.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 点赞、关注 帮助函数
 */
public class CollHelper {

    /**
     * 点赞设置
     */
    public static void setZan(ImageView iv, TextView tv, String status, String num, Context context) {
        // Status "1" shows the filled like icon in main blue. Any other value shows the unfilled
        // icon in the theme-aware hint gray. The count text is set in both cases.
        if (status.equals("1")) {
            iv.setImageResource(R.mipmap.zan_big);
            tv.setTextColor(context.getResources().getColor(R.color.main_blue));
        } else {
            iv.setImageResource(R.mipmap.zan_big_un);
            tv.setTextColor(ColorHelper.getGrayHint(context));
        }

        tv.setText(num);
    }

    public static void setFocus(TextView tv_ok, Context context, String follows) {
        // follows "1" means the item is already followed: gray text and gray background with the
        // followed label. Any other value shows the blue follow button.
        if (follows.equals("1")) {
            tv_ok.setTextColor(ColorHelper.getGrayHint(context));
            tv_ok.setBackgroundResource(R.drawable.bg_round_fencai_gray_hint);
            tv_ok.setText(context.getString(R.string.focused));
        } else {
            tv_ok.setTextColor(context.getResources().getColor(R.color.main_blue));
            tv_ok.setBackgroundResource(R.drawable.bg_round_fencai_color_main);
            tv_ok.setText(context.getString(R.string.focus));
        }

    }

}
