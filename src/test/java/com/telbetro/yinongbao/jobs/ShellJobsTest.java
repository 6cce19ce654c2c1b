/*
 * Covers the app's outer layer under Robolectric against Backend: the first launch with the
 * agreement dialog, the location permission and the guide; later launches; the main shell's tabs,
 * located city, weather and city choice; the version check; the home page; the image viewer; and
 * the web pages. setUp starts Backend, gives a fresh process, and keeps the Application and an
 * SPreferences over it in fields that each test reads and writes. pass, dialog and choose wrap the
 * waiting and lookup steps, and locate supplies a device location through permissions and system
 * properties. Most tests store "agree" as "ok" first so the main screen runs as after consent.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.CityChooseActivity;
import com.telbetro.yinongbao.activity.GuideActivity;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.WeatherWebActivity;
import com.telbetro.yinongbao.activity.WebActivity;
import com.telbetro.yinongbao.activity.WebShopActivity;
import com.telbetro.yinongbao.activity.WelcomeActivity;
import com.telbetro.yinongbao.activity.business.BusinessActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeActivity;
import com.telbetro.yinongbao.activity.login.LoginActivity;
import com.telbetro.yinongbao.activity.meeting.MeetingActivity;
import com.telbetro.yinongbao.activity.message.AgriculturalMessageActivity;
import com.telbetro.yinongbao.activity.pest.PestActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.activity.search.SearchExpertActivity;
import com.telbetro.yinongbao.activity.video.VideoTypeActivity;
import com.telbetro.yinongbao.dialog.DialogAgree;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogUpdateVersion;
import com.telbetro.yinongbao.dialog.DialogWeather;
import com.telbetro.yinongbao.fragment.CollectFragment;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.service.DownloadSignatureService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

import backend.Accounts;
import backend.Backend;

/** The launch, the main shell, the home page, the image viewer and web pages. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * The Application that Robolectric built for the current test; permissions are granted on its
     * shadow.
     */
    private Application app;
    /**
     * Shared preferences wrapper used both to seed state (agree, memberId, city) and to check what
     * the app saved.
     */
    private SPreferences sp;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        app = RuntimeEnvironment.getApplication();
        sp = new SPreferences(app);
        // Clears the three place names so that a location set by locate in an earlier test does
        // not carry over; latitude and longitude are left as they were.
        for (String k : new String[]{"province", "city", "district"}) System.clearProperty("location." + k);
    }

    @After
    public void tearDown() throws Exception {
        TestProcess.settle();
        Backend.stop();
    }

    /** Lets requests finish and the main looper clock pass ms (for postDelayed). */
    private static void pass(long ms) throws Exception {
        // Running pending requests first lets their callbacks be posted before the clock moves;
        // the second call serves requests that the delayed tasks started, e.g. pass(2000) lets the
        // welcome screen's delayed start fire and complete.
        TestProcess.ready();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        TestProcess.ready();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the latest dialog even after it is dismissed, so one that is no
        // longer showing is reported as null.
        return d != null && d.isShowing() ? d : null;
    }

    private void locate(String province, String city, String district) {
        // Both location permissions are granted up front so no runtime permission request
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        System.setProperty("location.province", province);
        System.setProperty("location.city", city);
        System.setProperty("location.district", district);
        // These coordinates appear later in the weather page URL as lon=120.13&lat=30.25.
        System.setProperty("location.latitude", "30.25");
        System.setProperty("location.longitude", "120.13");
    }

    private static Activity launchWelcome() {
        // The MAIN action with the LAUNCHER category is the intent the launcher would send.
        return Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Picks the named rows of CityChooseActivity one after another. */
    private static void choose(Activity city, String... names) throws Exception {
        ListView lv = city.findViewById(R.id.listview);
        for (String name : names) {
            int i = 0;
            while (!name.equals(lv.getAdapter().getItem(i))) i++;
            shadowOf(lv).performItemClick(i);
            // Each pick loads the next level's rows, so they must arrive before the next name is
            // searched for.
            TestProcess.ready();
        }
    }


    @Test
    public void firstLaunchAgreesThenGuideThenMain_laterLaunchGoesToMain() throws Exception {
        Activity welcome = launchWelcome();
        Dialog agree = dialog();
        assertTrue(agree instanceof DialogAgree);
        // Accepting writes "agree" = "ok", then the app asks for permissions, including fine
        // location.
        agree.findViewById(R.id.btn_submit).performClick();
        Start.idle(50);
        assertEquals("ok", sp.getStringValues("agree"));

        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(asked);
        // The shadow only records the request, so the result is delivered by hand; new int[n] is
        // all zeros, and zero is PackageManager.PERMISSION_GRANTED.
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        // The move on from the welcome screen is delayed, so the clock has to pass before the
        // guide is started.
        pass(2000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        Activity guide = Start.launch(next);
        ((ViewPager) guide.findViewById(R.id.viewpager_guide)).setCurrentItem(2, false);
        Start.idle(50);
        guide.findViewById(R.id.btn_guide_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // The next start of the process: the SDKs start now that the user agreed.
        assertTrue(ShadowLog.getLogsForTag("appxxxx").isEmpty());
        // Calling onCreate again stands for the next process start, which now reads "agree" = "ok"
        // and logs under the tag.
        app.onCreate();
        assertFalse(ShadowLog.getLogsForTag("appxxxx").isEmpty());

        Activity again = launchWelcome();
        // With consent stored, the second launch shows no dialog and goes straight to
        // MainActivity.
        assertNull(dialog());
        pass(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcome_declineClosesAndStartsNothing() throws Exception {
        Activity welcome = launchWelcome();
        dialog().findViewById(R.id.btn_cancel).performClick();
        Start.idle(50);
        // Declining stores "false", which differs from "ok", so the next launch shows the dialog
        // again.
        assertEquals("false", sp.getStringValues("agree"));
        assertTrue(welcome.isFinishing());
        pass(2000);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        app.onCreate();
        assertTrue(ShadowLog.getLogsForTag("appxxxx").isEmpty());
        // Not agreed: the next launch asks again.
        launchWelcome();
        assertTrue(dialog() instanceof DialogAgree);
    }


    @Test
    public void mainShell_locatedCityWeatherTabsAndCityChoice() throws Exception {
        sp.updateSp("agree", "ok");
        locate("浙江省", "杭州市", "西湖区");
        // The controller is kept so the test can later pause and resume the same MainActivity.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        pass(1500);
        // The header shows the district from locate, and the weather text comes from Backend for
        // that place; the city name is what gets saved.
        assertEquals("西湖区", text(main, R.id.tv_header_city));
        assertEquals("26℃", text(main, R.id.txt_main_weather));
        assertEquals("杭州市", sp.getCity().get("city"));

        main.findViewById(R.id.txt_main_weather).performClick();
        Dialog weather = dialog();
        assertTrue(weather instanceof DialogWeather);
        assertTrue(Start.texts(weather.getWindow().getDecorView()).contains("[西湖区植物医院]"));
        weather.findViewById(R.id.txt_weather_detail).performClick();
        Activity web = Start.launch(shadowOf(main).getNextStartedActivity());
        assertTrue(web instanceof WeatherWebActivity);
        assertEquals("杭州市西湖区", text(web, R.id.tv_header_title));
        // The weather page URL ends with the longitude and latitude passed in by locate.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.web_context)).getLastLoadedUrl().endsWith("?lon=120.13&lat=30.25"));

        // Collect asks for login while logged out, and shows once logged in.
        main.findViewById(R.id.txt_main_collect).performClick();
        // While no memberId is stored, the collect tab shows a prompt whose submit opens
        // LoginActivity.
        dialog().findViewById(R.id.btn_submit).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Storing the uid returned by Accounts.signIn as memberId is what makes the app treat the
        // user as logged in.
        sp.updateSp("memberId", Accounts.signIn("13800000001").optString("uid"));
        main.findViewById(R.id.txt_main_collect).performClick();
        TestProcess.ready();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.ll_bodyer) instanceof CollectFragment);
        main.findViewById(R.id.txt_main_news).performClick();
        assertEquals("资讯", text(main, R.id.tv_header_title));
        main.findViewById(R.id.txt_main_person).performClick();
        assertEquals("我的", text(main, R.id.tv_header_title));
        main.findViewById(R.id.txt_main_home).performClick();
        TestProcess.ready();

        main.findViewById(R.id.tv_header_city).performClick();
        Activity city = Start.launch(shadowOf(main).getNextStartedActivity());
        choose(city, "江苏省", "南京市");
        assertTrue(city.isFinishing());
        // Pausing and resuming makes MainActivity read the city chosen in CityChooseActivity,
        // which the header and weather then reflect.
        mc.pause().resume();
        pass(1500);
        assertEquals("南京市", text(main, R.id.tv_header_city));
        assertEquals("27℃", text(main, R.id.txt_main_weather));
        assertEquals("江苏省南京市", text(main, R.id.tv_home_area));
        assertEquals("江苏省", sp.getCity().get("province"));
    }

    @Test
    public void cityChoice_allLevels() throws Exception {
        sp.updateSp("agree", "ok");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        // picks[i] are the rows tapped in order, and shown[i] holds the header city, the home area
        // text and the saved "city"; e.g. picking 浙江省 then 全部 shows 浙江省 in both views and saves an
        // empty city.
        String[][] picks = {{"全部"}, {"浙江省", "全部"}, {"浙江省", "杭州市", "西湖区"}, {"浙江省", "杭州市", "全部"}};
        String[][] shown = {{"", "全国", ""}, {"浙江省", "浙江省", ""}, {"西湖区", "浙江省杭州市西湖区", "杭州市"},
                {"杭州市", "浙江省杭州市", "杭州市"}};
        for (int i = 0; i < picks.length; i++) {
            Activity city = Start.launch(new Intent(app, CityChooseActivity.class));
            choose(city, picks[i]);
            assertTrue(city.isFinishing());
            mc.pause().resume();
            // Lets the city-change requests that the resume started finish before the views are
            // read.
            TestProcess.ready();
            assertEquals(shown[i][0], text(main, R.id.tv_header_city));
            assertEquals(shown[i][1], text(main, R.id.tv_home_area));
            assertEquals(shown[i][2], sp.getCity().get("city"));
        }
    }

    @Test
    public void location_elsewhereOffersSwitch() throws Exception {
        sp.updateSp("agree", "ok");
        // A server version of 2.8.9 gives no update dialog (see versionCheck), so the latest
        // dialog here is the location prompt.
        Backend.config().getJSONObject("version").put("version", "2.8.9");
        // The saved city differs from the located one, which is what makes the app ask whether to
        // switch.
        sp.putCity("南京市", "江苏省", "");
        locate("浙江省", "杭州市", "西湖区");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestProcess.ready();
        Dialog ask = dialog();
        assertTrue(ask instanceof DialogChoose);
        assertTrue(Start.texts(ask.getWindow().getDecorView()).contains("定位到您在 杭州市西湖区"));
        ask.findViewById(R.id.btn_submit).performClick();
        pass(1500);
        assertEquals("西湖区", text(main, R.id.tv_header_city));
        assertEquals("26℃", text(main, R.id.txt_main_weather));
        assertEquals("杭州市", sp.getCity().get("city"));

        // Kept: the saved city stays and its weather is shown.
        sp.putCity("南京市", "江苏省", "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestProcess.ready();
        dialog().findViewById(R.id.btn_cancel).performClick();
        pass(1500);
        assertEquals("南京市", text(main, R.id.tv_header_city));
        assertEquals("27℃", text(main, R.id.txt_main_weather));
    }

    @Test
    public void versionCheck_newerOffersDownload_sameOffersNothing() throws Exception {
        sp.updateSp("agree", "ok");
        Backend.config().getJSONObject("version").put("version", "2.8.9");
        Robolectric.buildActivity(MainActivity.class).setup();
        pass(1500);
        // With the same version no DialogUpdateVersion appears; a dialog of another kind or none
        // passes.
        assertFalse(dialog() instanceof DialogUpdateVersion);

        // 2.10.0 is newer than 2.8.9 only when the parts are compared as numbers (10 > 8), not as
        // text.
        Backend.config().getJSONObject("version").put("version", "2.10.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1500);
        Dialog update = dialog();
        assertTrue(update instanceof DialogUpdateVersion);
        assertTrue(Start.texts(update.getWindow().getDecorView()).contains("2.10.0"));
        // Allows the app to request package installs, so that submit goes on to start the download
        // service.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        update.findViewById(R.id.btn_submit).performClick();
        Intent svc = shadowOf(main).getNextStartedService();
        assertEquals(DownloadSignatureService.class.getName(), svc.getComponent().getClassName());
        // The service is built and given one start command, as the system would, so that it
        // enqueues its DownloadManager request.
        Robolectric.buildService(DownloadSignatureService.class, svc).create().startCommand(0, 1);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager kept the request; its URI must be this apk path under
        // Backend.BASE.
        assertEquals(Backend.BASE + "files/yinongbao_2.9.0.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }


    @Test
    public void homePage_adsOpenTheirModules_entriesOpenTheirScreens() throws Exception {
        sp.updateSp("agree", "ok");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1500);
        ViewPager ads = main.findViewById(R.id.viewpager_main);
        // The ads must be exactly three, in this order, each opening the screen at the same index.
        Class<?>[] adScreens = {HospitalDetailActivity.class, WebActivity.class, MeetingActivity.class};
        assertEquals(adScreens.length, ads.getAdapter().getCount());
        for (int p = 0; p < adScreens.length; p++) {
            ads.setCurrentItem(p, false);
            Start.idle(200);
            for (int c = 0; c < ads.getChildCount(); c++) {
                // The ViewPager also keeps neighbouring pages as children; the child whose left
                // edge equals the scroll offset is the page on screen.
                if (ads.getChildAt(c).getLeft() == ads.getScrollX()) {
                    assertNotNull(((ImageView) ads.getChildAt(c)).getDrawable());
                    ads.getChildAt(c).performClick();
                }
            }
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(adScreens[p].getName(), next.getComponent().getClassName());
            // The third ad must carry id "1" and its screen is also started to check it opens.
            if (p == 2) {
                assertEquals("1", next.getStringExtra("id"));
                Start.launch(next);
            }
        }
        int[] entries = {R.id.tv_home_search, R.id.tv_home_knowledge, R.id.tv_home_hospital, R.id.tv_home_expert,
                R.id.tv_home_business, R.id.tv_home_pest, R.id.tv_home_video, R.id.tv_home_message};
        Class<?>[] screens = {SearchActivity.class, KnowledgeActivity.class, HospitalActivity.class, SearchExpertActivity.class,
                BusinessActivity.class, PestActivity.class, VideoTypeActivity.class, AgriculturalMessageActivity.class};
        // Each home entry at index i must open screens[i]; every screen is launched so its
        // creation is run, not only its intent checked.
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Activity screen = Start.launch(shadowOf(main).getNextStartedActivity());
            assertEquals(screens[i], screen.getClass());
        }
        // Lets work that the launched screens started run before tearDown stops Backend.
        Start.idle(1000);
    }


    @Test
    public void imagesPageAndWebPagesShowWhatTheyAreGiven() throws Exception {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) urls.add(Backend.BASE + "files/seed_pic_" + i + ".png");
        Bundle b = new Bundle();
        b.putInt("type", 2);
        b.putInt("curPosition", 1);
        b.putStringArrayList("image", urls);
        Activity check = Start.launch(new Intent(app, CheckImageActivity.class).putExtras(b));
        // curPosition 1 of three images shows as position plus one over the count: "2/3".
        assertEquals("2/3", text(check, R.id.tv_number));
        ViewPager pager = check.findViewById(R.id.vp_bigimage);
        pager.setCurrentItem(2);
        TestProcess.ready();
        assertEquals("3/3", text(check, R.id.tv_number));
        // Each page that the pager keeps as a child must have its image loaded.
        for (int c = 0; c < pager.getChildCount(); c++) assertNotNull(((ImageView) pager.getChildAt(c)).getDrawable());
        // saving an image the server doesn't have: the wait dialog closes and the failure is told
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        b.putStringArrayList("image", new ArrayList<String>(Arrays.asList(Backend.BASE + "files/none.png")));
        b.putInt("curPosition", 0);
        Activity missing = Start.launch(new Intent(app, CheckImageActivity.class).putExtras(b));
        missing.findViewById(R.id.rl_download).performClick();
        // The failed save is reported only by a toast, so the test waits for it; the wait dialog
        // must then be gone.
        assertTrue(TestProcess.until(() -> "图片下载失败！".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(dialog());

        for (Class<?> type : new Class<?>[]{WebActivity.class, WebShopActivity.class}) {
            // Both web screens show the "name" extra as their title and load the "url" extra as
            // given.
            Activity web = Start.launch(new Intent(app, type).putExtra("url", Backend.BASE + "files/seed_page.png").putExtra("name", "商城"));
            assertEquals("商城", text(web, R.id.tv_header_title));
            assertEquals(Backend.BASE + "files/seed_page.png", shadowOf((WebView) web.findViewById(R.id.web_context)).getLastLoadedUrl());
        }
    }

    @Test
    public void checkImage_deleteReturnsTheRest() throws Exception {
        ArrayList<String> urls = new ArrayList<String>(Arrays.asList("/p/a.jpg", "/p/b.jpg", "/p/c.jpg"));
        Bundle b = new Bundle();
        b.putInt("type", 1);
        b.putInt("curPosition", 1);
        b.putStringArrayList("image", urls);
        b.putStringArrayList("image2", new ArrayList<String>(Arrays.asList("content://a", "content://b", "content://c")));
        Activity check = Start.launch(new Intent(app, CheckImageActivity.class).putExtras(b));
        // rl_right asks for confirmation in an AlertDialog; its negative button is the one that
        // deletes here.
        check.findViewById(R.id.rl_right).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.idle(100);
        // Deleting the middle of three leaves two, and the current index 1 now shows c: "2/2".
        assertEquals("2/2", text(check, R.id.tv_number));
        check.findViewById(R.id.rl_left).performClick();
        assertTrue(check.isFinishing());
        // rl_left finishes with result code 1 and returns both lists with the same entry removed,
        // so paths and content URIs stay in step.
        assertEquals(1, shadowOf(check).getResultCode());
        Intent result = shadowOf(check).getResultIntent();
        assertEquals(Arrays.asList("/p/a.jpg", "/p/c.jpg"), result.getStringArrayListExtra("image"));
        assertEquals(Arrays.asList("content://a", "content://c"), result.getStringArrayListExtra("image2"));
    }
}
