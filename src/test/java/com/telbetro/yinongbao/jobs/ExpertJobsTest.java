/*
 * Exercises an expert's page, the posts shown on it and the older expert lists. It reuses login,
 * launch, click, open, rows, texts, type, scrollToEnd, toast and until from HospitalJobsTest
 * through the static import. Each test signs in by phone number, launches screens with string
 * extras, acts on their views, then checks screen text, Backend rows, or both. Screens started for
 * a result are launched from the recorded intent and get their result back by hand through
 * receiveResult. The Media provider answers picture-store queries, so a picked photo resolves to a
 * temporary file.
 */
package com.telbetro.yinongbao.jobs;

import static com.telbetro.yinongbao.jobs.HospitalJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.expert.*;
import com.telbetro.yinongbao.activity.expert.page.*;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.picker.Picker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

/** An expert's page and posts, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExpertJobsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        new SPreferences(RuntimeEnvironment.getApplication()).updateSp("agree", "ok");
    }

    @After
    public void tearDown() throws Exception {
        TestProcess.settle();
        Backend.stop();
    }

    /** An expert's page: like, follow (then among the fans), its tabs and details; the older expert lists. */
    @Test
    public void expertPage() throws Exception {
        // User 13800000001 acts on expert 2's page; the like row written is keyed by that user's
        // uid 1 and the expert's id 2.
        login("13800000001");
        Activity page = launch(ExperDetailActivity.class, "id", "2");
        ListView lv = page.findViewById(R.id.list_learn_detail_comment);
        assertTrue(until(() -> rows(lv).contains("秧苗发黄，根部发黑是什么原因？")));
        click(page, R.id.lin_expert_zan);
        assertTrue(until(() -> "1".equals(text(page, R.id.tv_expert_zan))));
        assertEquals("2", Backend.find("expert_zans", "uid", "1").getString("id"));
        click(page, R.id.lin_expert_focus);
        assertTrue(until(() -> page.getString(R.string.focused).equals(text(page, R.id.txt_expert_focus))));
        click(page, R.id.lin_expert_fans);
        // open returns the page's next started activity of any class, so the fans screen has to be
        // the first start the page made.
        Activity fans = open(page);
        assertTrue(until(() -> texts(fans).contains("张大田")));
        click(page, R.id.text_expert_tab_02);
        assertTrue(until(() -> rows(lv).contains("今天到余杭指导早稻机插秧")));
        click(page, R.id.text_expert_tab_03);
        assertTrue(until(() -> rows(lv).contains("稻瘟病预防的三个关键期")));
        click(page, R.id.tv_expert_detail);
        assertTrue(texts(open(page)).contains("浙江省农业科学院"));
        // shows[i] is the text that the list older[i] must reach, each list opened for expert 2.
        String[] shows = {"茶叶嫩芽被虫咬出小孔怎么办？", "稻瘟病预防的三个关键期", "杭城农资连锁"};
        Class<?>[] older = {ExperListKnowledgeActivity.class, ExperListMessageActivity.class, ExperCompanyActivity.class};
        for (int i = 0; i < older.length; i++) {
            Activity a = launch(older[i], "id", "2");
            String s = shows[i];
            assertTrue(s, until(() -> texts(a).contains(s)));
        }
        // This screen takes its text from extras; with an empty introduce it must still show the
        // skill.
        assertTrue(texts(launch(ExperIntroduceActivity.class, "skill", "水稻", "introduce", "")).contains("水稻"));
    }

    /** An expert publishes a post with a type and a photo; another user opens it, comments, likes and follows. */
    @Test
    public void expertPosts() throws Exception {
        // The post is made as user 13800000002, and the backend check later expects the post's fid
        // to be 2.
        login("13800000002");
        Activity page = launch(ExperDetailActivity.class, "id", "2");
        ListView lv = page.findViewById(R.id.list_learn_detail_comment);
        assertTrue(until(() -> rows(lv).contains("秧苗发黄")));
        click(page, R.id.lin_expert_fengcai);
        // The page starts the release screen for a result; keeping the recorded intent lets the
        // release result be handed back to the page after publishing.
        ShadowActivity.IntentForResult toRelease = shadowOf(page).getNextStartedActivityForResult();
        Activity release = Start.launch(toRelease.intent);
        click(release, R.id.lin_ask_type);
        ShadowActivity.IntentForResult toType = shadowOf(release).getNextStartedActivityForResult();
        Activity types = Start.launch(toType.intent);
        assertTrue(until(() -> texts(types).contains("小麦")));
        assertFalse(texts(types).contains("番茄"));
        click(types, R.id.text_ask_type_02);
        click(types, R.id.tv_header_right);
        // The type screen's result code and intent go back to the release screen by hand, and the
        // chosen 小麦 must then show in its type field.
        shadowOf(release).receiveResult(toType.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("小麦", text(release, R.id.text_ask_type));

        // A four-byte temp file is the photo; the stored upload is later compared with these same
        // bytes.
        File photo = File.createTempFile("leaf", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Media.path = photo.getPath();
        // Registering Media under the media authority sends MediaStore content uri queries to it.
        // Its query returns path for any uri, so the picked id 7 does not affect which file is
        // read.
        Robolectric.setupContentProvider(Media.class, "media");
        // Storage permissions are granted before the grid is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = release.findViewById(R.id.gridview);
        // Tapping grid position 0 starts the picker for a result; its reply is one content uri
        // list under Picker.EXTRA_RESULT.
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toPicker = shadowOf(release).getNextStartedActivityForResult();
        ArrayList<Uri> picked = new ArrayList<Uri>();
        picked.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"));
        shadowOf(release).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Picker.EXTRA_RESULT, picked));
        type(release, R.id.edt_ask_context, "小麦拔节期追肥要点");
        click(release, R.id.tv_header_right);
        // Publishing finishes the release screen once the post is sent.
        assertTrue(until(release::isFinishing));
        JSONObject post = Backend.find("shows", "content", "小麦拔节期追肥要点");
        assertEquals("2", post.getString("fid"));
        String pic = post.getJSONArray("pic_urls").getString(0);
        // Backend.files is keyed by the last path segment of the picture url, so the text after
        // the final slash picks out the stored upload.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Backend.files.get(pic.substring(pic.lastIndexOf('/') + 1)));
        // The page gets the release screen's result code with no data, after which its second tab
        // label must end in a count of 3.
        shadowOf(page).receiveResult(toRelease.intent, shadowOf(release).getResultCode(), null);
        assertTrue(text(page, R.id.text_expert_tab_02).endsWith(" 3"));
        click(page, R.id.text_expert_tab_02);
        assertTrue(until(() -> rows(lv).contains("小麦拔节期追肥要点")));

        // Switching login changes only the stored credentials; the same page and list stay in use,
        // and the comment, like and follow below are expected under uid 1.
        login("13800000001");
        // A fresh view is built for adapter row 1, and its lin_adapter_ask view is clicked to open
        // the post.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.lin_adapter_ask).performClick();
        Activity detail = open(page);
        assertTrue(until(() -> texts(detail).contains("小麦拔节期追肥要点")));
        click(detail, R.id.edit_input_01);
        type(detail, R.id.edit_input_02, "学习了");
        click(detail, R.id.text_edit_send);
        ListView comments = detail.findViewById(R.id.list_learn_detail_comment);
        assertTrue(until(() -> rows(comments).contains("学习了")));
        assertEquals("1", Backend.find("show_comments", "content", "学习了").getString("authorid"));
        click(detail, R.id.lin_zan);
        assertTrue(until(() -> "1".equals(text(detail, R.id.txt_zan))));
        // post was fetched before the like yet now shows it, so Backend.find hands back the stored
        // row itself; the expired-token steps rely on the same by writing into found rows.
        assertEquals("[\"1\"]", post.getJSONArray("zans").toString());
        click(detail, R.id.text_focused);
        // The follow made on the post lands in favorites with id 2, the expert whose page
        // published it.
        assertTrue(until(() -> Backend.find("favorites", "uid", "1") != null));
        assertEquals("2", Backend.find("favorites", "uid", "1").getString("id"));
    }

    /** The expert page's branches: a second like refused, follow undone, a member's page, a gone member, an expired session. */
    @Test
    public void expertPageRules() throws Exception {
        login("13800000001");
        Activity page = launch(ExperDetailActivity.class, "id", "2");
        assertTrue(until(() -> page.findViewById(R.id.list_learn_detail_comment).getVisibility() == View.VISIBLE));
        click(page, R.id.lin_expert_zan);
        assertTrue(until(() -> "1".equals(text(page, R.id.tv_expert_zan))));
        // The second like must be refused with a toast, while the count and the one expert_zans
        // row for id 2 stay as they were.
        click(page, R.id.lin_expert_zan);
        assertTrue(until(() -> "您已经赞过了".equals(toast())));
        assertEquals("1", text(page, R.id.tv_expert_zan));
        assertEquals(1, Backend.where("expert_zans", "id", "2").size());
        click(page, R.id.lin_expert_focus);
        assertTrue(until(() -> page.getString(R.string.focused).equals(text(page, R.id.txt_expert_focus))));
        // Tapping follow again undoes it: the label returns to focus and uid 1 has no favourite
        // left.
        click(page, R.id.lin_expert_focus);
        assertTrue(until(() -> page.getString(R.string.focus).equals(text(page, R.id.txt_expert_focus))));
        assertNull(Backend.find("favorites", "uid", "1"));

        login("13800000002");
        // Page id 1 is a member's page: the third tab and the ask entry are hidden, and the
        // questions appear only on tab 4.
        Activity member = launch(ExperDetailActivity.class, "id", "1");
        ListView lv = member.findViewById(R.id.list_learn_detail_comment);
        assertTrue(until(() -> lv.getAdapter().getCount() > 2));
        assertFalse(rows(lv).contains("秧苗发黄"));
        assertEquals(View.GONE, member.findViewById(R.id.rela_expert_tab_next_03).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.lin_expert_ask).getVisibility());
        click(member, R.id.text_expert_tab_04);
        assertTrue(until(() -> rows(lv).contains("秧苗发黄")));
        // An unknown id, 99, must show the lin_ex_da_no view.
        Activity gone = launch(ExperDetailActivity.class, "id", "99");
        assertTrue(until(() -> gone.findViewById(R.id.lin_ex_da_no).getVisibility() == View.VISIBLE));

        // Writing into the stored user row invalidates the saved token, so the next like is
        // expected to end the session by clearing memberId.
        Backend.find("users", "uid", "2").put("token", "expired");
        click(member, R.id.lin_expert_zan);
        assertTrue(until(() -> new SPreferences(member).getStringValues("memberId").isEmpty()));
    }

    /** A list of the older expert pages reads its pages one after another to the end. */
    @Test
    public void companiesPageToTheEnd() throws Exception {
        // Links expert 2 to companies 2 through 11 except 7, nine rows, so the list spans two
        // pages.
        for (int c = 2; c <= 11; c++) if (c != 7) Backend.insert("company_experts", new JSONObject().put("cid", "" + c).put("uid", "2"), null);
        Activity a = launch(ExperCompanyActivity.class, "id", "2");
        ListView lv = a.findViewById(R.id.listview);
        // The first page is 10 rows plus one extra adapter row at index 10, whose progress view is
        // kept to watch the load.
        assertTrue(until(() -> lv.getAdapter().getCount() == 10 + 1));
        View more = lv.getAdapter().getView(10, null, lv).findViewById(R.id.progress);
        scrollToEnd(lv);
        // The progress view shows straight after the scroll and hides once the next page has
        // arrived, leaving 11 rows.
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(until(() -> more.getVisibility() == View.GONE));
        assertEquals(11 + 1, lv.getAdapter().getCount());
        // A further scroll past the last page only toasts and adds no row.
        scrollToEnd(lv);
        assertTrue(until(() -> "没有更多数据了".equals(toast())));
        assertEquals(11 + 1, lv.getAdapter().getCount());
    }

    /** Post rules: no text or no type publishes nothing; a like is undone; a follow made on a post shows on the author's page. */
    @Test
    public void postRules() throws Exception {
        login("13800000002");
        Activity release = launch(ReleaseFengCaiActivity.class);
        // The first tap has neither text nor type and the second has text only; neither may
        // publish, so the backend keeps its 3 shows and the screen stays open.
        click(release, R.id.tv_header_right);
        type(release, R.id.edt_ask_context, "没有选类型");
        click(release, R.id.tv_header_right);
        assertTrue(until(() -> "请选择类型".equals(toast())));
        assertFalse(release.isFinishing());
        assertEquals(3, Backend.rows("shows").size());

        login("13800000001");
        // Built through a controller so the author page can be paused while the post is open and
        // resumed afterwards.
        ActivityController<ExperDetailActivity> author = Robolectric.buildActivity(ExperDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExperDetailActivity.class).putExtra("id", "2")).setup();
        Activity page = author.get();
        assertTrue(until(() -> page.getString(R.string.focus).equals(text(page, R.id.txt_expert_focus))));
        author.pause();
        Activity post = launch(FengCaiDetailActivity.class, "id", "1");
        // Post 1 starts with one like, and the tap by user 1 takes it back, leaving the stored
        // zans array empty.
        assertTrue(until(() -> "1".equals(text(post, R.id.txt_zan))));
        click(post, R.id.lin_zan);
        assertTrue(until(() -> "0".equals(text(post, R.id.txt_zan))));
        assertEquals(0, Backend.find("shows", "tid", "1").getJSONArray("zans").length());
        click(post, R.id.text_focused);
        assertTrue(until(() -> post.getString(R.string.focused).equals(text(post, R.id.text_focused))));
        // After resume the author page must show focused at once, without until, so resuming has
        // to refresh its follow state.
        author.resume();
        assertEquals(page.getString(R.string.focused), text(page, R.id.txt_expert_focus));
    }

    /** the picture store the picker's result points into: one row whose _data is the given file */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test can set it before the provider is created; query returns it for
         * every uri.
         */
        static String path;

        public boolean onCreate() { return true; }

        /**
         * Ignores uri, projection, selection and sort; the single-column cursor always has one
         * row, holding path under the _data column.
         */
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        /**
         * The remaining members do nothing and return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the layout.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
