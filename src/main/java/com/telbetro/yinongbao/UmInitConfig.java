/*
 * Performs the full analytics setup for Gt3Application, which calls UMinit from onCreate after
 * UMConfigure.preInit. It initialises analytics with the app key and message secret, sets the
 * session secret and scenario, registers WeChat and QQ sharing credentials with their
 * file-provider authorities, and then turns on process-event tracking and automatic page
 * collection.
 */
package com.telbetro.yinongbao;

import android.content.Context;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

public class UmInitConfig {
    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";
    private static final String TAG = Gt3Application.class.getName();
    private Handler handler;
    public UmInitConfig() {}

    public void UMinit(Context context){
        // The null argument is the channel. The device type marks this as a phone install.
        UMConfigure.init(context,"YOUR_UMENG_APP_KEY",null,UMConfigure.DEVICE_TYPE_PHONE,"YOUR_UMENG_MESSAGE_SECRET");
        MobclickAgent.setSecret(context,"YOUR_UMENG_MESSAGE_SECRET");
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        /**
         * 微信
         */
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        /**
         * QQ zone config
         *
         */
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        PlatformConfig.setWXFileProvider("com.telbetro.yinongbao.fileprovider;");
        PlatformConfig.setQQFileProvider("com.telbetro.yinongbao.fileprovider;");

        // Process-event tracking and the AUTO page mode below are both set here, after init.
        UMConfigure.setProcessEvent(true);

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }



}
