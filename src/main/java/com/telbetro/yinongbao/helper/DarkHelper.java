/*
 * Reports whether the current configuration is in night mode, and applies the matching app theme
 * or a "1"/"0" flag.
 */
package com.telbetro.yinongbao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.telbetro.yinongbao.R;

public class DarkHelper {


    /**
     * 跟随黑夜或白天
     * @param act
     */
    public static void setDark(Activity act){
        // setTheme only affects views inflated afterwards, so this call belongs before the
        // activity sets its content view.
        if(getDarkModeStatus(act)){
            act.setTheme(R.style.main_theme_dark);
        } else {
            act.setTheme(R.style.main_theme_light);
        }
    }



    //是否黑夜模式，返回true，是黑夜模式；返回false，是正常模式
    public static boolean getDarkModeStatus(Context context) {
        // Masking uiMode keeps only the night bits. NIGHT_NO and NIGHT_UNDEFINED both count as
        // day.
        int mode = context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }


    /**
     * 获取是否黑夜模式字段；
     * @param context
     * @return 黑夜模式：1；正常模式：0
     */
    public static String getDarkString(Context context){
        // String form of the same check: "1" at night and "0" otherwise.
        return getDarkModeStatus(context)?"1":"0";
    }




}
