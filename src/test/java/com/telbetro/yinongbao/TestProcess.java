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
import com.telbetro.yinongbao.activity.knowledge.KnowledgeActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.person.AccountSetActivity;
import com.telbetro.yinongbao.activity.person.AddCropsActivity;
import com.telbetro.yinongbao.activity.person.MyTieziActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.service.DownloadService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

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

    /** Ends the test as a user leaving the app: the AsyncTasks and image loads the screens queued finish
     *  and hand over their results, then the screens still open are paused, stopped and destroyed (their
     *  auto-scrolls and players stop), and their count-down Timers, which a destroyed screen leaves
     *  running, are cancelled, so that nothing of this test posts to the main looper in the next one.
     *  Call in @After, before Backend.stop(). */
    public static void settle() throws Exception {
        drain();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        List<Activity> open = new ArrayList<Activity>(screens.keySet());
        Collections.reverse(open);
        for (Activity a : open) {
            for (Class<?> c = a.getClass(); c.getName().startsWith("com.telbetro."); c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getType() == Timer.class) {
                        f.setAccessible(true);
                        if (f.get(a) != null) ((Timer) f.get(a)).cancel();
                    }
            if (screens.getOrDefault(a, 0) == 3) in.callActivityOnPause(a);
            if (screens.getOrDefault(a, 0) == 2) in.callActivityOnStop(a);
            if (screens.containsKey(a)) in.callActivityOnDestroy(a);
        }
        drain();
    }

    /** Waits as a user waits before acting on a screen: the loads that the screens started have ended
     *  and handed over their results, and no wait dialog is showing (10 s at most). A test that holds
     *  the stand-in acts while a load is in flight on purpose: it doesn't wait then. */
    public static void ready() throws Exception {
        if (Thread.holdsLock(Backend.class)) return;
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            drain();
            if (System.currentTimeMillis() > end || ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof DialogWait && d.isShowing())) return;
            Start.idle(20);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most), then until the screens are ready to
     *  act on; tells whether the condition held. */
    public static boolean until(Callable<Boolean> c) throws Exception {
        boolean held = false;
        for (int i = 0; i < 500 && !(held = c.call()); i++) Start.idle(20);
        ready();
        return held;
    }

    /** Runs the main looper until nothing is left to hand over to it: the AsyncTasks (queued, or run
     *  on the pool directly) have ended, and so have the image loads in ImageLoader's pool of five
     *  threads, shown by five marks that wait for each other, which run together only once every load
     *  queued before them has ended. */
    private static void drain() throws Exception {
        Field images = ImageLoader.class.getDeclaredField("executorService");
        images.setAccessible(true);
        for (int i = 0; i < 20; i++) {
            FutureTask<Void> mark = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(mark);
            mark.get(10, TimeUnit.SECONDS);
            for (int n = 0; ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 && n < 500; n++) Thread.sleep(20);
            CountDownLatch marks = new CountDownLatch(5);
            for (int n = 0; n < 5; n++)
                ((ExecutorService) images.get(null)).execute(() -> {
                    marks.countDown();
                    try { marks.await(); } catch (InterruptedException e) { }
                });
            if (!marks.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("image loads still running");
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle()) return;
            ShadowLooper.idleMainLooper();
        }
    }
}
