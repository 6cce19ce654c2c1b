/*
 * Starts an activity for a result inside the constructor. It carries either a Bundle of extras or
 * one Serializable object under the key data.
 */
package com.telbetro.yinongbao.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class IntentToOtherForResult {

    public IntentToOtherForResult(Activity currentActivity,
                                  Class<?> nextActivity,
                                  Bundle bundle,
                                  int requestCode) {
        Intent myIntent = new Intent();
        myIntent.setClass(currentActivity, nextActivity);
        // A null bundle starts the activity with no extras.
        if (bundle != null) {
            myIntent.putExtras(bundle);
        }
        currentActivity.startActivityForResult(myIntent, requestCode);
    }

    public IntentToOtherForResult(Context context,
                                  Class<?> nextActivity,
                                  Bundle bundle,
                                  int requestCode) {
        // The context must actually be an Activity, because the cast before startActivityForResult
        // throws ClassCastException otherwise.
        Intent myIntent = new Intent(context, nextActivity);
        if (bundle != null) {
            myIntent.putExtras(bundle);
        }
        ((Activity) context).startActivityForResult(myIntent, requestCode);
    }

    /**
     * An Activity plus a Bundle, or an untyped null, resolves to the first constructor because it
     * is the most specific. This overload is chosen only for other object types.
     */
    public IntentToOtherForResult(Activity currentActivity,
                                  Class<?> nextActivity,
                                  Object obj,
                                  int requestCode) {
        Intent myIntent = new Intent(currentActivity, nextActivity);
        if (obj != null) {
            // obj must implement Serializable or the cast throws. It is stored under the key data.
            myIntent.putExtra("data", (Serializable) obj);
        }
        currentActivity.startActivityForResult(myIntent, requestCode);
    }
}
