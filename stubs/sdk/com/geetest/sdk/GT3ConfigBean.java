/* Stand-in for the captcha SDK's GT3ConfigBean (not served by any registry): the options of one check,
   its listener and the api1 JSON that the app's server answered. */
package com.geetest.sdk;

import org.json.JSONObject;

public class GT3ConfigBean {
    private GT3Listener listener;
    private JSONObject api1Json;

    public void setPattern(int pattern) {
    }

    public void setCanceledOnTouchOutside(boolean canceled) {
    }

    public void setLang(String lang) {
    }

    public void setTimeout(int timeout) {
    }

    public void setWebviewTimeout(int timeout) {
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }

    GT3Listener getListener() {
        return listener;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }

    JSONObject getApi1Json() {
        return api1Json;
    }
}
