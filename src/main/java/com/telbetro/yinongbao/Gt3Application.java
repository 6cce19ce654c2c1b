/*
 * Starts the analytics and X5 web SDKs at process start, but only when the preference stored under
 * "agree" equals "ok". Analytics is pre-initialised here and then fully set up through
 * UmInitConfig, and the X5 environment is set up last with a callback that logs whether the view
 * core loaded.
 */
package com.telbetro.yinongbao;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.SharedPreferencesHelper;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;

public class Gt3Application extends Application {
    SharedPreferencesHelper sharedPreferencesHelper;
    @Override
    protected void attachBaseContext(Context base) {
       super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SDKs are only initialised once the user has agreed
        SPreferences sPreferences = new SPreferences(this);
        String ok = sPreferences.getStringValues("agree");
        // This is an exact match, so any other stored value skips all SDK setup in this onCreate.
        if (ok.equals("ok")){
            //友盟
            UMConfigure.setLogEnabled(true);
            // preInit has to come before the full init that UMC.UMinit performs on the next lines.
            UMConfigure.preInit(getApplicationContext(),"YOUR_UMENG_APP_KEY","Umeng");
            UmInitConfig UMC = new UmInitConfig();
            UMC.UMinit(getApplicationContext());

            QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean b) {
                    // b reports whether the X5 WebView core finished loading. The log is the only
                    // visible trace of that result.
                    Log.e("appxxxx"," onViewInitFinished is "+b);
                }

                @Override
                public void onCoreInitFinished() {

                }
            };
            QbSdk.initX5Environment(getApplicationContext(),cb);
        }
    }
}
