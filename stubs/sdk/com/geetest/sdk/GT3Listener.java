/* Stand-in for the captcha SDK's listener type (not served by any registry). */
package com.geetest.sdk;

public abstract class GT3Listener {
    public void onApi1Result(String result) {
    }

    public void onDialogReady(String result) {
    }

    public abstract void onDialogResult(String result);

    public void onApi2Result(String result) {
    }

    public void onStatistics(String result) {
    }

    public void onClosed(int closeCode) {
    }

    public void onSuccess(String result) {
    }

    public abstract void onFailed(GT3ErrorBean errorBean);

    public abstract void onButtonClick();
}
