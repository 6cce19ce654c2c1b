/*
 * Drives the company and product screens under Robolectric against an in-process backend started
 * in setUp and stopped in tearDown. Tests filter and page the company list through its tab
 * pop-ups, open companies and products, collect them and leave questions, then check the UI and
 * the backend's favorites and guestbooks rows. Row counts unwrap header adapters, pop-up picks
 * reuse QuestionJobsTest.pop, and the collected state is read from the resource the star image was
 * created from. One test holds the Backend class monitor to delay a reply and so exercise a tab
 * that is left while its list is still loading.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.business.BusinessActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionCompanyActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionDetailActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionWebDetailActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionWenActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.unit.business.BusinessUnit;

import java.lang.reflect.Field;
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

/** Companies and products, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BusinessJobsTest {
    /**
     * Preferences on the test application, where login writes memberId and token.
     */
    SPreferences sp;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        sp = new SPreferences(RuntimeEnvironment.getApplication());
        sp.updateSp("agree", "ok");
        // The area fields are static and keep their values between tests, so they are cleared
        // before each test.
        MainActivity.province = MainActivity.city = MainActivity.town = "";
    }

    @After
    public void tearDown() throws Exception {
        TestProcess.settle();
        Backend.stop();
    }

    /** The company list pages and filters by area and industry; a company's page shows its
     *  products, experts, news (opening a news page) and technology, and is collected. */
    @Test
    public void companies() throws Exception {
        login("13800000001");
        Activity b = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        ListView lv = b.findViewById(R.id.listview);
        // The first page shows 10 rows; scrolling to the end loads the next page, giving 11.
        assertTrue(until(() -> rows(lv) == 10));
        scrollToEnd(lv);
        assertTrue(until(() -> rows(lv) == 11));
        ViewGroup tabs = b.findViewById(R.id.lin_view_tab);
        // Tab 0 is the area filter: choosing in the parent list and then the child list narrows
        // the list to 3 rows.
        tabs.getChildAt(0).performClick();
        pop(R.id.list_type_parent, 1);
        pop(R.id.list_type_children, 1);
        assertTrue(until(() -> rows(lv) == 3));
        // Tab 2 is the industry filter; adding it narrows the list to 2 rows, and each tab label
        // then shows its choice.
        tabs.getChildAt(2).performClick();
        pop(R.id.listview, 1);
        assertTrue(until(() -> rows(lv) == 2));
        assertEquals("杭州市", tab(tabs, 0));
        assertEquals("农药", tab(tabs, 2));
        assertEquals("绿丰农资", ((BusinessUnit) adapter(lv).getItem(0)).getName());

        // The item click opens the company page, whose introduction and product grid load
        // asynchronously.
        lv.performItemClick(null, 0, 0);
        Activity c = Start.launch(next(b));
        assertTrue(c instanceof ExhibitionCompanyActivity);
        assertTrue(until(() -> "农药、肥料、种子经营".equals(text(c, R.id.tv_company_introduce))));
        AdapterView<?> grid = c.findViewById(R.id.gridview);
        assertTrue(until(() -> grid.getAdapter().getCount() == 2));
        // The second grid item opens ExhibitionDetailActivity with id 2.
        grid.performItemClick(null, 1, 1);
        Intent product = next(c);
        assertEquals(ExhibitionDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("2", product.getStringExtra("id"));
        // Collecting the company stores a favorites row of module shop with id 1.
        click(c, R.id.img_collect);
        assertTrue(until(() -> !Backend.where("favorites", "module", "shop").isEmpty()));
        assertEquals("1", Backend.where("favorites", "module", "shop").get(0).getString("id"));

        click(c, R.id.tv_company_tab_02);
        // A short idle lets the tab switch before the list is polled; tab 2 shows 1 row and tab 3
        // shows 2.
        Start.idle(100);
        assertTrue(until(() -> rows(c.findViewById(R.id.listview)) == 1));
        click(c, R.id.tv_company_tab_03);
        Start.idle(100);
        assertTrue(until(() -> rows(c.findViewById(R.id.listview)) == 2));
        ((ListView) c.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        Activity n = Start.launch(next(c));
        assertTrue(n instanceof ExhibitionWebDetailActivity);
        assertTrue(until(() -> "绿丰农资春季订货会圆满举行".equals(text(n, R.id.tv_title))));
        click(c, R.id.tv_company_tab_04);
        Start.idle(100);
        // Tab 4 shows 2 rows; the first opens MessageDetailActivity.
        assertTrue(until(() -> rows(c.findViewById(R.id.listview)) == 2));
        ((ListView) c.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        Activity t = Start.launch(next(c));
        assertTrue(t instanceof MessageDetailActivity);
        assertTrue(until(() -> "三环唑防治稻瘟病用药指南".equals(text(t, R.id.tv_detail_title))));
    }

    /** A product shows its pictures, cases and company; it is collected; a question left on it
     *  is stored and shown first on the product and in its question list. */
    @Test
    public void productQuestion() throws Exception {
        login("13800000003");
        Activity d = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ExhibitionDetailActivity.class).putExtra("id", "1"));
        // ll_bodyer becomes visible only after the product has loaded.
        assertTrue(until(() -> d.findViewById(R.id.ll_bodyer).getVisibility() == View.VISIBLE));
        assertEquals("三环唑可湿性粉剂", text(d, R.id.tv_name));
        assertEquals("绿丰农资", text(d, R.id.text_list_busi_tytle));
        assertEquals(1, rows(d.findViewById(R.id.listview)));
        click(d, R.id.img_collect);
        // Collecting switches the star to the collected resource and stores a favorites row for
        // uid 3.
        assertTrue(until(() -> star(d) == R.mipmap.header_star_coll));
        assertEquals("3", Backend.where("favorites", "module", "product").get(0).getString("uid"));

        click(d, R.id.btn_ex_detail_tab_03);
        ListView ask = d.findViewById(R.id.listview_ask);
        // Tab 3 shows the question list, which holds one question before the submit.
        assertEquals(1, rows(ask));
        ((TextView) d.findViewById(R.id.edit_input_02)).setText("三环唑对水稻安全间隔期多久？");
        click(d, R.id.btn_submit);
        // The list grows to 2 rows after the submit, and the stored row carries the product id as
        // pid.
        assertTrue(until(() -> rows(ask) == 2));
        assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
        JSONObject q = Backend.where("guestbooks", "uid", "3").get(0);
        assertEquals("1", q.getString("pid"));
        assertEquals("三环唑对水稻安全间隔期多久？", q.getString("title"));

        click(d, R.id.tv_more);
        Activity w = Start.launch(next(d));
        assertTrue(w instanceof ExhibitionWenActivity);
        ListView wl = w.findViewById(R.id.listview);
        assertTrue(until(() -> rows(wl) == 2));
        // The new question is the first row of the full question list, shown in brackets.
        assertTrue(Start.texts(wl.getAdapter().getView(0, null, wl)).contains("[三环唑对水稻安全间隔期多久？]"));
    }

    // ---------- rules ----------

    /** "全部" in a filter drops that filter and restores the tab's label; a company's collect undoes
     *  itself on a second tap. */
    @Test
    public void rulesFiltersAndCollect() throws Exception {
        login("13800000001");
        Activity b = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        ListView lv = b.findViewById(R.id.listview);
        assertTrue(until(() -> rows(lv) == 10));
        ViewGroup tabs = b.findViewById(R.id.lin_view_tab);
        tabs.getChildAt(0).performClick();
        pop(R.id.list_type_parent, 1);
        pop(R.id.list_type_children, 1);
        assertTrue(until(() -> rows(lv) == 3));
        // Tab 1 is the type filter; choosing position 1 narrows to 1 row, and position 0 lifts the
        // filter back to 3 rows and restores the tab label.
        tabs.getChildAt(1).performClick();
        pop(R.id.listview, 1);
        assertTrue(until(() -> rows(lv) == 1));
        tabs.getChildAt(1).performClick();
        pop(R.id.listview, 0);
        assertTrue(until(() -> rows(lv) == 3));
        assertEquals(b.getString(R.string.label_tab_type), tab(tabs, 1));
        // Position 0 in both area lists lifts the area filter, giving 10 rows and the default
        // label again.
        tabs.getChildAt(0).performClick();
        pop(R.id.list_type_parent, 0);
        pop(R.id.list_type_children, 0);
        assertTrue(until(() -> rows(lv) == 10));
        assertEquals(b.getString(R.string.label_tab_area), tab(tabs, 0));

        Activity c = Start.launch(new Intent(b, ExhibitionCompanyActivity.class).putExtra("id", "7").putExtra("company", "杭城农资连锁"));
        // Tapping collect toggles: after the first tap the star is collected, after the second it
        // is uncollected, and the favorites table ends up empty.
        for (int i = 0; i < 2; i++) {
            click(c, R.id.img_collect);
            int star = i == 0 ? R.mipmap.header_star_coll : R.mipmap.header_star_uncoll;
            assertTrue(until(() -> star(c) == star));
        }
        assertTrue(Backend.rows("favorites").isEmpty());
    }

    /** A product that is gone says so and shows no page; an empty question is refused; a question sent
     *  after the session expired ends the session and is not stored. */
    @Test
    public void rulesProductErrors() throws Exception {
        login("13800000003");
        // An unknown product id shows the missing-product toast and leaves the body GONE.
        Activity gone = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ExhibitionDetailActivity.class).putExtra("id", "99"));
        assertTrue(until(() -> "产品不存在或已下架".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, gone.findViewById(R.id.ll_bodyer).getVisibility());

        Activity d = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ExhibitionDetailActivity.class).putExtra("id", "1"));
        assertTrue(until(() -> d.findViewById(R.id.ll_bodyer).getVisibility() == View.VISIBLE));
        // An empty question is refused locally.
        click(d, R.id.btn_submit);
        assertTrue(until(() -> "请输入留言内容".equals(ShadowToast.getTextOfLatestToast())));
        // A new sign-in issues a new token, so the one in the preferences is stale and the submit
        // ends the session without storing a second guestbook row.
        Accounts.signIn("13800000003");
        ((TextView) d.findViewById(R.id.edit_input_02)).setText("有小包装吗？");
        click(d, R.id.btn_submit);
        assertTrue(until(() -> sp.getStringValues("memberId").isEmpty()));
        assertEquals(1, Backend.rows("guestbooks").size());
    }

    /** A company tab left while its list loads says nothing when the answer comes, and the page stays. */
    @Test
    public void companyTabLeftWhileLoading() throws Exception {
        Activity c = Start.launch(new Intent(RuntimeEnvironment.getApplication(), ExhibitionCompanyActivity.class)
                .putExtra("id", "7").putExtra("company", "杭城农资连锁"));
        ShadowToast.reset();
        // Holding the Backend class monitor makes the backend thread block when it answers; once
        // it shows as BLOCKED, the tab 3 request is in flight, and tab 2 is chosen before the
        // answer is released.
        synchronized (Backend.class) { // the news tab's answer (none) comes only after the tab is left
            click(c, R.id.tv_company_tab_03);
            assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("backend") && t.getState() == Thread.State.BLOCKED)));
            c.findViewById(R.id.tv_company_tab_02).performClick();
            Start.idle(100);
        }
        // After the monitor is released, ready lets the late answer arrive; the page must stay
        // open and show no toast.
        TestProcess.ready();
        assertFalse(c.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---------- helpers ----------

    JSONObject login(String mobile) throws Exception {
        // Writes the uid and the fresh token from Accounts.signIn into the preferences, as a real
        // login would.
        JSONObject u = Accounts.signIn(mobile);
        sp.updateSp("memberId", u.getString("uid"));
        sp.updateSp("token", u.getString("token"));
        return u;
    }

    static ListAdapter adapter(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // Unwraps HeaderViewListAdapter so that counts leave out header and footer views.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Returns -1 when the list or its adapter is not there yet, so polling waits instead of
     * throwing.
     */
    static int rows(ListView lv) { return lv == null || lv.getAdapter() == null ? -1 : adapter(lv).getCount(); }

    /** the list scrolled to its end and let go, as the list reports it to its scroll listener */
    static void scrollToEnd(ListView lv) throws Exception {
        // The app's scroll listener sits in a private field of AbsListView and is called directly.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(lv);
        // n counts the raw adapter, headers included; reporting first 0, n visible and n total
        // means the last item is on screen, followed by the idle state.
        int n = lv.getAdapter().getCount();
        l.onScroll(lv, 0, n, n);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Picks a position in a pop-up list through the shared helper in QuestionJobsTest.
     */
    static void pop(int listId, int pos) { QuestionJobsTest.pop(listId, pos); }

    static String tab(ViewGroup tabs, int i) { return ((TextView) tabs.getChildAt(i).findViewById(R.id.txt_tab)).getText().toString(); }

    /**
     * The resource id the collect image's drawable was created from, compared against the star
     * mipmaps.
     */
    static int star(Activity a) { return shadowOf(((ImageView) a.findViewById(R.id.img_collect)).getDrawable()).getCreatedFromResId(); }

    /**
     * Pops the next started intent; it returns null when none is left.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Returns null when the view is absent.
     */
    static String text(Activity a, int id) { TextView t = a.findViewById(id); return t == null ? null : t.getText().toString(); }

    /**
     * Waits for TestProcess.ready before clicking.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    /**
     * Polling goes through QuestionJobsTest.until.
     */
    static boolean until(Callable<Boolean> c) throws Exception { return QuestionJobsTest.until(c); }
}
