/* Stand-in for the analytics SDK's MobclickAgent (not served by any registry): the calls return and record nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public enum EScenarioType { E_UM_NORMAL }

    public enum PageMode { AUTO }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public static void setSecret(Context context, String secret) {
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
