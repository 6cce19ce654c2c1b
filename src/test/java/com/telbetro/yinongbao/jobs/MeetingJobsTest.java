/*
 * Drives the meeting flow end to end under Robolectric and checks both the screens and the rows
 * written to Backend tables. Before each test, Backend is started, the process is reset, and
 * account 13800000001 is signed in with its uid and token put into SPreferences. The meeting test
 * follows the path from the ad through sign-in with a wrong and then a right code. It goes on to a
 * rigged winning draw, the rule and record screens, leaving mid-spin and an offline pull.
 * meetingRules first edits meeting 1 in Backend, then covers sign-in without a code, a single
 * chance and an ended meeting. Draw outcomes are fixed through wins, which must run before the
 * draw.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.meeting.LuckDrawActivity;
import com.telbetro.yinongbao.activity.meeting.MeetingActivity;
import com.telbetro.yinongbao.activity.meeting.RecordActivity;
import com.telbetro.yinongbao.activity.meeting.RuleActivity;
import com.telbetro.yinongbao.dialog.DialogCode;
import com.telbetro.yinongbao.helper.IntentToOtherAD;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.unit.HomeBusi;
import com.telbetro.yinongbao.view.LuckyPanView;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Accounts;
import backend.Backend;

import static com.telbetro.yinongbao.jobs.PersonJobsTest.*;

/** Meeting, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
    /**
     * Preferences of the application under test; setUp writes the consent flag and the session
     * keys here before any screen is built.
     */
    SPreferences sp;
    /**
     * Account JSON returned by Accounts.signIn; uid and token are read from it.
     */
    JSONObject me;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        TestProcess.freshProcess();
        sp = new SPreferences(RuntimeEnvironment.getApplication());
        sp.updateSp("agree", "ok");
        // The uid and token of this sign-in are copied to memberId and token, the keys the screens
        // read for the session.
        me = Accounts.signIn("13800000001");
        sp.updateSp("memberId", me.getString("uid"));
        sp.updateSp("token", me.getString("token"));
    }

    /**
     * settle runs while Backend is still started; stop comes last.
     */
    @After
    public void tearDown() throws Exception { TestProcess.settle(); Backend.stop(); }

    /** The meeting ad opens MeetingActivity; a wrong code is refused, the right one signs in; a draw is
     *  stored and listed in RecordActivity; RuleActivity shows the rule. */
    @Test
    public void meeting() throws Exception {
        // A bare activity is the context that IntentToOtherAD starts the meeting screen from; open
        // then picks up the started MeetingActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The first ads row with module meeting supplies module, mid and title, copied into a
        // HomeBusi item that IntentToOtherAD routes.
        JSONObject ad = Backend.where("ads", "module", "meeting").get(0);
        HomeBusi item = new HomeBusi();
        item.setModule(ad.getString("module"));
        item.setMid(ad.getString("mid"));
        item.setTitle(ad.getString("title"));
        new IntentToOtherAD(host, item);
        MeetingActivity m = open(host, MeetingActivity.class);
        assertTrue(until(() -> loaded(m)));
        assertEquals("立即签到", text(m, R.id.btn_meeting));
        click(m, R.id.btn_meeting);
        // The second attempt below reuses this dialog reference after clicking the button again,
        // instead of fetching the latest dialog.
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code instanceof DialogCode);
        ((TextView) code.findViewById(R.id.edt_dlg_code)).setText("1234");
        code.findViewById(R.id.btn_submit).performClick();
        // With the wrong code 1234, the toast appears and the button keeps its sign-in label, so
        // no sign-in took place.
        assertTrue(until(() -> "签到码错误".equals(toast())));
        assertEquals("立即签到", text(m, R.id.btn_meeting));
        click(m, R.id.btn_meeting);
        ((TextView) code.findViewById(R.id.edt_dlg_code)).setText("8888");
        code.findViewById(R.id.btn_submit).performClick();
        // Code 8888 is accepted, and the button switches to the draw label.
        assertTrue(until(() -> "参与抽奖".equals(text(m, R.id.btn_meeting))));

        // wins(0) puts all the rate on prize 0, the first label on the wheel, so the draw below
        // must end on 电动喷雾器.
        wins(0);
        click(m, R.id.btn_meeting);
        LuckDrawActivity draw = open(m, LuckDrawActivity.class);
        // Two chances at the start; one press of the start button drops the count to 1.
        assertEquals("2", text(draw, R.id.txt_luck_times));
        assertArrayEquals(new String[]{"电动喷雾器", "谢谢参与", "有机肥一袋", "谢谢参与", "农技手册", "谢谢参与"}, LuckyPanView.mStrs);
        click(draw, R.id.id_start_btn);
        assertTrue(until(() -> "1".equals(text(draw, R.id.txt_luck_times))));
        LuckyPanView pan = draw.findViewById(R.id.id_luckypan);
        // The wheel is still turning after the count drops; five seconds of main-looper time let
        // it stop and show the win dialog.
        assertTrue(pan.isStart());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(pan.isStart());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(Start.texts(hint.getWindow().getDecorView()).contains("恭喜您抽中了电动喷雾器！"));

        click(draw, R.id.txt_meeting);
        RuleActivity rule = open(draw, RuleActivity.class);
        // The rule page fills its WebView through loadDataWithBaseURL, so the check waits for that
        // call before looking for the two-chance sentence.
        assertTrue(until(() -> shadowOf((WebView) rule.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf((WebView) rule.findViewById(R.id.web_context)).getLastLoadDataWithBaseURL().data.contains("每人签到后有两次抽奖机会"));
        click(draw, R.id.btn_record);
        RecordActivity rec = open(draw, RecordActivity.class);
        ListView rl = rec.findViewById(R.id.listview);
        assertTrue(until(() -> rows(rl) == 1));
        // The record row lists status, prize and meeting title in brackets, and the stored lottery
        // record points at meeting 1.
        assertTrue(Start.texts(rl.getAdapter().getView(0, null, rl)).startsWith("[待领取] [电动喷雾器] [2024春季农资订货会]"));
        assertEquals("1", Backend.where("lottery_records", "uid", "1").get(0).getString("meetid"));

        // leaving while the wheel turns: the result isn't shown on the closed screen
        hint.dismiss();
        // The second press uses the last chance, so the count reaches 0.
        click(draw, R.id.id_start_btn);
        assertTrue(until(() -> "0".equals(text(draw, R.id.txt_luck_times))));
        click(draw, R.id.rl_header_back);
        // Pause, stop and destroy are called by hand so the screen is gone before the five seconds
        // of spinning elapse; the earlier hint must stay closed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(draw);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(draw);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(draw);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(hint.isShowing());

        // a pull without a network ends at once, and the records stay
        shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, headerRefreshing ends at once: the network toast is shown, the
        // header text returns to its pull prompt, and the one record row is kept.
        PullToRefreshView pull = rec.findViewById(R.id.pullview);
        pull.headerRefreshing();
        assertEquals(rec.getString(R.string.toast_net_link), toast());
        assertEquals(rec.getString(R.string.view_ptr_pull_refresh), ((TextView) pull.findViewById(R.id.view_ptr_header_text)).getText().toString());
        assertEquals(1, rows(rl));
    }

    /** Meeting rules: without a code the button signs in at once; after the last chance the button is disabled,
     *  and the draw screen refuses without asking; an ended meeting cannot be joined. */
    @Test
    public void meetingRules() throws Exception {
        // Meeting 1 is changed in Backend's data: codestatus 0 makes sign-in need no code, and
        // times 1 gives one chance. wins(1) lands every draw on prize 1, a 谢谢参与 slot, which is why
        // a no-win message follows.
        Backend.find("meetings", "id", "1").put("codestatus", "0").put("times", "1");
        wins(1);
        MeetingActivity m = Robolectric.buildActivity(MeetingActivity.class, meeting("1")).setup().get();
        assertTrue(until(() -> loaded(m)));
        assertEquals("立即签到", text(m, R.id.btn_meeting));
        click(m, R.id.btn_meeting);
        assertTrue(until(() -> "参与抽奖".equals(text(m, R.id.btn_meeting))));
        click(m, R.id.btn_meeting);
        LuckDrawActivity draw = open(m, LuckDrawActivity.class);
        click(draw, R.id.id_start_btn);
        assertTrue(until(() -> "0".equals(text(draw, R.id.txt_luck_times))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("很遗憾，这次没有抽中"));
        // With 0 chances left, pressing start shows the out-of-chances message without drawing; no
        // lottery record was stored for either press.
        click(draw, R.id.id_start_btn);
        assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("很遗憾，您已经没有抽奖机会了！"));
        assertEquals(0, Backend.rows("lottery_records").size());

        // A fresh screen for the same meeting reads the used state: the drawn label with the
        // button disabled.
        MeetingActivity used = Robolectric.buildActivity(MeetingActivity.class, meeting("1")).setup().get();
        assertTrue(until(() -> loaded(used)));
        assertEquals("已抽奖", text(used, R.id.btn_meeting));
        assertFalse(used.findViewById(R.id.btn_meeting).isEnabled());
        // Meeting 2 in Backend's data is past its end, so its button shows the ended label and is
        // disabled.
        MeetingActivity ended = Robolectric.buildActivity(MeetingActivity.class, meeting("2")).setup().get();
        assertTrue(until(() -> loaded(ended)));
        assertEquals("活动已结束", text(ended, R.id.btn_meeting));
        assertFalse(ended.findViewById(R.id.btn_meeting).isEnabled());
    }

    /**
     * The meeting screen counts as loaded once ll_border is visible, the condition the tests wait
     * on after each launch.
     */
    static boolean loaded(MeetingActivity m) { return m.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE; }

    /**
     * Intent that builds MeetingActivity directly, with the meeting id under the extra key id.
     */
    static Intent meeting(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), MeetingActivity.class).putExtra("id", id);
    }

    /** every draw of meeting 1 lands on prize i */
    static void wins(int i) throws Exception {
        // Edits the prize JSON in Backend in place, setting rate 1 at index i and 0 at every other
        // index; an i past the end leaves every rate at 0.
        JSONArray prizes = Backend.find("meetings", "id", "1").getJSONArray("prizes");
        for (int k = 0; k < prizes.length(); k++) prizes.getJSONObject(k).put("rate", k == i ? 1 : 0);
    }
}
