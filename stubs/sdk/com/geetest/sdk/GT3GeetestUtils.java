/* Stand-in for the captcha SDK's GT3GeetestUtils (not served by any registry). There is no person to
   solve a puzzle: startCustomFlow() asks the app for the api1 JSON (onButtonClick), and getGeetest()
   passes the check at once, answering onDialogResult with the challenge of that JSON and a validate
   (the hex of the challenge's String.hashCode()) and a seccode made from it; without a challenge it fails (onFailed). The dialogs show nothing. */
package com.geetest.sdk;

import android.content.Context;

import org.json.JSONObject;

public class GT3GeetestUtils {
    private GT3ConfigBean config;

    public GT3GeetestUtils(Context context) {
    }

    public void init(GT3ConfigBean config) {
        this.config = config;
    }

    public void startCustomFlow() {
        config.getListener().onButtonClick();
    }

    public void getGeetest() {
        JSONObject api1 = config.getApi1Json();
        String challenge = api1 == null ? "" : api1.optString("challenge");
        if (challenge.length() == 0) {
            config.getListener().onFailed(new GT3ErrorBean("201", "api1 has no challenge"));
            return;
        }
        config.getListener().onApi1Result(api1.toString());
        try {
            JSONObject result = new JSONObject();
            result.put("geetest_challenge", challenge);
            result.put("geetest_validate", Integer.toHexString(challenge.hashCode()));
            result.put("geetest_seccode", Integer.toHexString((challenge + "seccode").hashCode()));
            config.getListener().onDialogResult(result.toString());
        } catch (Exception e) {
            config.getListener().onFailed(new GT3ErrorBean("202", e.toString()));
        }
    }

    public void showSuccessDialog() {
    }

    public void showFailedDialog() {
    }

    public void destory() {
    }
}
