/*
 * Exercises the pest gallery, the news tab, and the news and pest detail screens under Robolectric
 * against Backend's tables. Before each test, Backend is started and the process reset, consent is
 * marked in SPreferences, and MainActivity's static province, city and town are cleared. Tests
 * that need a member call login, which stores uid and token under the keys the screens read.
 * Screens are either built with Robolectric or launched from the intent the previous screen
 * started, taken with next. That lets one flow chain PestActivity to PestTypeActivity to
 * PestDetailActivity to ReplyListActivity. Assertions cover visible rows, toasts and dialogs as
 * well as the rows Backend stored, and pullUp synthesises a drag gesture to trigger paging.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.message.AgriculturalMessageActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.HorizontalListView;
import java.net.URL;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.message.ReplyListActivity;
import com.telbetro.yinongbao.activity.pest.PestActivity;
import com.telbetro.yinongbao.activity.pest.PestDetailActivity;
import com.telbetro.yinongbao.activity.pest.PestTypeActivity;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.unit.message.MesComments;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Accounts;
import backend.Backend;

/** Pest gallery, news, news detail, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    /**
     * Preferences of the application under test; login writes the session here and newsDetail
     * reads the stored text size from it.
     */
    SPreferences sp;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        sp = new SPreferences(RuntimeEnvironment.getApplication());
        sp.updateSp("agree", "ok");
        // These are static fields, so building a new MainActivity does not reset them; each test
        // starts with all three set to empty strings.
        MainActivity.province = MainActivity.city = MainActivity.town = "";
    }

    @After
    public void tearDown() throws Exception {
        TestProcess.settle();
        Backend.stop();
    }

    /** The gallery's menu and index open a type's pests, which page on pulling up; a pest
     *  shows its pictures, takes a comment, a like and a collect, and lists its comments. */
    @Test
    public void pestGallery() throws Exception {
        // Account 13800000003; the comment stored later must carry its uid 3.
        login("13800000003");
        Activity p = Robolectric.buildActivity(PestActivity.class).setup().get();
        ListView index = p.findViewById(R.id.listview);
        // The index list holds 6 rows once loaded. Tab 1 followed by choosing entry 1 in its popup
        // list starts a screen for id 104, titled 黄瓜.
        assertTrue(until(() -> BusinessJobsTest.rows(index) == 6));
        ViewGroup tabs = p.findViewById(R.id.lin_view_tab);
        tabs.getChildAt(1).performClick();
        BusinessJobsTest.pop(R.id.listview, 1);
        Intent menu = next(p);
        assertEquals("104", menu.getStringExtra("id"));
        assertEquals("黄瓜", menu.getStringExtra("title"));
        // Tab 0 goes through a parent list and then a child list, and tab 2 through a child list
        // alone; each ends in a started intent with its own id.
        tabs.getChildAt(0).performClick();
        BusinessJobsTest.pop(R.id.list_type_parent, 0);
        BusinessJobsTest.pop(R.id.list_type_children, 1);
        assertEquals("112", next(p).getStringExtra("id"));
        tabs.getChildAt(2).performClick();
        BusinessJobsTest.pop(R.id.list_type_children, 1);
        assertEquals("15102", next(p).getStringExtra("id"));
        // Row 3 of the index is 番茄; clicking its title bar starts PestTypeActivity, which is
        // launched from the recorded intent.
        View tomato = index.getAdapter().getView(3, null, index);
        assertEquals("番茄", text(tomato, R.id.tv_pest_video_title));
        tomato.findViewById(R.id.lin_pest_video_title).performClick();

        Activity t = Start.launch(next(p));
        assertTrue(t instanceof PestTypeActivity);
        assertEquals("番茄", text(t.getWindow().getDecorView(), R.id.tv_header_title));
        GridView grid = t.findViewById(R.id.gridview);
        // The first page shows 10 pests, and one pull up adds the 11th; rulesListEnds depends on
        // this same total for type 103.
        assertTrue(until(() -> grid.getAdapter().getCount() == 10));
        pullUp(t.findViewById(R.id.pullview), grid);
        assertTrue(until(() -> grid.getAdapter().getCount() == 11));

        // Item 1 of the grid opens 番茄灰霉病, whose picture pager holds 2 pages.
        grid.performItemClick(null, 1, 1);
        Activity d = Start.launch(next(t));
        assertTrue(d instanceof PestDetailActivity);
        assertTrue(until(() -> "番茄灰霉病".equals(text(d.getWindow().getDecorView(), R.id.tv_detail_title))));
        assertEquals(2, ((ViewPager) d.findViewById(R.id.viewpager_main)).getAdapter().getCount());
        // Clicking edit_input_01 opens the input; the text typed into edit_input_02 is sent with
        // text_edit_send.
        d.findViewById(R.id.edit_input_01).performClick();
        ((TextView) d.findViewById(R.id.edit_input_02)).setText("叶片发霉要不要摘除？");
        d.findViewById(R.id.text_edit_send).performClick();
        ListView comments = d.findViewById(R.id.list_view_mes);
        assertTrue(until(() -> comments.getAdapter().getCount() == 1));
        // The stored comment for item 8 carries catid 103, the type id, and uid 3 from login.
        JSONObject c = Backend.where("news_comments", "itemid", "8").get(0);
        assertEquals("103", c.getString("catid"));
        assertEquals("3", c.getString("uid"));
        // c was fetched before the like, so reading support 1 from it afterwards shows that
        // Backend's row object itself was updated.
        comments.getAdapter().getView(0, null, comments).findViewById(R.id.imgbtn_zan).performClick();
        assertTrue(until(() -> "1".equals(((MesComments) comments.getAdapter().getItem(0)).getSupport())));
        assertEquals("1", c.getString("support"));
        // Collecting swaps the star icon and stores a favorites row with module pic and id 8.
        d.findViewById(R.id.img_collect).performClick();
        assertTrue(until(() -> BusinessJobsTest.star(d) == R.mipmap.header_star_coll));
        assertEquals("8", Backend.where("favorites", "module", "pic").get(0).getString("id"));

        // btn_view_mes starts ReplyListActivity, which lists the one comment just sent, shown in
        // brackets by Start.texts.
        d.findViewById(R.id.btn_view_mes).performClick();
        Activity r = Start.launch(next(d));
        assertTrue(r instanceof ReplyListActivity);
        ListView all = r.findViewById(R.id.listview);
        assertTrue(until(() -> BusinessJobsTest.rows(all) == 1));
        assertTrue(Start.texts(BusinessJobsTest.adapter(all).getView(0, null, all)).contains("[叶片发霉要不要摘除？]"));
    }

    /** The news tab shows the menus, the hot news and the newest news, paging on scrolling;
     *  a menu shows its own news and hot news, also when switched back and forth while the hot news
     *  turn, and a row opens its detail. The home page's news
     *  list pages the same way. */
    @Test
    public void news() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The news tab fills after a click and 100 ms of idling; the wait covers the menus, the
        // hot pager and the first page of 10 rows together.
        main.findViewById(R.id.txt_main_news).performClick();
        Start.idle(100);
        HorizontalListView menus = main.findViewById(R.id.list_news_header);
        ListView lv = main.findViewById(R.id.list_exper);
        ViewPager hot = main.findViewById(R.id.viewpager_main);
        assertTrue(until(() -> menus.getAdapter() != null && hot.getAdapter() != null && BusinessJobsTest.rows(lv) == 10));
        assertEquals(5, menus.getAdapter().getCount());
        assertEquals(4, hot.getAdapter().getCount());
        assertEquals("今年早稻收购价公布", ((MessageUnit) BusinessJobsTest.adapter(lv).getItem(0)).getTitle());
        // Scrolling to the end loads the second page, bringing the list to 20 rows.
        BusinessJobsTest.scrollToEnd(lv);
        assertTrue(until(() -> BusinessJobsTest.rows(lv) == 20));

        while (next(main) != null) ;
        // i % 2 alternates menu 1 and menu 0 over twenty clicks, ending on menu 0. Each step must
        // settle on that menu's own counts: menu 0 has 10 rows and 4 hot items, menu 1 has 3 rows
        // and 1 hot item. A late answer from the previous menu would therefore fail the wait.
        for (int i = 1; i <= 20; i++) {
            int menu = i % 2;
            menus.performItemClick(null, menu, menu);
            assertTrue(until(() -> BusinessJobsTest.rows(lv) == (menu == 0 ? 10 : 3) && hot.getAdapter().getCount() == (menu == 0 ? 4 : 1)));
        }
        menus.performItemClick(null, 1, 1);
        assertTrue(until(() -> BusinessJobsTest.rows(lv) == 3 && hot.getAdapter().getCount() == 1));
        // Menu 1's single hot item is captioned 今年早稻收购价公布. After 500 ms, row 2 starts
        // MessageDetailActivity with id 11 and module news.
        assertEquals("今年早稻收购价公布", text(main.getWindow().getDecorView(), R.id.txt_vp_bottom));
        Start.idle(500);
        lv.performItemClick(null, 2, 2);
        Intent detail = next(main);
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("11", detail.getStringExtra("id"));
        assertEquals("news", detail.getStringExtra("module"));

        // The home page's news screen pages the same way, going from 10 rows to 11; row 10, the
        // 11th, carries id 40.
        Activity a = Robolectric.buildActivity(AgriculturalMessageActivity.class).setup().get();
        ListView al = a.findViewById(R.id.listview);
        assertTrue(until(() -> BusinessJobsTest.rows(al) == 10));
        BusinessJobsTest.scrollToEnd(al);
        assertTrue(until(() -> BusinessJobsTest.rows(al) == 11));
        al.performItemClick(null, 10, 10);
        assertEquals("40", next(a).getStringExtra("id"));
    }

    /** A news page takes a comment, a like, a report with a reason, a collect; it shares its
     *  link, changes the text size, and lists all its comments. */
    @Test
    public void newsDetail() throws Exception {
        login("13800000003");
        // News 1 opens with 2 comments and its title shown.
        Activity d = Start.launch(new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra("id", "1").putExtra("module", "news"));
        View screen = d.getWindow().getDecorView();
        ListView comments = d.findViewById(R.id.list_view_mes);
        assertTrue(until(() -> comments.getAdapter().getCount() == 2));
        assertEquals("今年早稻收购价公布", text(screen, R.id.tv_detail_title));

        d.findViewById(R.id.edit_input_01).performClick();
        ((TextView) d.findViewById(R.id.edit_input_02)).setText("收购点在哪里？");
        d.findViewById(R.id.text_edit_send).performClick();
        // A new comment lands at the top of the list, item 0. Its Backend row carries catid 11,
        // the same value as the catId extra used for news 1 in rulesListEnds.
        assertTrue(until(() -> comments.getAdapter().getCount() == 3));
        MesComments mine = (MesComments) comments.getAdapter().getItem(0);
        assertEquals("收购点在哪里？", mine.getContent());
        assertEquals("11", Backend.find("news_comments", "id", mine.getId()).getString("catid"));
        View row = comments.getAdapter().getView(2, null, comments);
        row.findViewById(R.id.imgbtn_zan).performClick();
        // Liking the older comment at index 2 raises its support to 4.
        assertTrue(until(() -> "4".equals(((MesComments) comments.getAdapter().getItem(2)).getSupport())));
        row.findViewById(R.id.tv_report).performClick();
        // The report dialog takes reason text_ask_type_02 and closes on submit. The stored
        // report's rId, id, pid, module and uid are joined with | and compared as one string.
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.text_ask_type_02).performClick();
        report.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> !report.isShowing()));
        JSONObject r = Backend.rows("reports").get(0);
        assertEquals("2|11_1|1|news|3", r.getString("rId") + "|" + r.getString("id") + "|" + r.getString("pid") + "|" + r.getString("module") + "|" + r.getString("uid"));

        d.findViewById(R.id.img_collect).performClick();
        assertTrue(until(() -> BusinessJobsTest.star(d) == R.mipmap.header_star_coll));
        // Collecting a news page stores a favorites row with module news and id 1.
        assertEquals("1", Backend.where("favorites", "module", "news").get(0).getString("id"));

        d.findViewById(R.id.img_share).performClick();
        // The share popup shows the page title. Its copy button puts Backend.BASE plus
        // files/page_news_1.html on the clipboard, and fetching that link returns a page
        // containing the title.
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("今年早稻收购价公布", text(share.getContentView(), R.id.tv_pop_share_title));
        share.getContentView().findViewById(R.id.btn_pop_share_copy).performClick();
        ClipboardManager cb = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = cb.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(Backend.BASE + "files/page_news_1.html", link);
        assertTrue(new String(QuestionJobsTest.read(new URL(link).openStream()), "UTF-8").contains("今年早稻收购价公布"));

        d.findViewById(R.id.img_size).performClick();
        // Choosing img_web_site_05 in the size dialog sets the WebView to LARGEST and stores 4
        // under size.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_web_site_05).performClick();
        assertEquals(WebSettings.TextSize.LARGEST, ((WebView) d.findViewById(R.id.webview)).getSettings().getTextSize());
        assertEquals("4", sp.getStringValues("size"));

        d.findViewById(R.id.btn_view_mes).performClick();
        Activity all = Start.launch(next(d));
        assertTrue(all instanceof ReplyListActivity);
        ListView al = all.findViewById(R.id.listview);
        // The full comment list shows all 3 comments, including the one sent above.
        assertTrue(until(() -> BusinessJobsTest.rows(al) == 3));
    }

    // ---------- rules ----------

    /** Logged out, collecting, liking and commenting ask for a log-in and send nothing; a session that
     *  expired on the server (a newer log-in elsewhere) ends at the next comment, which is not stored. */
    @Test
    public void rulesLogInAndExpiredSession() throws Exception {
        // Logged out, collect brings up the log-in dialog; the like and the input tap do nothing
        // visible, and lin_edit_02 stays gone.
        Activity d = detail("1");
        ListView comments = d.findViewById(R.id.list_view_mes);
        assertTrue(until(() -> comments.getAdapter().getCount() == 2));
        d.findViewById(R.id.img_collect).performClick();
        assertTrue(dialogText().contains(d.getString(R.string.dialog_check_login)));
        comments.getAdapter().getView(0, null, comments).findViewById(R.id.imgbtn_zan).performClick();
        d.findViewById(R.id.edit_input_01).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.lin_edit_02).getVisibility());
        TestProcess.ready();
        // After TestProcess.ready, there is still no favorites row and no like row.
        assertTrue(Backend.rows("favorites").isEmpty() && Backend.rows("comment_diggs").isEmpty());

        login("13800000003");
        Activity e = detail("1");
        assertTrue(until(() -> ((ListView) e.findViewById(R.id.list_view_mes)).getAdapter().getCount() == 2));
        // Signing in again with the same number directly through Accounts makes the token held in
        // sp out of date; the next comment then clears memberId and shows the logged-out dialog.
        Accounts.signIn("13800000003");
        e.findViewById(R.id.edit_input_01).performClick();
        ((TextView) e.findViewById(R.id.edit_input_02)).setText("还有人收购吗？");
        e.findViewById(R.id.text_edit_send).performClick();
        assertTrue(until(() -> sp.getStringValues("memberId").isEmpty()));
        assertTrue(dialogText().contains(e.getString(R.string.dialog_out_login)));
        // Across all items, news_comments still holds 4 rows, so the refused comment was not
        // stored.
        assertEquals(4, Backend.rows("news_comments").size());
    }

    /** An empty comment, a second like and a report without a reason are refused with a message and
     *  store nothing; a second tap on collect takes the item out of the favourites. */
    @Test
    public void rulesRefusedAndUndone() throws Exception {
        login("13800000003");
        Activity d = detail("1");
        ListView comments = d.findViewById(R.id.list_view_mes);
        assertTrue(until(() -> comments.getAdapter().getCount() == 2));
        d.findViewById(R.id.edit_input_01).performClick();
        // Sending with an empty input shows the toast_exh_detals message.
        d.findViewById(R.id.text_edit_send).performClick();
        assertEquals(d.getString(R.string.toast_exh_detals), ShadowToast.getTextOfLatestToast());
        // This row view is kept for the report below, while the second like goes through a freshly
        // built row view. That second like gets the already-liked toast, and Backend's support
        // stays at 4.
        View row = comments.getAdapter().getView(1, null, comments);
        row.findViewById(R.id.imgbtn_zan).performClick();
        assertTrue(until(() -> "4".equals(((MesComments) comments.getAdapter().getItem(1)).getSupport())));
        comments.getAdapter().getView(1, null, comments).findViewById(R.id.imgbtn_zan).performClick();
        assertTrue(until(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("4", Backend.find("news_comments", "id", "1").getString("support"));
        row.findViewById(R.id.tv_report).performClick();
        // Submitting the report dialog with no reason chosen is refused with a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        // The first tap sets the collected star and the second sets the uncollected one; the last
        // toast confirms the removal. No favorites or reports rows remain.
        for (int i = 0; i < 2; i++) {
            d.findViewById(R.id.img_collect).performClick();
            int star = i == 0 ? R.mipmap.header_star_coll : R.mipmap.header_star_uncoll;
            assertTrue(until(() -> BusinessJobsTest.star(d) == star));
        }
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.rows("favorites").isEmpty() && Backend.rows("reports").isEmpty());

        Activity p = Start.launch(new Intent(RuntimeEnvironment.getApplication(), PestDetailActivity.class).putExtra("id", "1"));
        // Pest detail 1 is ready once its footer is visible. An empty send there shows a different
        // message, 请输入内容, and stores nothing.
        assertTrue(until(() -> p.findViewById(R.id.lin_view_mes_foot).getVisibility() == View.VISIBLE));
        p.findViewById(R.id.edit_input_01).performClick();
        p.findViewById(R.id.text_edit_send).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(4, Backend.rows("news_comments").size());
    }

    /** Past a list's last page the screen says so and stops asking (or stays on the last page); a pull
     *  down starts again from page 1 without doubling rows. */
    @Test
    public void rulesListEnds() throws Exception {
        Activity t = Start.launch(new Intent(RuntimeEnvironment.getApplication(), PestTypeActivity.class)
                .putExtra("id", "103").putExtra("title", "番茄").putExtra("search", "").putExtra("type", 0));
        GridView grid = t.findViewById(R.id.gridview);
        assertTrue(until(() -> grid.getAdapter().getCount() == 10));
        // Three pulls past the last page leave the total at 11 and show the no-more-data toast.
        // The header refresh that follows reloads from page 1 to exactly 10, not 21.
        for (int i = 0; i < 3; i++) {
            pullUp(t.findViewById(R.id.pullview), grid);
            TestProcess.ready();
        }
        assertEquals(11, grid.getAdapter().getCount());
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        ((PullToRefreshView) t.findViewById(R.id.pullview)).headerRefreshing();
        assertTrue(until(() -> grid.getAdapter().getCount() == 10));

        // Replies to news 1 under catId 11 fill 2 rows, and scrolling to the end shows
        // tv_load_all.
        Activity r = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ReplyListActivity.class)
                .putExtra("id", "1").putExtra("catId", "11").putExtra("module", "news"));
        ListView lv = r.findViewById(R.id.listview);
        assertTrue(until(() -> BusinessJobsTest.rows(lv) == 2));
        BusinessJobsTest.scrollToEnd(lv);
        assertTrue(until(() -> r.findViewById(R.id.tv_load_all).getVisibility() == View.VISIBLE));
        // Earlier toasts are cleared so that the null check proves the second scroll showed no
        // toast at all.
        ShadowToast.reset();
        BusinessJobsTest.scrollToEnd(lv);
        TestProcess.ready();
        assertNull(ShadowToast.getLatestToast());
        ((PullToRefreshView) r.findViewById(R.id.pullview)).headerRefreshing();
        // Pulling down hides tv_load_all again and keeps exactly 2 rows.
        assertTrue(until(() -> r.findViewById(R.id.tv_load_all).getVisibility() == View.GONE));
        assertEquals(2, BusinessJobsTest.rows(lv));
    }

    // ---------- helpers ----------

    JSONObject login(String mobile) throws Exception {
        // Signs the number in through Accounts and stores the returned uid and token in sp;
        // returns the account JSON.
        JSONObject u = Accounts.signIn(mobile);
        sp.updateSp("memberId", u.getString("uid"));
        sp.updateSp("token", u.getString("token"));
        return u;
    }

    /**
     * Launches the news detail screen for the given id, with module news.
     */
    static Activity detail(String id) {
        return Start.launch(new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra("id", id).putExtra("module", "news"));
    }

    /**
     * All texts in the latest dialog's window, as Start.texts formats them.
     */
    static String dialogText() { return Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()); }

    /** a finger pulling the list up past its end, as the screen delivers it */
    static void pullUp(PullToRefreshView pull, GridView grid) throws Exception {
        // Selecting the last item puts the grid at its bottom, and 100 ms of idling lets it lay
        // out before the drag. The drag presses 10 px above the bottom centre, then sends 20 moves
        // 10 ms apart, each 60 px higher, and lifts 1200 px above the start. For a height of 800
        // that runs from y 790 up to y -410, with every event sharing downTime t.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        Start.idle(100);
        long t = SystemClock.uptimeMillis();
        int x = pull.getWidth() / 2, y = pull.getHeight() - 10;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 1200, 0));
    }

    /**
     * Text of the TextView with that id under v, as a String.
     */
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Takes the next intent recorded as started by a, or null when none is left; the drain loop in
     * news relies on that null.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Delegates to QuestionJobsTest.until, passing its result through.
     */
    static boolean until(Callable<Boolean> c) throws Exception { return QuestionJobsTest.until(c); }
}
