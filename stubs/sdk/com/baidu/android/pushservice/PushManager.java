/* Stand-in for the push SDK's PushManager (not served by any registry): the call returns and records nothing. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
