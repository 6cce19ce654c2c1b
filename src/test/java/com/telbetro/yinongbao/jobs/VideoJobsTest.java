/*
 * Exercises the video screens under Robolectric: the paged list, playback on a clock that the test
 * moves by hand, comments, collecting, full screen, downloading through DownloadService, pausing
 * and resuming a download, and playing a downloaded copy offline. setUp signs a user in through
 * Accounts and stores memberId and token, mounts external storage and grants storage permissions.
 * The app only asks for services to start; run builds each requested DownloadService and keeps its
 * controller in services so that tearDown destroys them before the process settles and Backend
 * stops. file gives where a URL's download is written and served reads the same URL from Backend,
 * so the two can be compared byte for byte.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.video.MyDownLoadVideoActivity;
import com.telbetro.yinongbao.activity.video.VideoDesActivity;
import com.telbetro.yinongbao.activity.video.VideoDownLoadActivity;
import com.telbetro.yinongbao.activity.video.VideoFillScreanActivity;
import com.telbetro.yinongbao.activity.video.VideoTypeActivity;
import com.telbetro.yinongbao.download.db.ThreadDAO;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.download.entitis.ThreadInfo;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.service.DownloadService;
import com.telbetro.yinongbao.view.video.view.SuperVideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.Backend;
import backend.Favorites;

/** Videos: watch, download, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * The files that videos with id "1" and "2" are downloaded from.
     */
    static final String URL1 = Backend.BASE + "files/video_1.mp4", URL2 = Backend.BASE + "files/video_2.mp4";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every DownloadService that run started, destroyed in tearDown.
     */
    List<ServiceController<DownloadService>> services = new ArrayList<>();
    /**
     * The sign-in response; its uid is checked against Favorites after collecting.
     */
    JSONObject me;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        SPreferences sp = new SPreferences(app);
        sp.updateSp("agree", "ok");
        me = Accounts.signIn("13800000001");
        sp.updateSp("memberId", me.getString("uid"));
        sp.updateSp("token", me.getString("token"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<DownloadService> s : services) s.destroy();
        TestProcess.settle();
        Backend.stop();
    }

    /** Home -> video list (pulled up for page 2) -> detail: play, pause, comment, collect, full screen. */
    @Test
    public void watch() throws Exception {
        wifi(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tv_home_video);
        VideoTypeActivity list = open(main, VideoTypeActivity.class);
        GridView grid = list.findViewById(R.id.gridview);
        // The first page holds 10 items; selecting the last and dragging up on the pull view loads
        // page 2, which adds one.
        assertTrue(until(() -> grid.getAdapter().getCount() == 10));
        grid.setSelection(9);
        Start.idle(100);
        View pv = list.findViewById(R.id.pullview);
        // Drags from 10 px above the bottom of the pull view up to 10 px from its top.
        drag(pv, pv.getHeight() - 10, 10);
        assertTrue(until(() -> grid.getAdapter().getCount() == 11));
        // A null view is enough because the grid's item listener is driven by position 0.
        grid.performItemClick(null, 0, 0);
        ActivityController<VideoDesActivity> dc = Robolectric.buildActivity(VideoDesActivity.class, next(list, VideoDesActivity.class)).setup();
        VideoDesActivity des = dc.get();
        assertTrue(until(() -> "草莓立体栽培".equals(text(des, R.id.text_video_left_title))));
        // while the player plays, frames wait for the clock (each would add 15 ms to it): only advance() moves it
        ShadowChoreographer.setPaused(true);
        SuperVideoPlayer player = des.findViewById(R.id.video_player_item_1);
        assertTrue(until(player::isPlaying));
        advance(1000);
        // Playback moves with the main looper clock: 1000 ms of advance gives about 1000 ms of
        // position, within 50 ms.
        assertEquals(1000, player.getCurrentPosition(), 50);
        click(des, R.id.view_mc_btn_play);
        advance(1000);
        assertFalse(player.isPlaying());
        // While paused the position stays at 1000; resuming and advancing 1000 more gives about
        // 2000.
        assertEquals(1000, player.getCurrentPosition(), 50);
        click(des, R.id.view_mc_btn_play);
        advance(1000);
        assertEquals(2000, player.getCurrentPosition(), 50);
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // draws a frame still waiting for the clock

        click(des, R.id.edit_input_01);
        ((TextView) des.findViewById(R.id.edit_input_02)).setText("讲得很清楚");
        click(des, R.id.text_edit_send);
        assertTrue(until(() -> Start.texts(des.findViewById(R.id.list_video_play)).contains("[讲得很清楚]")));
        // The comment count shows " 1", with a leading space, once the comment has been posted.
        assertEquals(" 1", text(des, R.id.tv_comment_1));
        click(des, R.id.rl_video_collect);
        // Collecting is checked on Backend's side, under the signed-in uid and the id "11".
        assertTrue(until(() -> Favorites.has(me.getString("uid"), "video", "11")));

        // full screen: the player asks for landscape, the screen then gives the player the whole window; back returns
        click(des, R.id.view_mc_btn_page);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, des.getRequestedOrientation());
        dc.configurationChange(orientation(des, Configuration.ORIENTATION_LANDSCAPE));
        // The orientation change is delivered to the same instance rather than recreating the
        // activity, which keeps the player state.
        assertSame(des, dc.get());
        // In landscape the content below the player is hidden; back asks for portrait, and after
        // that change it shows again.
        assertEquals(View.GONE, des.findViewById(R.id.lin_content).getVisibility());
        click(des, R.id.img_back);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, des.getRequestedOrientation());
        dc.configurationChange(orientation(des, Configuration.ORIENTATION_PORTRAIT));
        assertEquals(View.VISIBLE, des.findViewById(R.id.lin_content).getVisibility());

        Activity fs = Robolectric.buildActivity(VideoFillScreanActivity.class, new Intent().putExtra("url", Backend.BASE + "files/video_11.mp4")).setup().get();
        SuperVideoPlayer fp = fs.findViewById(R.id.video_player_item_1);
        assertTrue(until(fp::isPlaying));
        advance(500);
        // The separate full-screen screen plays the "url" extra: 500 ms of clock gives about 500
        // ms of position.
        assertEquals(500, fp.getCurrentPosition(), 50);
        click(fs, R.id.view_mc_btn_page);
        assertTrue(fs.isFinishing());
    }

    /** Download from the detail (asked first off Wi-Fi), the whole file kept; my downloads lists it and deletes it. */
    @Test
    public void download() throws Exception {
        // No wifi(true) here, so clicking download first asks for confirmation; in
        // downloadedCopyPlaysOffline, on Wi-Fi, run follows the click directly.
        VideoDesActivity des = Robolectric.buildActivity(VideoDesActivity.class, new Intent().putExtra("id", "1")).setup().get();
        assertTrue(until(() -> "水稻插秧技术要点".equals(text(des, R.id.text_video_left_title))));
        click(des, R.id.rl_video_down);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        run();
        File f = file(URL1);
        assertTrue(until(() -> "水稻插秧技术要点下载完成".equals(toast())));
        // The whole file on disk must equal the bytes served for the same URL.
        assertArrayEquals(served(URL1), Files.readAllBytes(f.toPath()));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txt_main_person);
        Start.idle(100);
        click(main, R.id.tv_person_video);
        Activity my = open(main, MyDownLoadVideoActivity.class);
        ListView lv = my.findViewById(R.id.listview);
        assertTrue(until(() -> row(lv, "水稻插秧技术要点") != null));
        // The row shows the file size as ".36MB".
        assertTrue(Start.texts(row(lv, "水稻插秧技术要点")).contains("[.36MB]"));
        // The header's right button enters selection mode, the row is picked, and btn_cancel then
        // deletes its file; the empty view shows afterwards.
        click(my, R.id.tv_header_right);
        row(lv, "水稻插秧技术要点").performClick();
        click(my, R.id.btn_cancel);
        Start.idle(100);
        assertFalse(f.exists());
        assertEquals(View.VISIBLE, my.findViewById(R.id.lin_un_content).getVisibility());
    }

    /** Pausing keeps the bytes on disk and the stored position; starting again asks the stand-in
     *  from there, the file arrives whole, and the finished download leaves the in-progress list. */
    @Test
    public void pauseThenResumeFromStoredPosition() throws Exception {
        wifi(true);
        byte[] whole = served(URL2);
        File f = file(URL2);
        f.getParentFile().mkdirs();
        // Seeds an interrupted download: the first 100000 bytes on disk, and a thread record with
        // the full length and a position of 100000.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(whole, 0, 100000); }
        ThreadDAO dao = new ThreadDAOImple(app);
        dao.insertThread(new ThreadInfo("2", URL2, "", "小麦播种与田间管理", 0, 0, 0));
        dao.updateThread(URL2, whole.length);
        dao.updateThread(URL2, 100000, 0);

        Activity my = Robolectric.buildActivity(MyDownLoadVideoActivity.class).setup().get();
        ListView downloads = my.findViewById(R.id.listview);
        assertTrue(until(() -> "1".equals(text(my, R.id.number)) && downloads.getChildCount() > 0));
        downloads.getChildAt(0).performClick();
        Activity dl = Start.launch(next(my, VideoDownLoadActivity.class));
        ListView lv = dl.findViewById(R.id.listview);
        assertTrue(until(() -> row(lv, "小麦播种与田间管理") != null));
        // Progress 20 means 100000 is about a fifth of whole.length.
        assertEquals(20, ((android.widget.ProgressBar) row(lv, "小麦播种与田间管理").findViewById(R.id.n_progress)).getProgress());
        // The start and the pause both run while this thread holds the Backend.class monitor; the
        // checks below show no bytes past 100000 were written.
        synchronized (Backend.class) {
            row(lv, "小麦播种与田间管理").performClick();
            run();
            row(lv, "小麦播种与田间管理").performClick();
        }
        assertTrue(until(() -> !DownloadService.isIsDowning(URL2)));
        // After the pause the row's status reads "[已暂停] ", and both the file length and the stored
        // start stay at 100000.
        assertTrue(until(() -> "[已暂停] ".equals(Start.texts(row(lv, "小麦播种与田间管理").findViewById(R.id.context)))));
        assertEquals(100000, f.length());
        assertEquals(100000, dao.queryThreads(URL2).get(0).getStart(), 0);

        // Resuming starts a new service request, which run serves; the finished download leaves
        // the list empty, the file whole and no thread record.
        click(dl, R.id.view_control);
        run();
        assertTrue(until(() -> View.VISIBLE == dl.findViewById(R.id.lin_un_content).getVisibility()));
        assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
        assertTrue(dao.queryThreads(URL2).isEmpty());
    }

    /** A downloaded video plays from its file without a network and is not downloaded twice; once
     *  its file is gone the record is dropped and the video plays from the stand-in again. */
    @Test
    public void downloadedCopyPlaysOffline() throws Exception {
        wifi(true);
        VideoDesActivity des = Robolectric.buildActivity(VideoDesActivity.class, new Intent().putExtra("id", "1")).setup().get();
        assertTrue(until(() -> "水稻插秧技术要点".equals(text(des, R.id.text_video_left_title))));
        click(des, R.id.rl_video_down);
        run();
        assertTrue(until(() -> "水稻插秧技术要点下载完成".equals(toast())));

        // With no active network the detail must play from the downloaded file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoDesActivity off = Robolectric.buildActivity(VideoDesActivity.class, new Intent().putExtra("id", "1")).setup().get();
        SuperVideoPlayer player = off.findViewById(R.id.video_player_item_1);
        assertTrue(until(player::isPlaying));
        advance(500);
        assertEquals(500, player.getCurrentPosition(), 50);
        click(off, R.id.rl_video_down);
        assertEquals("该视频已下载", toast());
        // The click is refused by a toast and starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        wifi(true);
        // Once the file is gone, the record is dropped and a download click starts a new download.
        assertTrue(file(URL1).delete());
        VideoDesActivity again = Robolectric.buildActivity(VideoDesActivity.class, new Intent().putExtra("id", "1")).setup().get();
        assertTrue(until(() -> "水稻插秧技术要点".equals(text(again, R.id.text_video_left_title))));
        assertTrue(until(((SuperVideoPlayer) again.findViewById(R.id.video_player_item_1))::isPlaying));
        click(again, R.id.rl_video_down);
        assertEquals("开始下载：水稻插秧技术要点", toast());
    }

    /** builds and starts the DownloadService the app asked for, as the system would */
    void run() {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        // startCommand gets an increasing start id, one more than the services already started.
        services.add(Robolectric.buildService(DownloadService.class, i).create().startCommand(0, services.size() + 1));
    }

    /**
     * The name is the URL's last path segment, e.g. URL1 gives yinongbao/video/video_1.mp4 on
     * external storage.
     */
    static File file(String url) { return new File(Environment.getExternalStorageDirectory(), "yinongbao/video/" + url.substring(url.lastIndexOf('/') + 1)); }

    static byte[] served(String url) throws Exception {
        // Reads the whole response into memory in 8 KB chunks until read reports the end.
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            return o.toByteArray();
        }
    }

    static Configuration orientation(Activity a, int o) {
        // Copies the current configuration so that only the orientation differs in the change
        // handed to the controller.
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = o;
        return c;
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // wifi(false) gives a connected mobile network, not no network; the test that needs none
        // sets null itself.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** the main looper's clock (the player's) moves on */
    static void advance(long ms) throws Exception {
        // Moves the clock in 100 ms steps, running 5 ms of other work after each; ms / 100 drops
        // the remainder, so advance(550) moves only 500 ms.
        for (int i = 0; i < ms / 100; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Start.idle(5); }
    }

    static void drag(View v, int from, int to) {
        long t = SystemClock.uptimeMillis();
        // Down at from, then ten moves at equal tenths of the way, 10 ms apart, then up at to 200
        // ms after the start; x stays at 50.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, to, 0));
    }

    /** the row of the list on screen whose texts hold the title */
    static View row(ListView lv, String title) {
        // Only rows currently laid out as children are searched; the title must match a whole
        // text, and the row's tappable rela_list_ho_team child is returned, or null when none
        // matches.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (Start.texts(lv.getChildAt(i)).contains("[" + title + "]")) return lv.getChildAt(i).findViewById(R.id.rela_list_ho_team);
        return null;
    }

    /**
     * Gives null when the view is missing, so until checks keep polling instead of failing.
     */
    static String text(Activity a, int id) { TextView t = a.findViewById(id); return t == null ? null : t.getText().toString(); }

    /**
     * Lets pending requests finish first, so the click acts on loaded data.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static Intent next(Activity a, Class<?> type) throws Exception {
        Intent[] i = new Intent[1];
        // Empties the queue of started activities on each poll, keeping the last one of the wanted
        // class; on failure the message carries the latest toast.
        assertTrue("no " + type.getSimpleName() + "; toast: " + toast(), until(() -> {
            for (Intent n; (n = shadowOf(a).getNextStartedActivity()) != null; )
                if (n.getComponent() != null && n.getComponent().getClassName().equals(type.getName())) i[0] = n;
            return i[0] != null;
        }));
        return i[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity a, Class<T> type) throws Exception { return (T) Start.launch(next(a, type)); }

    static boolean until(Callable<Boolean> c) throws Exception { return TestProcess.until(c); }
}
