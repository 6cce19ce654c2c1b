/*
 * Covers plant hospitals: the area- and crop-filtered list with paging, a hospital's page and the
 * screens it opens, events with sign-up, and help posts. Each test checks screen text and the
 * Backend's rows. setUp starts the Backend, resets the process and fixes MainActivity's static
 * area fields; tearDown settles and stops the backend. Below the tests sit helpers that
 * ExpertJobsTest also imports. login writes a signed-in user into preferences, launch builds a
 * screen from key and value extras, and open takes the next screen started. rows, texts,
 * scrollToEnd, toast and until read or drive the screens.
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
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.hospital.*;
import com.telbetro.yinongbao.activity.person.PersonUserHelpActivity;
import com.telbetro.yinongbao.activity.person.SetActivity;
import com.telbetro.yinongbao.helper.SPreferences;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.Backend;

/** Plant hospitals, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HospitalJobsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        new SPreferences(RuntimeEnvironment.getApplication()).updateSp("agree", "ok");
        // With 浙江省 and 杭州市 set here, hospitals() expects a 余杭区 row and no 玄武区 row; the Nanjing row
        // appears only after that area is picked in the filter test.
        MainActivity.province = "浙江省";
        MainActivity.city = "杭州市";
        MainActivity.town = "";
    }

    @After
    public void tearDown() throws Exception {
        TestProcess.settle();
        Backend.stop();
    }

    /** The list by area and crop, a hospital's page (collect, apply to sit) and its pages. */
    @Test
    public void hospitals() throws Exception {
        // The favourite written later on is recorded under this user's uid 3.
        login("13800000003");
        Activity list = Robolectric.buildActivity(HospitalActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.listview);
        assertTrue(until(() -> lv.getAdapter().getCount() > 1));
        assertTrue(rows(lv).contains("余杭区植物医院"));
        assertFalse(rows(lv).contains("玄武区"));
        ViewGroup tabs = list.findViewById(R.id.lin_view_tab);
        // Tab 1 opens the crop popup; choosing hot crop 0 narrows the list to two rows plus the
        // extra adapter row and drops 余杭区.
        tabs.getChildAt(1).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AdapterView<?> hot = pop.findViewById(R.id.gv_pop_crops_hot);
        hot.performItemClick(null, 0, 0);
        assertTrue(until(() -> lv.getAdapter().getCount() == 2 + 1));
        assertFalse(rows(lv).contains("余杭区植物医院"));
        // getView builds a fresh row view, and clicking it must start the detail screen through
        // the row's own listener.
        lv.getAdapter().getView(0, null, lv).performClick();
        Activity detail = open(list);
        assertTrue(until(() -> texts(detail).contains("李农技")));
        assertTrue(texts(detail).contains("西湖区植物医院"));
        click(detail, R.id.img_collect);
        assertTrue(until(() -> Backend.find("favorites", "uid", "3") != null));
        assertEquals("mpublic", Backend.find("favorites", "uid", "3").getString("module"));
        click(detail, R.id.btnfra_ho_mes);
        // Applying adds a second expert_applies row for hospital 101, with status 0 on the new one
        // at index 1.
        assertTrue(until(() -> Backend.where("expert_applies", "mid", "101").size() == 2));
        assertEquals("0", Backend.where("expert_applies", "mid", "101").get(1).getString("status"));
        // shows[i] is the text that the screen opened by ids[i] must show.
        String[] shows = {"提供作物病害诊断", "高级农艺师", "茶叶嫩芽被虫咬", "已解决", "茶园春季病虫害巡查通知"};
        int[] ids = {R.id.lin_hosi_detail_context, R.id.txt_hosi_detail_exper_more, R.id.txt_hosi_detail_answer_more,
                R.id.lin_fra_ho_mes_runk_01, R.id.txt_hosi_detail_message_more};
        for (int i = 0; i < ids.length; i++) {
            click(detail, ids[i]);
            Activity page = open(detail);
            String s = shows[i];
            assertTrue(s, until(() -> texts(page).contains(s)));
        }
        // The tech entry sits in the menus view and must open HosiTeachActivity.
        detail.findViewById(R.id.lin_prefecture_small_02).performClick();
        Activity tech = open(detail);
        assertTrue(tech instanceof HosiTeachActivity);
        assertTrue(until(() -> texts(tech).contains("水稻纹枯病识别与防治")));
    }

    /** A hospital's events (sign up, a missing field refused) and help posts (post one, see it in both lists). */
    @Test
    public void eventsAndHelp() throws Exception {
        login("13800000001");
        Activity detail = launch(HospitalDetailActivity.class, "mid", "101", "name", "西湖区植物医院");
        ViewGroup menus = detail.findViewById(R.id.lin_prefecture_big);
        // The menus arrive after loading, in two groups; the second group holds the events and
        // help entries.
        assertTrue(until(() -> menus.getChildCount() == 2));
        menus.getChildAt(1).findViewById(R.id.lin_prefecture_small_01).performClick();
        Activity events = open(detail);
        assertTrue(until(() -> texts(events).contains("测土配方进村服务")));
        // Tab 2 replaces the list: its event shows and the first tab's event is gone.
        click(events, R.id.txt_hosi_event_02);
        assertTrue(until(() -> texts(events).contains("植保无人机操作培训班")));
        assertFalse(texts(events).contains("测土配方进村服务"));
        ListView lv = events.findViewById(R.id.listview);
        lv.performItemClick(null, 0, 0);
        Activity event = open(events);
        assertTrue(until(() -> texts(event).contains("植保无人机操作培训班")));
        click(event, R.id.btn_event_add);
        Activity add = open(event);
        type(add, R.id.edit_header_event_add_phone, "13800000001");
        // With only the phone filled in, submit is refused at once with the name toast, so it is
        // checked without until.
        click(add, R.id.btn_submit);
        assertEquals(add.getString(R.string.toast_header_event_add_name), toast());
        type(add, R.id.edit_header_event_add_name, "张大田");
        click(add, R.id.btn_submit);
        assertTrue(until(add::isFinishing));
        // Row 0 of the second tab is event 1006, so the sign-up is stored under that event id with
        // uid 1 and the typed name.
        JSONObject sign = Backend.find("event_signups", "eventid", "1006");
        assertEquals("1", sign.getString("uid"));
        assertEquals("张大田", sign.getString("name"));

        menus.getChildAt(1).findViewById(R.id.lin_prefecture_small_02).performClick();
        Activity help = open(detail);
        assertTrue(until(() -> texts(help).contains("水稻叶片出现褐色病斑")));
        click(help, R.id.btn_submit);
        Activity post = open(help);
        click(post, R.id.btn_hosi_help_add_02);
        type(post, R.id.edit_hosi_help_add, "柑橘果实有黑点");
        click(post, R.id.btn_submit);
        assertTrue(until(post::isFinishing));
        // The new post must appear in tab 2 of the hospital's help list and in the user's own help
        // list, reached from settings.
        click(help, R.id.txt_hosi_event_02);
        assertTrue(until(() -> texts(help).contains("柑橘果实有黑点")));
        Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.tv_set_userhelp);
        Activity mine = open(set);
        click(mine, R.id.txt_hosi_event_02);
        assertTrue(until(() -> texts(mine).contains("柑橘果实有黑点")));
    }

    /** The list's filters and paging: area from the popup, the next page at the end, a crop starts again from page 1. */
    @Test
    public void hospitalListFiltersAndPages() throws Exception {
        // Eleven more Hangzhou tea hospitals are added. With the rows already matching, the list
        // holds 14: 10 on page one and the other 4 after the first scroll to the end.
        for (int i = 0; i < 11; i++)
            Backend.insert("hospitals", new JSONObject().put("name", "临安区分院" + i).put("logo", "").put("introduce", "")
                    .put("mptype", "").put("areacity", "浙江省").put("areaname", "杭州市").put("zuowu", "茶叶"), "mid");
        Activity list = Robolectric.buildActivity(HospitalActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.listview);
        assertTrue(until(() -> lv.getAdapter().getCount() == 10 + 1));
        scrollToEnd(lv);
        assertTrue(until(() -> lv.getAdapter().getCount() == 14 + 1));
        // Past the last page, a scroll only toasts, and the count stays at 14 rows plus the extra
        // row.
        scrollToEnd(lv);
        assertTrue(until(() -> toast() != null));
        assertEquals(14 + 1, lv.getAdapter().getCount());
        ViewGroup tabs = list.findViewById(R.id.lin_view_tab);
        tabs.getChildAt(1).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((AdapterView<?>) pop.findViewById(R.id.gv_pop_crops_hot)).performItemClick(null, 2, 2);
        assertTrue(until(() -> lv.getAdapter().getCount() == 0 + 1));
        tabs.getChildAt(0).performClick();
        View area = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView provinces = area.findViewById(R.id.list_type_parent), cities = area.findViewById(R.id.list_type_children);
        // Picking province 2 and then its city 1 reloads with the crop kept, giving the single
        // Nanjing row 玄武区植物医院.
        provinces.getAdapter().getView(2, null, provinces).performClick();
        cities.getAdapter().getView(1, null, cities).performClick();
        assertTrue(until(() -> lv.getAdapter().getCount() == 1 + 1));
        assertTrue(rows(lv).contains("玄武区植物医院"));
        // The regex keeps the two bracketed tab labels only when they stand side by side, so text
        // holding "[南京市] [番茄]" becomes 南京市番茄; with no match, replaceAll returns the whole text and
        // the check fails.
        assertEquals("南京市番茄", texts(list).replaceAll(".*\\[(南京市)\\] \\[(番茄)\\].*", "$1$2"));
    }

    /** The hospital page's gates: apply only for experts, collect needs a login and is undone, no phone, an expired session ends. */
    @Test
    public void hospitalDetailRules() throws Exception {
        // Without a login, collecting shows the login dialog instead of writing a favourite, and
        // the phone button toasts no_tell for hospital 102.
        Activity guest = launch(HospitalDetailActivity.class, "mid", "102", "name", "玄武区植物医院");
        assertTrue(until(() -> texts(guest).contains("王植保")));
        click(guest, R.id.img_collect);
        assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(guest.getString(R.string.dialog_check_login)));
        click(guest, R.id.btn_hosi_detail_phone);
        assertEquals(guest.getString(R.string.no_tell), toast());

        login("13800000001");
        Activity detail = launch(HospitalDetailActivity.class, "mid", "102", "name", "玄武区植物医院");
        assertTrue(until(() -> texts(detail).contains("王植保")));
        // User 1 may not apply here, so the apply button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.btnfra_ho_mes).getVisibility());
        click(detail, R.id.img_collect);
        assertTrue(until(() -> "收藏成功".equals(toast())));
        assertNotNull(Backend.find("favorites", "uid", "1"));
        // A second collect tap removes the favourite again.
        click(detail, R.id.img_collect);
        assertTrue(until(() -> "已取消收藏".equals(toast())));
        assertNull(Backend.find("favorites", "uid", "1"));
        // Writing an expired token into the stored user row makes the next collect end the
        // session, clearing memberId and leaving no favourite.
        Backend.find("users", "uid", "1").put("token", "expired");
        click(detail, R.id.img_collect);
        assertTrue(until(() -> new SPreferences(detail).getStringValues("memberId").isEmpty()));
        assertNull(Backend.find("favorites", "uid", "1"));
    }

    /** A part opened from a hospital's page doesn't take that page over: back on it, collect keeps to the hospital. */
    @Test
    public void collectAfterOpeningAPart() throws Exception {
        login("13800000001");
        Activity detail = launch(HospitalDetailActivity.class, "mid", "103", "name", "杭州市植物医院");
        ListView parts = detail.findViewById(R.id.list_hosi_detail_part);
        assertTrue(until(() -> parts.getAdapter() != null && parts.getAdapter().getCount() == 2));
        // Part 0 of hospital 103 opens 西湖区植物医院's page; collecting back on the first page must
        // still store id 103, not the part's id.
        parts.performItemClick(null, 0, 0);
        Activity part = open(detail);
        assertTrue(until(() -> texts(part).contains("西湖区植物医院")));
        click(detail, R.id.img_collect);
        assertTrue(until(() -> Backend.find("favorites", "uid", "1") != null));
        assertEquals("103", Backend.find("favorites", "uid", "1").getString("id"));
    }

    /** Refusals in sign-up and help: a bad phone, signing up twice, an ended event, an empty post; my post edited and deleted. */
    @Test
    public void signUpAndHelpRules() throws Exception {
        login("13800000001");
        Activity add = launch(HosiEventAddActivity.class, "id", "1005");
        type(add, R.id.edit_header_event_add_name, "张大田");
        // A seven-digit phone is refused at once with the phone toast.
        type(add, R.id.edit_header_event_add_phone, "1380000");
        click(add, R.id.btn_submit);
        assertEquals(add.getString(R.string.toast_header_event_add_phone02), toast());
        type(add, R.id.edit_header_event_add_phone, "13800000001");
        click(add, R.id.btn_submit);
        assertTrue(until(add::isFinishing));
        // Each pair is an event id and its expected refusal: 1005 has just been joined and 1007
        // has ended. Neither screen may finish, so event_signups keeps the single row.
        String[][] refused = {{"1005", "您已报名该活动"}, {"1007", "活动已结束"}};
        for (String[] r : refused) {
            Activity again = launch(HosiEventAddActivity.class, "id", r[0]);
            type(again, R.id.edit_header_event_add_name, "张大田");
            type(again, R.id.edit_header_event_add_phone, "13800000001");
            click(again, R.id.btn_submit);
            assertTrue(until(() -> r[1].equals(toast())));
            assertFalse(again.isFinishing());
        }
        assertEquals(1, Backend.rows("event_signups").size());

        Activity post = launch(HosiHelpAddActivity.class, "mId", "101");
        // An empty help post is refused with a toast, and the backend keeps its 3 helps.
        click(post, R.id.btn_submit);
        assertEquals(post.getString(R.string.toast_header_help_add), toast());
        assertEquals(3, Backend.rows("helps").size());
        Activity mine = Robolectric.buildActivity(PersonUserHelpActivity.class).setup().get();
        ListView lv = mine.findViewById(R.id.listview);
        assertTrue(until(() -> rows(lv).contains("大棚番茄叶片卷曲发黄")));
        // Row 0 of the user's help list is help 3; its edit screen opens prefilled, and saving
        // rewrites that row's content.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_edit).performClick();
        Activity edit = open(mine);
        assertEquals("大棚番茄叶片卷曲发黄，是病毒病吗？", ((TextView) edit.findViewById(R.id.edit_hosi_help_add)).getText().toString());
        type(edit, R.id.edit_hosi_help_add, "叶片病斑已扩散");
        click(edit, R.id.btn_submit);
        assertTrue(until(edit::isFinishing));
        assertEquals("叶片病斑已扩散", Backend.find("helps", "id", "3").getString("content"));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_delate).performClick();
        // Delete asks for confirmation in a dialog, and its submit button removes help 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> Backend.find("helps", "id", "3") == null));
    }

    // ---------- helpers (ExpertJobsTest uses them too) ----------

    static JSONObject login(String mobile) throws Exception {
        // Signs in by mobile and copies uid, token, identity and realname into preferences.
        // Calling it again switches the user while open screens stay, and the sign-in reply is
        // returned.
        JSONObject u = Accounts.signIn(mobile);
        SPreferences sp = new SPreferences(RuntimeEnvironment.getApplication());
        sp.updateSp("memberId", u.getString("uid"));
        sp.updateSp("token", u.getString("token"));
        sp.updateSp("identity", u.getString("identity"));
        sp.updateSp("realname", u.getString("realname"));
        return u;
    }

    static Activity launch(Class<?> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        // extras alternate key and value, so "mid", "101", "name", "西湖区植物医院" gives two extras; an
        // odd count throws at extras[k + 1].
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Start.launch(i);
    }

    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /**
     * TestProcess.ready runs before every click.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    /**
     * Reads the whole decor view, so checks match against everything in the window.
     */
    static String texts(Activity a) { return Start.texts(a.getWindow().getDecorView()); }

    /** the texts of every row the list's adapter holds (header and footer included) */
    static String rows(ListView lv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(Start.texts(lv.getAdapter().getView(i, null, lv)));
        return b.toString();
    }

    /** scrolls the list to its end and lets it settle, as a user's fling does */
    static void scrollToEnd(ListView lv) {
        // Calls the list's own scroll listener with first visible 0 and both visible and total
        // count n (e.g. 11 for 11 adapter rows), then reports the scroll as idle.
        AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
        int n = lv.getAdapter().getCount();
        l.onScroll(lv, 0, n, n);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** the next screen the activity starts, launched as the device would */
    static Activity open(Activity a) throws Exception {
        Intent[] i = new Intent[1];
        // Takes the next started activity of any class, so an earlier unconsumed start would be
        // returned instead.
        assertTrue(until(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null));
        return Start.launch(i[0]);
    }

    /**
     * Hands the condition to TestProcess.until and returns its answer for assertTrue.
     */
    static boolean until(Callable<Boolean> c) throws Exception { return TestProcess.until(c); }
}
