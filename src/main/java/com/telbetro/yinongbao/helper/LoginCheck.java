/*
 * Decides login state from the memberId stored in preferences: a value that
 * comFunction.isNullorSpace reports as blank means logged out. isLogin and outLogin also show a
 * confirmation dialog whose submit button opens the login screen, while checkLogin only answers.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.login.LoginActivity;
import com.telbetro.yinongbao.dialog.DialogChoose;

/**
 * 检测是否登录
 */
public class LoginCheck {


    /**
     * 检测是否登录
     * @param context
     * @return
     */
    public static boolean isLogin(Context context){
        // Returns false at once without waiting for the dialog. The login screen opens later, and
        // only if the user confirms.
        if (comFunction.isNullorSpace((new SPreferences(context)
                .getSp().getString("memberId", "")))) {

            final Context myContext = context;
            final DialogChoose dialogChoose = new DialogChoose(context, R.style.dialog,
                    context.getString(R.string.dialog_check_login));
            dialogChoose.show();
            // The submit listener is attached after show(). It opens LoginActivity with no extras
            // and then closes the dialog.
            dialogChoose.setSumbitClick(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    new IntentToOther(myContext, LoginActivity.class, (Bundle) null);
                    dialogChoose.dismiss();
                }
            });

            return false;
        } else {
            return true;
        }
    }


    /**
     * 检测是否登出
     * @param context
     * @return
     */
    public static boolean outLogin(Context context){
        // Same test as isLogin, but the dialog shows the logged-out message and relabels its
        // submit button.
        if (comFunction.isNullorSpace((new SPreferences(context)
                .getSp().getString("memberId", "")))) {

            final Context myContext = context;
            final DialogChoose dialogChoose = new DialogChoose(context, R.style.dialog,
                    context.getString(R.string.dialog_out_login));
            dialogChoose.setBtn_submitText(context.getString(R.string.dialog_out_login_02));
            dialogChoose.show();
            dialogChoose.setSumbitClick(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    new IntentToOther(myContext, LoginActivity.class, (Bundle) null);
                    dialogChoose.dismiss();
                }
            });

            return false;
        } else {
            return true;
        }
    }




    /**
     * Silent variant: no dialog, only the same memberId test.
     */
    public static boolean checkLogin(Context context){
        if (comFunction.isNullorSpace((new SPreferences(context)
                .getSp().getString("memberId", "")))) {
            return false;
        } else {
            return true;
        }
    }

}
