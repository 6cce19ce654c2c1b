/*
 * Robolectric tests drive the question-and-answer screens against the Backend server. Each test
 * signs a user in by writing credentials into SPreferences, builds or launches activities, taps
 * views, popups and dialogs, then polls with until while the asynchronous loads finish, and checks
 * list contents, toasts and Backend rows. setUp starts Backend and resets the process before each
 * test, and tearDown settles pending work before Backend stops. The helpers at the end read rows
 * through list adapters, fire a list's scroll listener by reflection, post forms straight to
 * Backend over HTTP and serve temporary photo files through the Gallery provider.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.AskActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.AnswerDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeMyAnswerActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeTypeActivity;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.Backend;

/** Questions and answers, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {
    /**
     * Preferences of the Robolectric application; login writes memberId, token and identity here,
     * which is how the screens learn who is signed in. It is rebuilt in every setUp.
     */
    SPreferences sp;

    @Before
    public void setUp() throws Exception {
        // Backend runs before any activity is built, because activities built with setup() start
        // loading at once.
        Backend.start();
        TestProcess.freshProcess();
        sp = new SPreferences(RuntimeEnvironment.getApplication());
        // Written before any activity is created, so every screen sees it from its first start.
        sp.updateSp("agree", "ok");
    }

    @After
    public void tearDown() throws Exception {
        // settle runs while Backend is still up, so whatever it waits for can still reach the
        // server.
        TestProcess.settle();
        Backend.stop();
    }


    /** The list, filtered by area and order (newest, most viewed, unanswered); a crop of the crop
     *  menu opens its own list. */
    @Test
    public void browseQuestions() throws Exception {
        login("13800000001", "0");
        Activity k = Robolectric.buildActivity(KnowledgeActivity.class).setup().get();
        ListView lv = k.findViewById(R.id.listview);
        // The first page holds 10 questions; until keeps polling because the list fills
        // asynchronously.
        assertTrue(until(() -> units(lv).size() == 10));
        ViewGroup tabs = k.findViewById(R.id.lin_view_tab);
        // Tab 0 opens the area popup; parent row 2 and then child row 1 narrow the list to two
        // questions, all with the area 江苏省南京市, and the tab label shows the chosen city.
        tabs.getChildAt(0).performClick();
        pop(R.id.list_type_parent, 2);
        pop(R.id.list_type_children, 1);
        assertTrue(until(() -> units(lv).size() == 2));
        for (KnowledgeUnit u : units(lv)) assertEquals("江苏省南京市", u.getArea());
        assertEquals("南京市", ((TextView) tabs.getChildAt(0).findViewById(R.id.txt_tab)).getText().toString());
        assertEquals("5", units(lv).get(0).getTid());
        // Tab 2 opens the order menu. The area filter stays active, so row 1 still lists two
        // questions (now tid 4 first) and row 2 leaves one.
        tabs.getChildAt(2).performClick();
        pop(R.id.listview, 1);
        assertTrue(until(() -> units(lv).size() == 2 && "4".equals(units(lv).get(0).getTid())));
        tabs.getChildAt(2).performClick();
        pop(R.id.listview, 2);
        assertTrue(until(() -> units(lv).size() == 1));
        assertEquals("5", units(lv).get(0).getTid());

        // Tab 1 opens the crop popup; performItemClick passes a null view, so the grid's listener
        // can only rely on position 2 and id 2.
        tabs.getChildAt(1).performClick();
        ((AdapterView<?>) popup().findViewById(R.id.gv_pop_crops_hot)).performItemClick(null, 2, 2);
        // The tap started an activity without building it; next(k) takes the Intent and
        // Start.launch brings the screen up.
        Activity t = Start.launch(next(k));
        assertTrue(t instanceof KnowledgeTypeActivity);
        ListView tl = t.findViewById(R.id.listview);
        assertTrue(until(() -> units(tl).size() == 3));
        for (KnowledgeUnit u : units(tl)) assertEquals("番茄", u.getName());
        assertEquals(View.VISIBLE, t.findViewById(R.id.lin_exp_show).getVisibility());
    }


    /** The asker likes (once) and accepts an answer and collects the question; a new load shows it;
     *  the answer's own page takes a follow-up question. */
    @Test
    public void questionAndAnswerDetail() throws Exception {
        login("13800000001", "0");
        Activity d = detail("3");
        ListView answers = d.findViewById(R.id.list_question);
        // row builds a fresh view from the adapter on each call, so every check after a change
        // calls row again instead of reusing an earlier View.
        View row = row(answers, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_lise_acc).getVisibility());
        row.findViewById(R.id.lin_zan).performClick();
        assertTrue(until(() -> "1".equals(text(row(answers, 0), R.id.tv_zan))));
        // A second like is refused: a toast appears and the count stays at 1.
        row(answers, 0).findViewById(R.id.lin_zan).performClick();
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("1", text(row(answers, 0), R.id.tv_zan));
        row(answers, 0).findViewById(R.id.btn_lise_acc).performClick();
        assertTrue(until(() -> row(answers, 0).findViewById(R.id.iv_assess).getVisibility() == View.VISIBLE));
        click(d, R.id.img_collect);
        // Collecting stores a favorites row for uid 1 whose id is the question's tid, 3.
        assertTrue(until(() -> Backend.where("favorites", "uid", "1").size() == 1));
        assertEquals("3", Backend.where("favorites", "uid", "1").get(0).getString("id"));

        // A fresh load shows that accept, like and collect came back from Backend: the badge is
        // shown, the accept button is gone, the count is 1 and the collect icon is drawn from
        // header_star_coll.
        d = detail("3");
        View again = row(d.findViewById(R.id.list_question), 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_assess).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btn_lise_acc).getVisibility());
        assertEquals("1", text(again, R.id.tv_zan));
        assertEquals(R.mipmap.header_star_coll, shadowOf(((ImageView) d.findViewById(R.id.img_collect)).getDrawable()).getCreatedFromResId());

        again.findViewById(R.id.rela_list_knowledge).performClick();
        Activity a = Start.launch(next(d));
        assertTrue(a instanceof AnswerDetailActivity);
        assertTrue(until(() -> "够苗后及时晒田，控制氮肥用量。".equals(text(a, R.id.tv_content_ans))));
        // A follow-up typed on the answer page and sent with btn_question appears as the single
        // KnowledgeAnswersUnit in list_ans.
        type(a, R.id.edt_ans_question, "晒田要晒到什么程度？");
        click(a, R.id.btn_question);
        ListView follow = a.findViewById(R.id.list_ans);
        assertTrue(until(() -> follow.getAdapter() != null && follow.getAdapter().getCount() == 1));
        assertEquals("晒田要晒到什么程度？", ((KnowledgeAnswersUnit) follow.getAdapter().getItem(0)).getContent());
    }

    /** An empty question is refused; a question with a crop of mine, an expert I follow and two
     *  photos from the picker is posted and listed first, its photos served by the stand-in; a question
     *  asked from a plant hospital's page is listed in that hospital's questions. */
    @Test
    public void askWithPhotos() throws Exception {
        JSONObject me = login("13800000001", "0");
        // Following expert 2 through a direct post means the expert chooser later lists two
        // experts.
        post("Favorite/user_opr_favorite", "userId", "1", "token", me.getString("token"), "Id", "2", "module", "expert", "action", "add");
        // Gallery.files is static and outlives each test, so it is cleared first; the two temp
        // files contain "photo a" and "photo b", and the second one's bytes are checked again
        // after posting.
        Gallery.files.clear();
        for (String n : new String[]{"a", "b"}) {
            File f = File.createTempFile("leaf_" + n, ".png");
            Files.write(f.toPath(), ("photo " + n).getBytes("UTF-8"));
            Gallery.files.add(f);
        }
        // Gallery is registered under the "media" authority, so MediaStore image queries reach it;
        // the storage permissions are granted so the screens may query it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        // An empty question is refused with toast_ask_context before anything is sent.
        click(ask, R.id.btn_submit);
        assertEquals(ask.getString(R.string.toast_ask_context), ShadowToast.getTextOfLatestToast());

        // The crop button appears once the user's crops have loaded; parent row 1 of the crop
        // dialog sets it to 茶叶.
        assertTrue(until(() -> ask.findViewById(R.id.btn_ask_select).getVisibility() == View.VISIBLE));
        click(ask, R.id.btn_ask_select);
        Dialog crops = ShadowDialog.getLatestDialog();
        row((ListView) crops.findViewById(R.id.list_type_parent), 1).performClick();
        crops.findViewById(R.id.btn_submit).performClick();
        assertEquals("茶叶", text(ask, R.id.btn_ask_select));

        click(ask, R.id.lin_choose_exp);
        // The expert chooser is started for a result. The test launches it itself, so it must also
        // hand the result code and intent back with receiveResult.
        ShadowActivity.IntentForResult req = shadowOf(ask).getNextStartedActivityForResult();
        Activity pri = Start.launch(req.intent);
        ListView experts = pri.findViewById(R.id.list_pri_exp);
        assertTrue(until(() -> experts.getAdapter().getCount() == 2));
        row(experts, 0).findViewById(R.id.rela_list_ho_team).performClick();
        click(pri, R.id.but_pri_exp_comfrm);
        shadowOf(ask).receiveResult(req.intent, shadowOf(pri).getResultCode(), shadowOf(pri).getResultIntent());
        assertEquals("@李农技", text(ask, R.id.text_ask_exp));

        ViewGroup images = ask.findViewById(R.id.ll_ask_addimage);
        // Child 0 opens the picker; after two picks and done, the image row holds three children.
        images.getChildAt(0).performClick();
        req = shadowOf(ask).getNextStartedActivityForResult();
        Activity picker = Start.launch(req.intent);
        GridView grid = picker.findViewById(R.id.gv_picker);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        click(picker, R.id.btn_picker_done);
        shadowOf(ask).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(3, images.getChildCount());

        type(ask, R.id.edt_ask_context, "茶树新梢叶片发红卷曲，是什么问题？");
        // This option leads to crop_pattern "2" on the stored question.
        click(ask, R.id.btn_ask_model_02);
        click(ask, R.id.btn_submit);
        // Submitting opens a confirm dialog; its btn_submit sends the question, and the screen
        // finishes on success.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(until(ask::isFinishing));

        Activity k = Robolectric.buildActivity(KnowledgeActivity.class).setup().get();
        ListView lv = k.findViewById(R.id.listview);
        // The new question comes first in a freshly built list, with crop 茶叶 and two thumbnails;
        // its second full-size URL serves the bytes of the second file picked.
        assertTrue(until(() -> units(lv).size() == 10));
        KnowledgeUnit u = units(lv).get(0);
        assertEquals("茶树新梢叶片发红卷曲，是什么问题？", u.getTitle());
        assertEquals("茶叶", u.getName());
        assertEquals(2, u.getUrls_tiny().size());
        assertEquals("photo b", new String(read(new URL(u.getUrls().get(1)).openStream()), "UTF-8"));
        JSONObject q = Backend.find("questions", "tid", u.getTid());
        assertEquals("2", q.getString("expertId"));
        assertEquals("2", q.getString("crop_pattern"));

        // Waiting for the expert's name shows the hospital page has loaded; its ask button opens
        // the ask screen with "@西湖区植物医院" already set, and the stored question carries mid 101.
        Activity h = HospitalJobsTest.launch(HospitalDetailActivity.class, "mid", "101", "name", "西湖区植物医院");
        assertTrue(until(() -> HospitalJobsTest.texts(h).contains("李农技")));
        click(h, R.id.btn_hosi_detail_ask);
        Activity toHospital = Start.launch(next(h));
        assertEquals("@西湖区植物医院", text(toHospital, R.id.text_ask_exp));
        type(toHospital, R.id.edt_ask_context, "茶饼病在雨季怎么预防比较好？");
        click(toHospital, R.id.btn_submit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(until(toHospital::isFinishing));
        assertEquals("101", Backend.find("questions", "title", "茶饼病在雨季怎么预防比较好？").getString("mid"));
        click(h, R.id.txt_hosi_detail_answer_more);
        Activity asked = HospitalJobsTest.open(h);
        ListView asks = asked.findViewById(R.id.listview);
        assertTrue(until(() -> HospitalJobsTest.rows(asks).contains("茶饼病在雨季怎么预防比较好？")));
    }

    /** An expert answers through the answer screen (accepting is the asker's alone), then adds to
     *  his answer from its page; a member comments from the detail; all show in the question's detail;
     *  on the answer's page only the asker and the answerer may add to it. */
    @Test
    public void answerAndComment() throws Exception {
        login("13800000002", "1");
        Activity d = detail("4");
        // The answer button starts KnowledgeMyAnswerActivity for a result; an empty answer is
        // refused with a toast before anything is sent.
        click(d, R.id.img_answer_photo);
        ShadowActivity.IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
        Activity m = Start.launch(req.intent);
        assertTrue(m instanceof KnowledgeMyAnswerActivity);
        click(m, R.id.btn_question);
        assertEquals(m.getString(R.string.toast_knowledge_content_null), ShadowToast.getTextOfLatestToast());
        type(m, R.id.edt_comment_question, "两种病可以用同一种药兼治吗？先看叶背霉层。");
        click(m, R.id.btn_question);
        assertTrue(until(m::isFinishing));
        // The result is passed back by hand, which makes the detail reload its answers: the new
        // one is row 1, and row 0 shows no accept button for this user.
        shadowOf(d).receiveResult(req.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        ListView answers = d.findViewById(R.id.list_question);
        assertTrue(until(() -> answers.getAdapter().getCount() == 2));
        assertEquals("两种病可以用同一种药兼治吗？先看叶背霉层。", text(row(answers, 1), R.id.tv_content));
        assertEquals(View.GONE, row(answers, 0).findViewById(R.id.btn_lise_acc).getVisibility());

        // On his own answer's page the answerer sees lin_kno_bootem; the add button there opens a
        // further screen whose text is shown under the answer after the detail reloads.
        row(answers, 1).findViewById(R.id.rela_list_knowledge).performClick();
        Activity a = Start.launch(next(d));
        assertTrue(until(() -> a.findViewById(R.id.lin_kno_bootem).getVisibility() == View.VISIBLE));
        click(a, R.id.img_answer_photo);
        Activity c = Start.launch(next(a));
        type(c, R.id.edt_comment_question, "补充：发病初期可选烯酰吗啉。");
        click(c, R.id.btn_question);
        assertTrue(until(c::isFinishing));
        d = detail("4");
        View row = row(d.findViewById(R.id.list_question), 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lin_list_answer).getVisibility());
        assertEquals("补充：发病初期可选烯酰吗啉。", text(row, R.id.text_list_answer));

        // Changing user only rewrites SPreferences, so the detail is opened again to be read as
        // user 1, who sees no answer button.
        login("13800000001", "0");
        Activity u = detail("4");
        assertEquals(View.GONE, u.findViewById(R.id.img_answer_photo).getVisibility());
        type(u, R.id.edit_answer, "我家黄瓜也是这样");
        click(u, R.id.btn_answer);
        ListView comments = u.findViewById(R.id.list_comment);
        // One comment existed before, so the new one is item 1 of two.
        assertTrue(until(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
        assertEquals("我家黄瓜也是这样", ((KnowledgeAnswersUnit) comments.getAdapter().getItem(1)).getContent());
        row(u.findViewById(R.id.list_question), 1).findViewById(R.id.rela_list_knowledge).performClick();
        Activity other = Start.launch(next(u));
        assertTrue(until(() -> "两种病可以用同一种药兼治吗？先看叶背霉层。".equals(text(other, R.id.tv_content_ans))));
        // User 1 is not this answer's author, and lin_kno_bootem stays hidden for him.
        assertEquals(View.GONE, other.findViewById(R.id.lin_kno_bootem).getVisibility());
    }

    // ---------- rules ----------

    /** The list screen's order menu: "my questions" asks a guest to log in and changes nothing; for a
     *  member it lists only his questions, and a new area drops that filter. */
    @Test
    public void myQuestionsOrder() throws Exception {
        // No login has happened yet, so the list is browsed as a guest.
        Activity k = Robolectric.buildActivity(KnowledgeActivity.class).setup().get();
        ListView lv = k.findViewById(R.id.listview);
        assertTrue(until(() -> units(lv).size() == 10));
        ViewGroup tabs = k.findViewById(R.id.lin_view_tab);
        tabs.getChildAt(2).performClick();
        // Order row 3 is the "my questions" entry; a guest gets the login dialog and the tab keeps
        // its default label.
        pop(R.id.listview, 3);
        assertEquals(k.getString(R.string.dialog_check_login), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dlg_message));
        assertEquals(k.getString(R.string.label_tab_right), text(tabs.getChildAt(2), R.id.txt_tab));

        login("13800000003", "1");
        // No tab is tapped again: pop reuses the last popup shown, which is still the order menu.
        pop(R.id.listview, 3);
        assertTrue(until(() -> units(lv).size() == 2));
        for (KnowledgeUnit u : units(lv)) assertEquals("3", u.getAuthorid());
        // Choosing a new area (parent row 1, child row 0) drops the "my questions" filter, so
        // eight questions show instead of two.
        tabs.getChildAt(0).performClick();
        pop(R.id.list_type_parent, 1);
        pop(R.id.list_type_children, 0);
        assertTrue(until(() -> units(lv).size() == 8));
    }

    /** Load-more: scrolling to the end of the list adds the next page; after the last one the footer
     *  says all is loaded and further scrolling asks nothing. */
    @Test
    public void listPages() throws Exception {
        String me = login("13800000003", "1").getString("token");
        // An 11th question is added through Backend, so the first page holds 10 and the second
        // exactly one, tid 1001.
        post("Ask/add_wen_question", "userId", "3", "token", me, "content", "小麦叶锈病怎么防治？", "fId", "2");
        Activity k = Robolectric.buildActivity(KnowledgeActivity.class).setup().get();
        ListView lv = k.findViewById(R.id.listview);
        assertTrue(until(() -> units(lv).size() == 10));
        scrollToEnd(lv);
        assertTrue(until(() -> units(lv).size() == 11));
        assertEquals("1001", units(lv).get(10).getTid());
        // The next page is empty, so a toast appears, the footer's tv_load_all is shown and the
        // count stays at 11.
        scrollToEnd(lv);
        assertTrue(until(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, lv.findViewById(R.id.tv_load_all).getVisibility());
        assertEquals(11, units(lv).size());
        // The toast is cleared and pending work run with ready; a third scroll that sent a request
        // would leave a toast here.
        ShadowToast.reset();
        scrollToEnd(lv);
        TestProcess.ready();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Asking: a question under ten characters is refused; a member without crops is told to add one;
     *  a question sent after the session expired ends the session and is not stored. */
    @Test
    public void askRules() throws Exception {
        login("13800000002", "1");
        Activity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        // User 2 has no crops, so the ask screen asks for one and keeps the crop button hidden.
        assertTrue(until(() -> "请先添加作物".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, ask.findViewById(R.id.btn_ask_select).getVisibility());
        // Four characters are under the ten-character minimum; the questions table keeps its 10
        // rows.
        type(ask, R.id.edt_ask_context, "叶子黄了");
        click(ask, R.id.btn_submit);
        assertEquals(ask.getString(R.string.toast_ask_context_length), ShadowToast.getTextOfLatestToast());
        assertEquals(10, Backend.rows("questions").size());

        login("13800000001", "0");
        Activity late = Robolectric.buildActivity(AskActivity.class).setup().get();
        assertTrue(until(() -> late.findViewById(R.id.btn_ask_select).getVisibility() == View.VISIBLE));
        click(late, R.id.btn_ask_select);
        Dialog crops = ShadowDialog.getLatestDialog();
        row((ListView) crops.findViewById(R.id.list_type_parent), 1).performClick();
        crops.findViewById(R.id.btn_submit).performClick();
        type(late, R.id.edt_ask_context, "茶树新叶发黄卷曲是什么原因？");
        // Changing the token in Backend's user row makes the app's stored token stale; the send
        // must clear memberId and store nothing.
        Backend.find("users", "uid", "1").put("token", "expired");
        click(late, R.id.btn_submit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> new SPreferences(late).getStringValues("memberId").isEmpty()));
        assertEquals(10, Backend.rows("questions").size());
    }

    // ---------- helpers ----------

    /** the device's picture store, as the picker and AskActivity query it: _id and _data of each file */
    public static class Gallery extends ContentProvider {
        /**
         * Files served by query; a file's _id is its 1-based position in this list.
         */
        static final List<File> files = new ArrayList<File>();

        public boolean onCreate() { return true; }

        /**
         * Every requested column gets the id for "_id" and the file path otherwise.
         * EXTERNAL_CONTENT_URI returns every file; any other URI returns only the file whose id
         * equals its last path segment, so ".../2" yields the second file. Selection, arguments
         * and sort are ignored, and an empty list gives an empty cursor.
         */
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(cols);
            for (int i = 0; i < files.size(); i++) {
                String id = "" + (i + 1);
                if (!uri.equals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && !id.equals(uri.getLastPathSegment())) continue;
                Object[] row = new Object[cols.length];
                for (int j = 0; j < cols.length; j++) row[j] = "_id".equals(cols[j]) ? id : files.get(i).getPath();
                c.addRow(row);
            }
            return c;
        }

        /**
         * Writes are not supported: insert returns null and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** the question's detail, opened as the list opens it, once loaded */
    Activity detail(String tid) throws Exception {
        // The tid goes in the "id" extra; the body layout becomes visible only after the detail
        // has loaded.
        Activity d = Start.launch(new Intent(RuntimeEnvironment.getApplication(), KnowledgeDetailActivity.class).putExtra("id", tid));
        assertTrue(until(() -> d.findViewById(R.id.ll_bodyer).getVisibility() == View.VISIBLE));
        return d;
    }

    /** row pos of a list as the list draws it now */
    static View row(ListView lv, int pos) { return lv.getAdapter().getView(pos, null, lv); }

    /**
     * Text of a TextView found under v.
     */
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Searches the whole window, so views outside the content layout are found too.
     */
    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /** a signed-in user of the stand-in, stored as the app stores a log-in */
    JSONObject login(String mobile, String identity) throws Exception {
        // Accounts.signIn supplies uid and token; identity comes from the caller, not from
        // Backend. Calling login again simply overwrites the stored values.
        JSONObject u = Accounts.signIn(mobile);
        sp.updateSp("memberId", u.getString("uid"));
        sp.updateSp("token", u.getString("token"));
        sp.updateSp("identity", identity);
        return u;
    }

    /**
     * Keeps only KnowledgeUnit items, so any other adapter item is left out of the sizes compared
     * above.
     */
    static List<KnowledgeUnit> units(ListView lv) {
        List<KnowledgeUnit> l = new ArrayList<KnowledgeUnit>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof KnowledgeUnit) l.add((KnowledgeUnit) lv.getAdapter().getItem(i));
        return l;
    }

    /** what a user's scroll to the list's end tells the list's listener */
    static void scrollToEnd(AbsListView lv) throws Exception {
        // AbsListView keeps its listener in the private mOnScrollListener field, which is read by
        // reflection.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(lv);
        // onScroll with first 0 and visible equal to total marks the last row as shown (10 rows
        // give onScroll(lv, 0, 10, 10)); the idle state change then follows, as after a real
        // fling.
        int n = lv.getAdapter().getCount();
        l.onScroll(lv, 0, n, n);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Content of the most recent popup window; it stays the latest until another popup is shown.
     */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** taps row pos of a list in the popup shown last */
    static void pop(int listId, int pos) {
        ListView lv = popup().findViewById(listId);
        // Clicks the row view itself rather than calling performItemClick, so click listeners set
        // on the row take the tap.
        lv.getAdapter().getView(pos, null, lv).performClick();
    }

    /**
     * Takes the next Intent started by the activity and removes it from the queue, so each call
     * returns a different one.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /**
     * ready runs first so earlier work has finished before the tap.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    static boolean until(Callable<Boolean> c) throws Exception { return TestProcess.until(c); }

    /** a form post to the stand-in, as comFunction.getDataFromServer sends it */
    static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        // Keys go in as given and values are URL-encoded, joined by "&": ("a","1","b","x y") gives
        // "a=1&b=x+y". An odd count of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST; the reply is read as UTF-8 and parsed
        // as one JSON object.
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        return new JSONObject(new String(read(c.getInputStream()), "UTF-8"));
    }

    static byte[] read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4096-byte chunks until read returns -1 at end of stream, then closes the stream.
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        in.close();
        return o.toByteArray();
    }
}
