package com.telbetro.yinongbao;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.telbetro.yinongbao.activity.CityChooseActivity;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.expert.page.FengCaiDetailActivity;
import com.telbetro.yinongbao.activity.expert.page.ReleaseFengCaiActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.person.AccountSetActivity;
import com.telbetro.yinongbao.activity.person.AddCropsActivity;
import com.telbetro.yinongbao.activity.person.MyTieziActivity;
import com.telbetro.yinongbao.service.DownloadService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** What each test needs of the process around it: Robolectric runs all tests in one process, so a test
 *  starts from the state a fresh process has and ends as a user leaving the app. */
public class TestProcess {

    /** Process-wide state as a fresh process has it (Robolectric keeps static fields across tests):
     *  the screens' static hand-over fields at their initial values, and no FileProvider roots
     *  cached for an earlier test's data dir. Call in @Before. */
    public static void freshProcess() throws Exception {
        MainActivity.province = MainActivity.city = MainActivity.town = "";
        CityChooseActivity.change = MyTieziActivity.change = ReleaseFengCaiActivity.change = false;
        FengCaiDetailActivity.changeColl = false;
        FengCaiDetailActivity.follower = null;
        AddCropsActivity.is_edit = true;
        AccountSetActivity.data = 0;
        HospitalDetailActivity.userId = HospitalDetailActivity.mid = null;
        HospitalDetailActivity.coll = 0;
        KnowledgeActivity.keyword = "";
        KnowledgeDetailActivity.id = null;
        DownloadService.down = true;
        DownloadService.messageMap = null;
        screens.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { screens.put(a, 1); }
            public void onActivityStarted(Activity a) { screens.put(a, 2); }
            public void onActivityResumed(Activity a) { screens.put(a, 3); }
            public void onActivityPaused(Activity a) { screens.put(a, 2); }
            public void onActivityStopped(Activity a) { screens.put(a, 1); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { screens.remove(a); }
        });
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** the screens of this test not destroyed yet: 1 created, 2 started, 3 resumed (kept by freshProcess) */
    private static final Map<Activity, Integer> screens = new LinkedHashMap<Activity, Integer>();

    /** Ends the test as a user leaving the app: the AsyncTasks the screens queued finish and hand over
     *  their results, then the screens still open are paused, stopped and destroyed (their timers and
     *  players stop), so that nothing of this test runs on in the next one. Call in @After, before
     *  Backend.stop(). */
    public static void settle() throws Exception {
        drain();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        List<Activity> open = new ArrayList<Activity>(screens.keySet());
        Collections.reverse(open);
        for (Activity a : open) {
            if (screens.getOrDefault(a, 0) == 3) in.callActivityOnPause(a);
            if (screens.getOrDefault(a, 0) == 2) in.callActivityOnStop(a);
            if (screens.containsKey(a)) in.callActivityOnDestroy(a);
        }
        drain();
    }

    private static void drain() throws Exception {
        for (int i = 0; i < 20; i++) {
            FutureTask<Void> mark = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(mark);
            mark.get(10, TimeUnit.SECONDS);
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle()) return;
            ShadowLooper.idleMainLooper();
        }
    }
}
