package com.telbetro.yinongbao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbetro.yinongbao.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/**
 * The app's start on its host here. Robolectric stands in for the device: this starts the backend
 * stand-in, launches the manifest's LAUNCHER activity, lets the main looper run, follows the
 * activities the app starts, and prints the screen shown and the texts on it.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend.start();
        try {
            Activity shown = follow(Robolectric.buildActivity(WelcomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
            System.out.println("Screen: " + shown.getClass().getName());
            System.out.println(texts(shown.getWindow().getDecorView()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        } finally {
            Backend.stop();
        }
    }

    /** Runs the main looper for a while (the app's requests finish meanwhile), then launches each
     *  activity that the shown one started, as the device would, and returns the last one. */
    public static Activity follow(Activity activity) throws InterruptedException {
        for (int hop = 0; hop < 5; hop++) {
            idle(1500);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            activity = launch(next);
        }
        return activity;
    }

    /** Starts the activity of the intent as the device would and returns it once its loads have ended
     *  and its wait dialog is gone, as a user waits before acting on it. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            TestProcess.ready();
            return activity;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
