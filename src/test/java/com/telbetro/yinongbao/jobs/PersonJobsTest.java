/*
 * Robolectric tests that drive the personal-centre screens of the app as a signed-in member and
 * check both what the screens show and what the Backend tables hold afterwards. setUp starts the
 * Backend, resets process state, signs a member in through Accounts and writes the session into
 * SPreferences, so every screen built later loads as that member. Each test clicks views, waits
 * with until for asynchronous answers, launches screens an activity starts by hand through open or
 * Start.launch, and feeds startActivityForResult results back with receiveResult, so one test can
 * walk a chain of screens. The account JSON in me is shared with the backend: tests put values
 * into it to preset server data and read it to see what requests stored.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.AboutActivity;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.expert.ExperListAttentionActivity;
import com.telbetro.yinongbao.activity.login.LoginActivity;
import com.telbetro.yinongbao.activity.person.AccountSetActivity;
import com.telbetro.yinongbao.activity.person.AddCropsActivity;
import com.telbetro.yinongbao.activity.person.BioPostsActivity;
import com.telbetro.yinongbao.activity.person.ExperApplyActivity;
import com.telbetro.yinongbao.activity.person.FeedBackActivity;
import com.telbetro.yinongbao.activity.person.HelpCenterItemDetailActivity;
import com.telbetro.yinongbao.activity.person.HelpCenterNextActivity;
import com.telbetro.yinongbao.activity.person.InvitationActivity;
import com.telbetro.yinongbao.activity.person.MyAskQuestionActivity;
import com.telbetro.yinongbao.activity.person.MyTieziActivity;
import com.telbetro.yinongbao.activity.person.PersonPlantActivity;
import com.telbetro.yinongbao.activity.person.SetActivity;
import com.telbetro.yinongbao.activity.person.WebSiteSetActivity;
import com.telbetro.yinongbao.activity.person.edit.EditDataActivity;
import com.telbetro.yinongbao.activity.person.edit.EditSkillActivity;
import com.telbetro.yinongbao.activity.person.edit.UserInfoActivity;
import com.telbetro.yinongbao.activity.person.listpage.MyHospitalActivity;
import com.telbetro.yinongbao.activity.person.listpage.MyTestingActivity;
import com.telbetro.yinongbao.activity.person.listpage.MyZuoZhenActivity;
import com.telbetro.yinongbao.activity.person.listpage.TestingDetailActivity;
import com.telbetro.yinongbao.activity.person.listpage.ZuoZhenDetailActivity;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.picker.Picker;
import com.telbetro.yinongbao.view.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Accounts;
import backend.Backend;

/** Personal centre, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonJobsTest {
    /**
     * Preferences store the screens read the session from; login writes memberId, token and
     * identity into it.
     */
    SPreferences sp;
    /**
     * Account of the signed-in member as returned by Accounts.signIn; values put into it before a
     * screen loads show up on that screen, and requests that change the profile change it, so
     * assertions read gender, realname, referee or avatar from it.
     */
    JSONObject me;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        sp = new SPreferences(RuntimeEnvironment.getApplication());
        // The agree flag is stored before any activity is built, so it is already in place when a
        // screen first reads preferences.
        sp.updateSp("agree", "ok");
        // Every test starts as this member, whose uid is "1": the favourites, crops, feedback and
        // application checks below all query rows with uid "1".
        login("13800000001");
        // Storage is reported as mounted so png can write under the external storage directory and
        // the photo flows can read those files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera and storage permissions are granted up front, so runtime permission checks pass
        // without a request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Settled before the backend stops, so work the screens left pending does not run against
        // a stopped backend.
        TestProcess.settle();
        Backend.stop();
    }

    /**
     * Replaces me with the new account and overwrites the three session keys; only screens built
     * after the call load as the new member.
     */
    void login(String mobile) throws Exception {
        me = Accounts.signIn(mobile);
        sp.updateSp("memberId", me.getString("uid"));
        sp.updateSp("token", me.getString("token"));
        sp.updateSp("identity", me.getString("identity"));
    }


    /** The person tab's counts (my follows as their list shows them) and red point (cleared by reading my Q&A); the profile: sex, city, avatar, name, skills. */
    @Test
    public void profile() throws Exception {
        // Set on the account before any screen loads; the skill editor opened later must show
        // exactly this value.
        me.put("skills", "水稻,茶叶");
        // Three favourites for member 1, one with module expert and two with module type; the
        // person tab's follow count is expected to be 1 and the follow list to have 1 row, so only
        // the expert favourite counts there.
        for (String[] f : new String[][]{{"expert", "2"}, {"type", "1"}, {"type", "2"}})
            Backend.insert("favorites", new JSONObject().put("uid", "1").put("module", f[0]).put("id", f[1]), null);
        // The controller is kept so pause().resume() can later make the person tab reload its
        // data.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        click(main, R.id.txt_main_person);
        // The member type label is the signal that the profile request has answered; the name and
        // counts below are then read without waiting again.
        assertTrue(until(() -> "普通用户".equals(text(main, R.id.tv_person_type))));
        assertEquals("张大田", text(main, R.id.tv_person_name));
        assertEquals("20", text(main, R.id.tv_person_point_count));
        assertEquals("8", text(main, R.id.tv_person_myask_count));
        assertEquals("1", text(main, R.id.tv_person_focuse_count));
        click(main, R.id.lin_person_focuse);
        ListView follows = open(main, ExperListAttentionActivity.class).findViewById(R.id.listview);
        assertTrue(until(() -> rows(follows) == 1));
        // The unread marker on My Q&A must be showing before the list is opened, and hidden only
        // after it has been read.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_person_myask_number).getVisibility());
        click(main, R.id.rl_person_myask);
        MyAskQuestionActivity ask = open(main, MyAskQuestionActivity.class);
        ListView asked = ask.findViewById(R.id.list_exper);
        assertTrue(until(() -> rows(asked) == 8));
        HorizontalListView tabs = ask.findViewById(R.id.list_news_header);
        // getView with a null convertView builds a fresh header cell for tab 1, whose red dot must
        // be visible while that tab is unread.
        assertTrue(until(() -> tabs.getAdapter().getView(1, null, tabs).findViewById(R.id.view_news_header_red).getVisibility() == View.VISIBLE));
        // Selecting tab 1 filters the list from 8 asked questions down to 1 and marks that tab as
        // read.
        tabs.performItemClick(null, 1, 1);
        assertTrue(until(() -> rows(asked) == 1));
        // Pausing and resuming the main screen makes the person tab reload, which is when the
        // unread marker is expected to disappear.
        mc.pause().resume();
        assertTrue(until(() -> main.findViewById(R.id.tv_person_myask_number).getVisibility() == View.GONE));

        click(main, R.id.tv_person_edit);
        UserInfoActivity info = open(main, UserInfoActivity.class);
        assertTrue(until(() -> info.findViewById(R.id.ll_bodyer).getVisibility() == View.VISIBLE));
        // Cleared so the toast check after the sex change sees only toasts raised by that change.
        ShadowToast.reset();
        click(info, R.id.lin_person_sex);
        synchronized (Backend.class) { // the stand-in answers only after a second change, made while the first is in flight
            popup().getContentView().findViewById(R.id.tv_woman).performClick();
            // A thread named backend in BLOCKED state shows the first request is waiting on the
            // Backend.class monitor this block holds, so the second change really starts while the
            // first is in flight.
            assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("backend") && t.getState() == Thread.State.BLOCKED)));
            info.findViewById(R.id.lin_person_sex).performClick();
            popup().getContentView().findViewById(R.id.tv_man).performClick();
        }
        // Once the monitor is released both requests complete; the stored gender must be "2" with
        // a toast shown, and the reopened editor at the end of this test must show the woman
        // label.
        assertTrue(until(() -> "2".equals(me.optString("gender")) && toast() != null));
        ShadowToast.reset();
        click(info, R.id.lin_person_address);
        // The city picker is a dialog; row 1 of its first list is chosen and confirmed.
        Dialog city = ShadowDialog.getLatestDialog();
        row(city, R.id.list_dlg_one, 1);
        city.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> "南京市".equals(sp.getStringValues("residecity"))));
        // Province, city and district are stored as separate account fields; concatenated they
        // must equal the label shown on the screen.
        assertEquals("江苏省南京市玄武区", me.getString("resideprovince") + me.getString("residecity") + me.getString("residedist"));
        assertEquals("江苏省南京市玄武区", text(info, R.id.txt_person_addressedit));

        click(info, R.id.ll_person_photo);
        popup().getContentView().findViewById(R.id.tv_album).performClick();
        // Choosing the album starts a gallery request whose intent is needed to hand the result
        // back.
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        // Green pixels here and red for the cropped file keep the two files' bytes different, so
        // the upload check can tell which one was sent.
        File photo = png(new File(Environment.getExternalStorageDirectory(), "DCIM/me.png"), 0xff00ff00);
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        // The crop request names its output file in EXTRA_OUTPUT; the test writes the cropped
        // image there before reporting success.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File cropped = png(new File(out.getPath()), 0xffff0000);
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // Waits until the stored avatar has changed away from the seeded one and the preference
        // copy matches the account.
        assertTrue(until(() -> sp.getStringValues("avatar").equals(me.optString("avatar")) && !me.optString("avatar").contains("seed_")));
        String avatar = me.getString("avatar");
        // Backend.files is keyed by the file name after the last slash of the avatar URL; the
        // uploaded bytes must be the cropped file, not the gallery photo.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), Backend.files.get(avatar.substring(avatar.lastIndexOf('/') + 1)));

        click(info, R.id.lin_person_realnameedit);
        ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
        // Launched by hand from the started intent so its result can be passed back to the editor
        // below.
        EditDataActivity name = (EditDataActivity) Start.launch(edit.intent);
        assertEquals("张大田", text(name, R.id.edt_context));
        type(name, R.id.edt_context, "张小田");
        click(name, R.id.text_header_right);
        assertTrue(until(name::isFinishing));
        // Robolectric does not pass a finished activity's result to its caller, so the code and
        // intent are forwarded with receiveResult.
        shadowOf(info).receiveResult(edit.intent, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("张小田", me.getString("realname"));
        assertEquals("张小田", text(info, R.id.txt_person_realnameedit));

        click(info, R.id.lin_person_skill);
        EditSkillActivity skill = open(info, EditSkillActivity.class);
        assertEquals("水稻,茶叶", text(skill, R.id.tv_edit_skill));
        // Resuming the main screen must pick up the renamed member on the person tab.
        mc.pause().resume();
        assertTrue(until(() -> "张小田".equals(text(main, R.id.tv_person_name))));
        click(main, R.id.tv_person_edit);
        UserInfoActivity again = open(main, UserInfoActivity.class);
        assertTrue(until(() -> again.getString(R.string.txt_person_sexwoman).equals(text(again, R.id.txt_person_sexedit))));
    }

    /** My crops: add one (province/city/district, crop, area), edit it; both shown in PersonPlantActivity. */
    @Test
    public void crops() throws Exception {
        // Member 1 starts with two crops in the backend.
        PersonPlantActivity plant = Robolectric.buildActivity(PersonPlantActivity.class).setup().get();
        ListView list = plant.findViewById(R.id.listview_person);
        assertTrue(until(() -> rows(list) == 2));
        click(plant, R.id.lin_user_add_crop);
        ShadowActivity.IntentForResult add = shadowOf(plant).getNextStartedActivityForResult();
        AddCropsActivity a = (AddCropsActivity) Start.launch(add.intent);
        // Fields are only picked after the screen's first request has finished and its wait dialog
        // has closed.
        assertTrue(until(PersonJobsTest::waitGone));
        click(a, R.id.btn_add_crop_crop);
        GridView hot = popup().getContentView().findViewById(R.id.gv_pop_crops_hot);
        hot.performItemClick(null, 0, 0);
        click(a, R.id.btn_add_crop_mu);
        // Each pick chooses a row in the dialog the button opened: area row 1, province row 1,
        // city row 0, district row 1, which appear in the new row as 10-50亩, 江苏省, 南京市 and 鼓楼区.
        pick(1);
        click(a, R.id.btn_add_crop_province);
        pick(1);
        click(a, R.id.btn_add_crop_city);
        pick(0);
        click(a, R.id.btn_add_crop_dist);
        pick(1);
        type(a, R.id.edie_add_crop_address, "东郊大棚");
        click(a, R.id.txt_edit);
        assertTrue(until(a::isFinishing));
        shadowOf(plant).receiveResult(add.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(until(() -> rows(list) == 3));
        // Start.texts yields each text in brackets followed by a space; row index 2 is the new
        // third crop, after the two preset ones.
        assertEquals("[我的作物3] [作物：] [水稻] [面积：] [10-50亩] [地区：] [江苏省] [南京市] [鼓楼区] [地址：] [东郊大棚] [编辑] [删除] ",
                Start.texts(list.getAdapter().getView(2, null, list)));

        list.getAdapter().getView(2, null, list).findViewById(R.id.btn_list_per_mes_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(plant).getNextStartedActivityForResult();
        AddCropsActivity e = (AddCropsActivity) Start.launch(edit.intent);
        click(e, R.id.btn_add_crop_mu);
        // Area row 3 replaces the earlier choice and shows as 100-500亩, while the region stays the
        // same.
        pick(3);
        click(e, R.id.txt_edit);
        assertTrue(until(e::isFinishing));
        shadowOf(plant).receiveResult(edit.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        assertTrue(until(() -> Start.texts(list.getAdapter().getView(2, null, list)).contains("[100-500亩] [地区：] [江苏省] [南京市] [鼓楼区]")));
        // Still three rows for member 1, so editing updated the crop rather than adding a new one.
        assertEquals(3, Backend.where("my_crops", "uid", "1").size());
    }

    /** An expert publishes a post with a photo (BioPostsActivity) and sees it first in MyTieziActivity. */
    @Test
    public void posts() throws Exception {
        // Publishing is tested as the second member, whose posts are stored with authorid "2".
        login("13800000002");
        ActivityController<MyTieziActivity> tc = Robolectric.buildActivity(MyTieziActivity.class).setup();
        MyTieziActivity mine = tc.get();
        ListView list = mine.findViewById(R.id.list_exper);
        // That member already has one post.
        assertTrue(until(() -> rows(list) == 1));
        click(mine, R.id.txt_release);
        BioPostsActivity post = open(mine, BioPostsActivity.class);
        assertTrue(until(PersonJobsTest::waitGone));
        click(post, R.id.edt_type);
        Dialog kind = ShadowDialog.getLatestDialog();
        // The category dialog has two levels: row 1 of the first list and row 0 of the second give
        // the label checked next and the stored catid "21".
        row(kind, R.id.list_dlg_one, 1);
        row(kind, R.id.list_dlg_two, 0);
        kind.findViewById(R.id.btn_submit).performClick();
        assertEquals("经验/植保", text(post, R.id.edt_type));
        type(post, R.id.ed_title, "稻田养鸭的经验");
        type(post, R.id.ed_content, "鸭子除草又除虫");
        File duck = pickPhoto(post, "duck.png");
        // With one photo added the image strip is expected to hold two children, which includes
        // the add tile pickPhoto taps.
        assertEquals(2, ((ViewGroup) post.findViewById(R.id.ll_ask_addimage)).getChildCount());
        click(post, R.id.btn_sub);
        assertTrue(until(post::isFinishing));
        // The post screen finishes on success; resuming the list screen makes it reload and show
        // the new post.
        tc.pause().resume();
        assertTrue(until(() -> rows(list) == 2));
        // The newest post is row 0; the part from the first "[20" onward is dropped, so only the
        // title and content are compared.
        assertEquals("[稻田养鸭的经验] [鸭子除草又除虫] ", Start.texts(list.getAdapter().getView(0, null, list)).replaceAll("\\[20.*", ""));
        JSONObject stored = Backend.find("news", "title", "稻田养鸭的经验");
        assertEquals("21", stored.getString("catid"));
        String pic = stored.getJSONArray("pic_urls").getString(0);
        // The stored picture URL's last segment keys the uploaded bytes, which must match the
        // picked file.
        assertArrayEquals(Files.readAllBytes(duck.toPath()), Backend.files.get(pic.substring(pic.lastIndexOf('/') + 1)));
    }

    /** My soil tests and consultations with their details; an expert's hospitals. */
    @Test
    public void records() throws Exception {
        MyTestingActivity tests = Robolectric.buildActivity(MyTestingActivity.class).setup().get();
        ListView tl = tests.findViewById(R.id.listview);
        assertTrue(until(() -> rows(tl) == 2));
        // The tap goes to the row's inner layout, which opens the soil test's detail screen.
        tl.getAdapter().getView(0, null, tl).findViewById(R.id.rela_my_hospital).performClick();
        TestingDetailActivity td = open(tests, TestingDetailActivity.class);
        // Waits for the detail request; the whole window's texts are flattened and searched for
        // one result line with its value, range and unit.
        assertTrue(until(() -> Start.texts(td.getWindow().getDecorView()).contains("[速效钾] [68] [100-150] [mg/kg]")));
        assertTrue(Start.texts(td.getWindow().getDecorView()).contains("[每亩施石灰50公斤调酸，追施硫酸钾10公斤。] [推荐产品（1）] [硫酸钾（50%）]"));

        MyZuoZhenActivity zz = Robolectric.buildActivity(MyZuoZhenActivity.class).setup().get();
        ListView zl = zz.findViewById(R.id.listview);
        assertTrue(until(() -> rows(zl) == 2));
        // Row 1 of the consultations opens the detail whose prescription is checked.
        zl.getAdapter().getView(1, null, zl).findViewById(R.id.rela_my_hospital).performClick();
        ZuoZhenDetailActivity zd = open(zz, ZuoZhenDetailActivity.class);
        assertTrue(until(() -> Start.texts(zd.getWindow().getDecorView()).contains("[处方结果] [胡麻斑病，三环唑喷雾，增施钾肥。] [推荐产品（1）] [三环唑可湿性粉剂]")));

        // Hospitals are listed only for the expert account, so the session switches before that
        // screen is built.
        login("13800000002");
        MyHospitalActivity hs = Robolectric.buildActivity(MyHospitalActivity.class).setup().get();
        assertTrue(until(() -> Start.texts(hs.getWindow().getDecorView()).contains("[西湖区植物医院] [科室:水稻,茶叶] [杭州市植物医院]")));
    }

    /** My promo code; a scanned unknown code is refused, another member's typed code is stored. */
    @Test
    public void invitation() throws Exception {
        InvitationActivity inv = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        // The member's own code is shown once the screen's request has answered.
        assertTrue(until(() -> "YN0001".equals(text(inv, R.id.text_invitation))));
        click(inv, R.id.btn_inva_scan);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("[我的邀请码：YN0001] [扫一扫] [保存二维码] ", Start.texts(menu.getWindow().getDecorView()));
        // The first entry of the code menu starts the scanner for a result.
        menu.findViewById(R.id.lin_dlg_2code_1).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(inv).getNextStartedActivityForResult();
        // The scanned code comes back in the QR_CODE extra; it then needs confirming in a dialog.
        shadowOf(inv).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QR_CODE", "YN9999"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> "邀请码不存在".equals(toast())));
        // The refused code leaves the account without a referee.
        assertEquals("", me.getString("referee"));
        // A code typed by hand that belongs to another member is accepted: the screen finishes and
        // the account stores it as referee.
        type(inv, R.id.edit_invitation, "YN0002");
        click(inv, R.id.btn_invitation);
        assertTrue(until(inv::isFinishing));
        assertEquals("YN0002", me.getString("referee"));
    }

    /** Settings: account, text size kept, about, help centre, feedback with a photo, the expert application. */
    @Test
    public void settings() throws Exception {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.tv_set_account);
        AccountSetActivity acc = open(set, AccountSetActivity.class);
        // The account screen's body becomes visible once its data has loaded.
        assertTrue(until(() -> acc.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE));
        click(set, R.id.tv_set_size);
        // Choosing size image 05 is expected to make the help page below use the LARGEST web text
        // size.
        click(open(set, WebSiteSetActivity.class), R.id.img_web_site_05);
        click(set, R.id.tv_set_about);
        AboutActivity about = open(set, AboutActivity.class);
        assertEquals("关于我们", text(about, R.id.tv_header_title));
        WebView aboutWeb = about.findViewById(R.id.web_context);
        // The about page loads HTML through loadDataWithBaseURL; the test waits for that call and
        // then searches the data.
        assertTrue(until(() -> shadowOf(aboutWeb).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(aboutWeb).getLastLoadDataWithBaseURL().data.contains("面向农户的农业服务平台"));

        click(set, R.id.tv_set_help);
        HelpCenterNextActivity help = open(set, HelpCenterNextActivity.class);
        ListView hl = help.findViewById(R.id.listview);
        assertTrue(until(() -> rows(hl) == 3));
        View cat = hl.getAdapter().getView(0, null, hl);
        // The first help category card shows its title, a more link and four of its questions.
        assertEquals("[账号与登录] [更多 >] [如何注册账号？] [忘记密码怎么办？] [如何修改密码？] [如何绑定手机号？] ", Start.texts(cat));
        // Tapping the category title opens a second HelpCenterNextActivity listing all five
        // questions of that category.
        cat.findViewById(R.id.lin_title).performClick();
        HelpCenterNextActivity items = open(help, HelpCenterNextActivity.class);
        ListView il = items.findViewById(R.id.listview);
        assertTrue(until(() -> rows(il) == 5));
        // Item 4 is the last question; its detail page title is checked.
        il.performItemClick(null, 4, 4);
        HelpCenterItemDetailActivity item = open(items, HelpCenterItemDetailActivity.class);
        assertTrue(until(() -> "如何注销账号？".equals(text(item, R.id.tv_detail_title))));
        // The detail page's web view must use the size picked earlier in this test.
        assertEquals(WebSettings.TextSize.LARGEST, ((WebView) item.findViewById(R.id.web_context)).getSettings().getTextSize());

        click(set, R.id.tv_set_feedback);
        FeedBackActivity fb = open(set, FeedBackActivity.class);
        type(fb, R.id.edt_comment_question, "希望增加果树病害图谱");
        File tree = pickPhoto(fb, "tree.png");
        click(fb, R.id.btn_question);
        assertTrue(until(fb::isFinishing));
        // Feedback is stored for member 1 with its text and picture URLs, and the uploaded bytes
        // must match the picked photo.
        JSONObject stored = Backend.find("feedbacks", "uid", "1");
        assertEquals("希望增加果树病害图谱", stored.getString("content"));
        String pic = stored.getJSONArray("pic_urls").getString(0);
        assertArrayEquals(Files.readAllBytes(tree.toPath()), Backend.files.get(pic.substring(pic.lastIndexOf('/') + 1)));

        ExperApplyActivity ap = Robolectric.buildActivity(ExperApplyActivity.class).setup().get();
        type(ap, R.id.edt_apply_name, "张大田");
        type(ap, R.id.edt_apply_mobile, "13800000001");
        click(ap, R.id.btn_apply_submit);
        assertTrue(until(ap::isFinishing));
        JSONObject apply = Backend.where("expert_applies", "uid", "1").get(0);
        // Four stored fields are joined with spaces so one assertion checks them together; a new
        // application has status "0".
        assertEquals("expert 张大田 13800000001 0", apply.getString("idtype") + " " + apply.getString("realname") + " " + apply.getString("mobile") + " " + apply.getString("status"));
    }

    // ---------- rules ----------

    /** Person tab: logged out, every entry opens LoginActivity; an expert gets the posts entry; long names are cut;
     *  a token the server no longer knows (510) ends the session with the re-login dialog. */
    @Test
    public void personTabRules() throws Exception {
        // Clearing the user leaves no session, so the person tab shows the logged-out state.
        sp.clearUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txt_main_person);
        // A fixed idle period instead of until, because the logged-out state must already be in
        // place and stay that way.
        Start.idle(300);
        assertEquals("点击登录", text(main, R.id.tv_person_name));
        assertEquals(View.GONE, main.findViewById(R.id.lin_person_tab).getVisibility());
        // Entries of the person tab open the login screen while logged out.
        click(main, R.id.tv_person_plant);
        open(main, LoginActivity.class);

        login("13800000002");
        // The seven-character name is expected to be cut to its first five characters followed by
        // three dots.
        me.put("realname", "欧阳农技推广员");
        MainActivity expert = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(expert, R.id.txt_main_person);
        assertTrue(until(() -> "欧阳农技推...".equals(text(expert, R.id.tv_person_name))));
        assertEquals(View.VISIBLE, expert.findViewById(R.id.tv_person_post).getVisibility());
        assertEquals(View.GONE, expert.findViewById(R.id.tv_person_exper_apply).getVisibility());
        click(expert, R.id.tv_person_post);
        open(expert, MyTieziActivity.class);

        login("13800000001");
        // The token is replaced with one the backend does not know, while memberId still names a
        // real member.
        sp.updateSp("token", "stale");
        MainActivity stale = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(stale, R.id.txt_main_person);
        assertTrue(until(() -> "点击登录".equals(text(stale, R.id.tv_person_name))));
        // The session is cleared as well as the label reset.
        assertEquals("", sp.getStringValues("memberId"));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(again.getWindow().getDecorView()).contains("登录已失效，请重新登录"));
        // Confirming the re-login dialog opens the login screen.
        again.findViewById(R.id.btn_submit).performClick();
        open(stale, LoginActivity.class);
    }

    /** EditDataActivity: an empty real name is refused on the spot, unchanged text closes without a request,
     *  an empty introduction is sent and stored. */
    @Test
    public void editRules() throws Exception {
        // The intent carries the field type and the current value, as edit builds it.
        EditDataActivity name = Robolectric.buildActivity(EditDataActivity.class, edit(UserInfoActivity.RESULT_MODIFY_NAME, "张大田")).setup().get();
        // A single space counts as empty: the screen refuses it with a toast and stays open.
        type(name, R.id.edt_context, " ");
        click(name, R.id.text_header_right);
        assertEquals("内容不能为空", toast());
        assertFalse(name.isFinishing());
        type(name, R.id.edt_context, "张大田");
        click(name, R.id.text_header_right);
        // Unchanged text finishes at once without a request, with result code 0, which is
        // Activity.RESULT_CANCELED.
        assertTrue(name.isFinishing());
        assertEquals(0, shadowOf(name).getResultCode());

        EditDataActivity bio = Robolectric.buildActivity(EditDataActivity.class, edit(UserInfoActivity.RESULT_MODIFY_DESC, "种了二十年水稻")).setup().get();
        type(bio, R.id.edt_context, "");
        click(bio, R.id.text_header_right);
        // An empty introduction is sent, so the test waits for the request before checking the
        // result code and the stored values.
        assertTrue(until(bio::isFinishing));
        assertEquals(EditDataActivity.EDIT_DATA_BACK, shadowOf(bio).getResultCode());
        assertEquals("", me.getString("bio"));
        assertEquals("", sp.getStringValues("bio"));
    }

    /** AddCropsActivity asks for the fields in order; a new province clears city and district; a crop is deleted from the list. */
    @Test
    public void cropRules() throws Exception {
        // Static flag read by the screen; set to false before building so it opens to add a crop
        // rather than edit one.
        AddCropsActivity.is_edit = false;
        AddCropsActivity a = Robolectric.buildActivity(AddCropsActivity.class).setup().get();
        assertTrue(until(PersonJobsTest::waitGone));
        // Each check below happens before any request, so the toasts are read without waiting; the
        // order is crop, area, province, city, district, then address.
        click(a, R.id.txt_edit);
        assertEquals("请选择作物", toast());
        click(a, R.id.btn_add_crop_crop);
        ((GridView) popup().getContentView().findViewById(R.id.gv_pop_crops_hot)).performItemClick(null, 1, 1);
        click(a, R.id.txt_edit);
        assertEquals("请选择亩数", toast());
        click(a, R.id.btn_add_crop_mu);
        pick(0);
        click(a, R.id.txt_edit);
        assertEquals("请选择省份", toast());
        click(a, R.id.btn_add_crop_province);
        pick(0);
        click(a, R.id.btn_add_crop_city);
        pick(1);
        click(a, R.id.btn_add_crop_dist);
        pick(0);
        // Province row 0, city row 1 and district row 0 give 宁波市 and 海曙区 on the two buttons.
        assertEquals("[宁波市] [海曙区] ", Start.texts(a.findViewById(R.id.btn_add_crop_city)) + Start.texts(a.findViewById(R.id.btn_add_crop_dist)));
        click(a, R.id.btn_add_crop_province);
        // Choosing another province must clear the city and hide the district button.
        pick(2);
        assertEquals(View.GONE, a.findViewById(R.id.btn_add_crop_dist).getVisibility());
        click(a, R.id.txt_edit);
        assertEquals("请选择城市", toast());
        click(a, R.id.btn_add_crop_city);
        pick(0);
        click(a, R.id.txt_edit);
        assertEquals("请选择区域", toast());
        click(a, R.id.btn_add_crop_dist);
        pick(0);
        click(a, R.id.txt_edit);
        assertEquals("请输入详细地址", toast());
        // None of the refused attempts reached the backend: member 1 still has its two preset
        // crops.
        assertEquals(2, Backend.where("my_crops", "uid", "1").size());

        PersonPlantActivity plant = Robolectric.buildActivity(PersonPlantActivity.class).setup().get();
        ListView list = plant.findViewById(R.id.listview_person);
        assertTrue(until(() -> rows(list) == 2));
        // The delete button on row 0 asks for confirmation before the crop is removed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_list_per_mes_delate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> rows(list) == 1));
        // The remaining crop is the one whose address is 龙井村茶园.
        assertEquals("龙井村茶园", Backend.where("my_crops", "uid", "1").get(0).getString("address"));
    }

    /** BioPostsActivity needs a title, a category and content before it posts. */
    @Test
    public void postRules() throws Exception {
        login("13800000002");
        BioPostsActivity post = Robolectric.buildActivity(BioPostsActivity.class).setup().get();
        assertTrue(until(PersonJobsTest::waitGone));
        click(post, R.id.btn_sub);
        assertEquals("请输入标题", toast());
        type(post, R.id.ed_title, "标题");
        click(post, R.id.btn_sub);
        assertEquals("请选择分类", toast());
        click(post, R.id.edt_type);
        Dialog kind = ShadowDialog.getLatestDialog();
        row(kind, R.id.list_dlg_one, 0);
        kind.findViewById(R.id.btn_submit).performClick();
        // A category with only a first-level choice shows just that name.
        assertEquals("种植", text(post, R.id.edt_type));
        pickPhoto(post, "only.png");
        click(post, R.id.btn_sub);
        assertEquals("请输入内容", toast());
        // A photo does not stand in for content: the member still has only the one post it started
        // with.
        assertEquals(1, Backend.where("news", "authorid", "2").size());
    }

    /** Invitation: an empty or own code is refused on the spot; after one code is accepted a second one is refused. */
    @Test
    public void invitationRules() throws Exception {
        // The account already has a referee before the screen loads.
        me.put("referee", "YN0003");
        InvitationActivity inv = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        assertTrue(until(() -> "YN0001".equals(text(inv, R.id.text_invitation))));
        click(inv, R.id.btn_invitation);
        assertEquals("请输入邀请码", toast());
        type(inv, R.id.edit_invitation, "YN0001");
        click(inv, R.id.btn_invitation);
        // The member's own code is refused on the screen with the format toast.
        assertEquals("邀请码格式不正确", toast());
        type(inv, R.id.edit_invitation, "YN0002");
        click(inv, R.id.btn_invitation);
        // Another member's code passes the screen's checks, but the server refuses it because a
        // referee is already set, so the test waits for that toast.
        assertTrue(until(() -> "每个账户只能验证一个邀请码".equals(toast())));
        assertFalse(inv.isFinishing());
        assertEquals("YN0003", me.getString("referee"));
    }

    /** Dark mode follows the system: with the system's night mode the screens take the dark theme, SetActivity says so
     *  and its row opens the system's display settings; pages ask for dark content; switched off, the light theme returns. */
    @Test
    public void darkMode() throws Exception {
        // Qualifiers are set before the activity is built so its theme is resolved for night mode.
        RuntimeEnvironment.setQualifiers("+night");
        ActivityController<SetActivity> sc = Robolectric.buildActivity(SetActivity.class).setup();
        assertEquals("深色模式：已开启（跟随系统）", text(sc.get(), R.id.tv_set_dark));
        // The theme's resolved window background must equal the dark colour resource.
        assertEquals(sc.get().getColor(R.color.dark_white), windowBackground(sc.get()));
        click(sc.get(), R.id.tv_set_dark);
        // The dark mode row opens the system display settings rather than switching a setting in
        // the app.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(sc.get()).getNextStartedActivity().getAction());
        click(sc.get(), R.id.tv_set_help);
        HelpCenterNextActivity help = open(sc.get(), HelpCenterNextActivity.class);
        ListView hl = help.findViewById(R.id.listview);
        assertTrue(until(() -> rows(hl) == 3));
        hl.getAdapter().getView(2, null, hl).findViewById(R.id.tv_text_1).performClick();
        HelpCenterItemDetailActivity item = open(help, HelpCenterItemDetailActivity.class);
        assertTrue(until(() -> "怎样向植物医院求助？".equals(text(item, R.id.tv_detail_title))));
        // Help pages build their own HTML; in night mode that HTML carries a dark background
        // style.
        assertTrue(shadowOf((WebView) item.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL().data.contains("background:#1e1e1e"));

        RuntimeEnvironment.setQualifiers("+notnight");
        // Recreating the activity makes it take the new qualifiers, bringing back the light theme
        // and the off label.
        sc.recreate();
        assertEquals("深色模式：未开启（跟随系统）", text(sc.get(), R.id.tv_set_dark));
        assertEquals(sc.get().getColor(R.color.white), windowBackground(sc.get()));
    }

    /** Expert application: name and mobile are required on the screen; an expert, or a second application, is refused. */
    @Test
    public void expertApplyRules() throws Exception {
        ExperApplyActivity ap = Robolectric.buildActivity(ExperApplyActivity.class).setup().get();
        // Name and mobile are checked on the screen before any request, so these toasts are read
        // without waiting.
        type(ap, R.id.edt_apply_name, "");
        click(ap, R.id.btn_apply_submit);
        assertEquals("请输入真实姓名", toast());
        type(ap, R.id.edt_apply_name, "张大田");
        click(ap, R.id.btn_apply_submit);
        assertEquals("请输入手机号", toast());
        type(ap, R.id.edt_apply_mobile, "13800000001");
        click(ap, R.id.btn_apply_submit);
        assertTrue(until(ap::isFinishing));
        ExperApplyActivity again = Robolectric.buildActivity(ExperApplyActivity.class).setup().get();
        type(again, R.id.edt_apply_name, "张大田");
        type(again, R.id.edt_apply_mobile, "13800000001");
        click(again, R.id.btn_apply_submit);
        // A second application from the same member is refused by the server, so the test waits
        // for its toast.
        assertTrue(until(() -> "您已提交过申请，请等待审核".equals(toast())));

        login("13800000002");
        ExperApplyActivity expert = Robolectric.buildActivity(ExperApplyActivity.class).setup().get();
        type(expert, R.id.edt_apply_name, "李农技");
        type(expert, R.id.edt_apply_mobile, "13800000002");
        click(expert, R.id.btn_apply_submit);
        assertTrue(until(() -> "您已是专家".equals(toast())));
        // Only one application of type expert exists in total, so neither refused attempt was
        // stored.
        assertEquals(1, Backend.where("expert_applies", "idtype", "expert").size());
    }

    /** The text size chosen in settings survives logging out and is shown again. */
    @Test
    public void textSizeKept() throws Exception {
        WebSiteSetActivity size = Robolectric.buildActivity(WebSiteSetActivity.class).setup().get();
        // The disabled size image marks the current choice; image 03 is the choice before anything
        // is picked.
        assertFalse(size.findViewById(R.id.img_web_site_03).isEnabled());
        click(size, R.id.img_web_site_02);
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.btn_set_out);
        // Logging out asks for confirmation first; after it the session is gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals("", sp.getStringValues("memberId"));
        WebSiteSetActivity again = Robolectric.buildActivity(WebSiteSetActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.img_web_site_02).isEnabled());
        assertTrue(again.findViewById(R.id.img_web_site_03).isEnabled());
        // Image 02 stays chosen after logout and maps to the SMALLER web text size.
        assertEquals(WebSettings.TextSize.SMALLER, ((WebView) again.findViewById(R.id.webview)).getSettings().getTextSize());
    }

    // ---------- helpers ----------

    static Intent edit(int type, String data) {
        // Builds the intent EditDataActivity is started with in these tests: the field type and
        // its current text as extras.
        return new Intent(RuntimeEnvironment.getApplication(), EditDataActivity.class).putExtra("type", type).putExtra("data", data);
    }

    /**
     * Resolves windowBackground with references followed, so v.data holds the colour value itself,
     * which the tests compare with getColor.
     */
    static int windowBackground(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
        return v.data;
    }

    /** taps the add-photo tile and hands the screen the picker's result: one image of the device's store */
    static File pickPhoto(Activity a, String name) throws Exception {
        ((ViewGroup) a.findViewById(R.id.ll_ask_addimage)).getChildAt(0).performClick();
        // The add tile must start the picker's PickerActivity for a result.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Picker.class.getPackage().getName() + ".PickerActivity", picker.intent.getComponent().getClassName());
        // Blue pixels give this file bytes unlike the avatar images, so upload checks compare
        // against the right file.
        File f = png(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), 0xff3366ff);
        // The path is set before the provider is registered, because its query rows are built from
        // this static field.
        Media.path = f.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        ArrayList<Uri> chosen = new ArrayList<Uri>(Arrays.asList(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        // The picker's result is a list of URIs under Picker.EXTRA_RESULT; here it holds one
        // image.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Picker.EXTRA_RESULT, chosen));
        return f;
    }

    /** the device's image store: one image, row 1, at path */
    public static class Media extends ContentProvider {
        /**
         * Static because the provider is created by Robolectric, not by the test; pickPhoto writes
         * it before each registration.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(cols);
            // Only id 1 has a row; the row holds path alone, so it fits a query for one column,
            // and MatrixCursor rejects a row whose length differs from the column count.
            if ("1".equals(uri.getLastPathSegment())) c.addRow(new Object[]{path});
            return c;
        }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public String getType(Uri uri) { return "image/png"; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File png(File f, int color) throws Exception {
        // Parent folders are created first because DCIM may not exist yet in the emulated storage.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless, so the quality argument does not change the written bytes.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    /**
     * The latest popup window shown anywhere in the application, such as the sex, photo or crop
     * choosers.
     */
    static PopupWindow popup() { return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(); }

    /** picks row pos of the DialogPerAdd on screen and confirms */
    static void pick(int pos) {
        // The latest dialog is the one the button just opened, so pick must follow that click
        // directly.
        Dialog d = ShadowDialog.getLatestDialog();
        row(d, R.id.list_type_parent, pos);
        d.findViewById(R.id.btn_submit).performClick();
    }

    /** taps row pos of a TextAdapter list in a dialog */
    static void row(Dialog d, int list, int pos) {
        ListView lv = d.findViewById(list);
        // A fresh row view is built with getView and clicked; the tap is handled by the click
        // listener that getView sets on the row, although the view is never attached to the list.
        lv.getAdapter().getView(pos, null, lv).performClick();
    }

    /** rows of a list, without its header and footer views */
    static int rows(ListView l) {
        ListAdapter a = l.getAdapter();
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        // -1 while the list has no adapter, so a wait for a count does not match before loading;
        // with one header and two items the wrapper counts 3 and this returns 2.
        return a == null ? -1 : a.getCount();
    }

    /**
     * Null when the view is missing, otherwise its current text.
     */
    static String text(Activity a, int id) { TextView t = a.findViewById(id); return t == null ? null : t.getText().toString(); }

    /**
     * Sets the text directly, without key events; text watchers still run because setText notifies
     * them.
     */
    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /**
     * TestProcess.ready runs before every click made through this helper.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    /**
     * Text of the latest toast since the last reset, or null if none was shown.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** launches the screen of that class which the activity starts (waiting for its request) */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity a, Class<T> type) throws Exception {
        // One-element array so the lambda below can hand the matching intent out.
        Intent[] i = new Intent[1];
        // Each poll drains the started intents and keeps the last one for the wanted class,
        // skipping the rest; on timeout the message shows the latest toast to tell why the screen
        // did not open.
        assertTrue("no " + type.getSimpleName() + "; toast: " + toast(), until(() -> {
            for (Intent n; (n = shadowOf(a).getNextStartedActivity()) != null; )
                if (n.getComponent() != null && n.getComponent().getClassName().equals(type.getName())) i[0] = n;
            return i[0] != null;
        }));
        return (T) Start.launch(i[0]);
    }

    /** the wait dialog of the screen's first request is gone */
    static boolean waitGone() {
        // True only once a dialog exists and is hidden; until keeps polling while no dialog has
        // been shown yet.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && !d.isShowing();
    }

    /**
     * Delegates the polling to TestProcess.until, whose result each assertion checks.
     */
    static boolean until(Callable<Boolean> c) throws Exception { return TestProcess.until(c); }
}
