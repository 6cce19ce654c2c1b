/*
 * Returns color ints that switch between a light resource and a dark resource. Each getter runs
 * DarkHelper's night-mode check on every call, so the result follows the configuration of the
 * context passed in.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;

import com.telbetro.yinongbao.R;

public class ColorHelper {

    /**
     * mainblue
     * 黑夜模式为黑色
     */
    public static int getHeader(Context context) {
        int c;
        // The header color is main blue by day and plain black at night.
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.black);
        } else {
            c = context.getResources().getColor(R.color.main_blue);
        }

        return c;
    }

    //灰色背景
    public static int getGrayNormal(Context context) {
        int c;
        // Gray background color: gray_normal by day and dark_gray_normal at night.
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.dark_gray_normal);
        } else {
            c = context.getResources().getColor(R.color.gray_normal);
        }

        return c;
    }


    //黑色字体
    public static int getBlack(Context context) {
        int c;
        // At night the body-text color is the same dark_gray_normal resource that getGrayNormal
        // returns for backgrounds.
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.dark_gray_normal);
        } else {
            c = context.getResources().getColor(R.color.black);
        }

        return c;
    }

    //白色背景
    public static int getWhite(Context context) {
        int c;
        // White background by day; the dark_white resource at night.
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.dark_white);
        } else {
            c = context.getResources().getColor(R.color.white);
        }

        return c;
    }

    //浅灰色字体
    public static int getGrayTitle(Context context) {
        int c;
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.dark_gray_title);
        } else {
            c = context.getResources().getColor(R.color.gray_title);
        }

        return c;
    }

    public static int getGrayHint(Context context) {
        int c;
        // Hint gray, which CollHelper also uses for inactive like and follow states.
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.dark_gray_hint);
        } else {
            c = context.getResources().getColor(R.color.gray_hint);
        }

        return c;
    }

    public static int getGrayLine2(Context context) {
        int c;
        // Picks gray_line_2 by day and dark_gray_line_2 at night.
        if (DarkHelper.getDarkModeStatus(context)) {
            c = context.getResources().getColor(R.color.dark_gray_line_2);
        } else {
            c = context.getResources().getColor(R.color.gray_line_2);
        }

        return c;
    }
}
