/*
 * Drives the favourites screens end to end. setUp signs one user in on the Backend and stores that
 * uid and token both in fields and in SPreferences. fav adds favourites straight over HTTP, and
 * each test then opens collect screens with Robolectric and checks what they show against what
 * Favorites reports. The order matters: Backend.start comes before anything talks to it, then the
 * sign-in, then the fav calls, then the screens. next drains the activities a screen started to
 * find one of a wanted class, and until wraps TestProcess.until for conditions that become true
 * later.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionCompanyActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionDetailActivity;
import com.telbetro.yinongbao.activity.collect.*;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeTypeActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.activity.pest.PestDetailActivity;
import com.telbetro.yinongbao.activity.video.VideoDesActivity;
import com.telbetro.yinongbao.helper.SPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.Backend;
import backend.Favorites;

/** Favourites, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CollectJobsTest {
    /**
     * Set by setUp from the sign-in reply; fav sends them with each request, and the Favorites.has
     * checks look up this uid.
     */
    String uid, token;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        SPreferences sp = new SPreferences(RuntimeEnvironment.getApplication());
        sp.updateSp("agree", "ok");
        // The reply's uid and token go into these fields and into the memberId and token
        // preferences, so the screens and fav act as the same user.
        JSONObject me = Accounts.signIn("13800000001");
        uid = me.getString("uid");
        token = me.getString("token");
        sp.updateSp("memberId", uid);
        sp.updateSp("token", token);
    }

    @After
    public void tearDown() throws Exception { TestProcess.settle(); Backend.stop(); }

    /** The collect tab opens my videos (open one, remove it) and all crops to follow (unfollow one, follow another). */
    @Test
    public void collect() throws Exception {
        // Three favourites exist before the main screen is built: one video and the crop types 1
        // and 2.
        fav("video", "1");
        fav("type", "1");
        fav("type", "2");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txt_main_collect);
        Start.idle(100);
        click(main, R.id.tv_collect_video);
        Activity videos = open(main, MyCollectVideoActivity.class);
        ListView lv = videos.findViewById(R.id.list_exper);
        // The list fills only after its request returns, so the check goes through until rather
        // than a direct assertion.
        assertTrue(until(() -> Start.texts(lv).contains("[水稻插秧技术要点]")));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("1", next(videos, VideoDesActivity.class).getStringExtra("id"));
        // With edit mode on, the same row-0 click that opened the video now marks that row, and
        // btn_cancel removes the marked favourite; the check needs both the backend entry and the
        // row to be gone.
        click(videos, R.id.txt_edit);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        click(videos, R.id.btn_cancel);
        assertTrue(until(() -> !Favorites.has(uid, "video", "1") && !Start.texts(lv).contains("[水稻插秧技术要点]")));

        click(main, R.id.tv_collect_focuse);
        Activity crops = open(main, FocuseCropsActivity.class);
        GridView grid = crops.findViewById(R.id.gridview);
        // Six cells are expected though only types 1 and 2 are followed, so the grid lists crops
        // beyond the followed ones; cell 0 is followed type 1, and cell 2 is unfollowed until its
        // follow below adds type 3.
        assertTrue(until(() -> grid.getChildCount() == 6));
        assertEquals("[水稻] [已关注] ", Start.texts(grid.getChildAt(0)));
        assertEquals("[番茄] [+ 关注] ", Start.texts(grid.getChildAt(2)));
        // Unfollowing from cell 0 must drop type 1 on the backend and also flip that cell's label
        // in place.
        grid.getChildAt(0).findViewById(R.id.btn_choose).performClick();
        assertTrue(until(() -> !Favorites.has(uid, "type", "1")));
        assertTrue(until(() -> "[水稻] [+ 关注] ".equals(Start.texts(grid.getChildAt(0)))));
        grid.getChildAt(2).findViewById(R.id.btn_choose).performClick();
        assertTrue(until(() -> Favorites.has(uid, "type", "3")));
    }

    /** Each of the nine lists shows only my favourites of its module, opens one with the id its
     *  screen reads, and removes all checked ones in one request (ids joined by commas). */
    @Test
    public void everyListShowsOpensAndRemovesItsModule() throws Exception {
        // Each row holds the list screen, the module, the id that must be in row 0, a second id,
        // the detail screen row 0 opens, and the extra under which that screen receives the id.
        Object[][] cases = {
                {MyCollectKnowledgeActivity.class, "thread", "1", "1001", KnowledgeDetailActivity.class, "id"},
                {MyCollectExpertActivity.class, "expert", "2", "3", ExperDetailActivity.class, "id"},
                {MyCollectHospitalActivity.class, "mpublic", "101", "102", HospitalDetailActivity.class, "mid"},
                {MyCollectMessageActivity.class, "news", "1", "11", MessageDetailActivity.class, "id"},
                {MyCollectVideoActivity.class, "video", "1", "2", VideoDesActivity.class, "id"},
                {MyCollectPictureActivity.class, "pic", "1", "2", PestDetailActivity.class, "id"},
                {MyCollectBusinessActivity.class, "shop", "1", "2", ExhibitionCompanyActivity.class, "id"},
                {MyCollectProductActivity.class, "product", "1", "2", ExhibitionDetailActivity.class, "id"},
                {MyCollectCropActivity.class, "type", "1", "2", KnowledgeTypeActivity.class, "typeId"}};
        // A tech favourite belongs to none of the nine modules, so no list may count it, and the
        // final check proves no removal touched it.
        fav("tech", "2");
        for (Object[] c : cases) {
            String module = (String) c[1];
            // c[3] is added before c[2], yet row 0 must open c[2], so each list is expected to put
            // the later favourite first.
            fav(module, (String) c[3]);
            fav(module, (String) c[2]);
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) c[0]).setup().get();
            ListView lv = a.findViewById(R.id.list_exper);
            // A count of 3 is the two favourites plus one more adapter row; after removal that
            // extra row leaves a count of 1.
            assertTrue(module, until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3 && lv.getChildCount() > 0));
            lv.performItemClick(lv.getChildAt(0), 0, 0);
            assertEquals(module, c[2], next(a, (Class<?>) c[4]).getStringExtra((String) c[5]));
            click(a, R.id.txt_edit);
            // btn_all marks every row, so the single btn_cancel has to remove both ids at once.
            click(a, R.id.btn_all);
            click(a, R.id.btn_cancel);
            assertTrue(module, until(() -> !Favorites.has(uid, module, (String) c[2]) && !Favorites.has(uid, module, (String) c[3])));
            assertTrue(module, until(() -> lv.getAdapter().getCount() == 1));
        }
        assertTrue(Favorites.has(uid, "tech", "2"));
    }

    /**
     * Posts an add action as a form body to the favourite endpoint, with the values put in as they
     * are; the test fails unless the reply is 200 and Favorites.has then sees the entry.
     */
    void fav(String module, String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "Favorite/user_opr_favorite").openConnection();
        c.setDoOutput(true);
        String body = "userId=" + uid + "&token=" + token + "&module=" + module + "&Id=" + id + "&action=add";
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        assertEquals(200, c.getResponseCode());
        assertTrue(Favorites.has(uid, module, id));
    }

    /**
     * TestProcess.ready runs before every click.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Takes every started activity off the shadow's queue, keeping the last one whose component
     * names the wanted class and dropping the rest. The one-element array lets the lambda store
     * what it finds. The failure message carries the latest toast, so a refusal shown as a toast
     * appears in it.
     */
    static Intent next(Activity a, Class<?> type) throws Exception {
        Intent[] i = new Intent[1];
        assertTrue("no " + type.getSimpleName() + "; toast: " + toast(), until(() -> {
            for (Intent n; (n = shadowOf(a).getNextStartedActivity()) != null; )
                if (n.getComponent() != null && n.getComponent().getClassName().equals(type.getName())) i[0] = n;
            return i[0] != null;
        }));
        return i[0];
    }

    /**
     * Launches whatever intent next found for that class.
     */
    static Activity open(Activity a, Class<?> type) throws Exception { return Start.launch(next(a, type)); }

    static boolean until(Callable<Boolean> c) throws Exception { return TestProcess.until(c); }
}
