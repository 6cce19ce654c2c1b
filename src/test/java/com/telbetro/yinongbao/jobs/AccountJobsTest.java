/*
 * Drives the app's account screens under Robolectric against an in-process backend that setUp
 * starts and tearDown stops. Each test types into views, clicks, launches the intent that a screen
 * started and polls until the asynchronous reply has arrived. Assertions check the UI (toasts,
 * dialogs, the next screen), the backend's stored rows, and the shared preferences, where the app
 * keeps memberId and token. The helpers at the end wrap Robolectric shadows: clicks first wait for
 * TestProcess.ready, screen lookups skip permission-request intents, and post calls an endpoint
 * directly with no screen involved.
 */
package com.telbetro.yinongbao.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.Start;
import com.telbetro.yinongbao.activity.AboutActivity;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.WebActivity;
import com.telbetro.yinongbao.activity.login.FindBackActivity;
import com.telbetro.yinongbao.activity.login.LoginActivity;
import com.telbetro.yinongbao.activity.login.ResetPassActivity;
import com.telbetro.yinongbao.activity.login.ResgisterActivity;
import com.telbetro.yinongbao.activity.login.ScanLoginActivity;
import com.telbetro.yinongbao.activity.person.AccountSetActivity;
import com.telbetro.yinongbao.activity.person.Cancellation02Activity;
import com.telbetro.yinongbao.activity.person.Cancellation04Activity;
import com.telbetro.yinongbao.activity.person.InvitationActivity;
import com.telbetro.yinongbao.activity.person.SetActivity;
import com.telbetro.yinongbao.activity.person.UpdatePWDActivity;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.pass.PassWordLayout;
import com.telbetro.yinongbao.zbar.CaptureActivity;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Accounts;
import backend.Backend;

/** Account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Mobile that the register, bind and SMS-rule flows use as a number with no account yet;
     * requiredFields also signs it in directly as an account without a password.
     */
    static final String NEW = "13900000009";
    /**
     * Preferences opened on the test application; tests read memberId and token here to see
     * whether the app holds a session.
     */
    SPreferences sp;

    @Before
    public void setUp() throws Exception {
        // The backend is started before the process reset, and tearDown stops it only after
        // TestProcess.settle, so pending app work can still reach it.
        Backend.start();
        TestProcess.freshProcess();
        sp = new SPreferences(RuntimeEnvironment.getApplication());
        // Stores the preference agree as ok before any activity is built, so every test starts
        // with that flag already set.
        sp.updateSp("agree", "ok");
    }

    @After
    public void tearDown() throws Exception {
        // Settling runs before the backend stops, so requests still in flight are answered rather
        // than failing mid-test.
        TestProcess.settle();
        Backend.stop();
    }


    /** Register from the log-in screen: captcha, SMS code, password; logged in. */
    @Test
    public void register() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each click that opens a screen queues an intent on the shadow activity; next pops it and
        // Start.launch builds that activity.
        click(login, R.id.txt_login_register);
        Activity reg = Start.launch(next(login));
        assertTrue(reg instanceof ResgisterActivity);
        TextView terms = reg.findViewById(R.id.tv_agree);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        Intent about = next(reg);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(AboutActivity.TYPE_AGREEMENT, about.getIntExtra("type", -1));

        type(reg, R.id.edt_phoneNum, NEW);
        click(reg, R.id.btn_getcode);
        // The code request is asynchronous, so the test polls until the backend has recorded an
        // SMS for NEW and then types that code back.
        assertTrue(until(() -> Backend.lastSms(NEW) != null));
        type(reg, R.id.edt_getcode, Backend.lastSms(NEW));
        // The agreement image is ticked before sign-up is pressed.
        click(reg, R.id.img_agree);
        click(reg, R.id.btn_sign);
        // waitNext polls because the sign-up request answers on another thread before
        // ResetPassActivity is started.
        Activity set = Start.launch(waitNext(reg));
        assertTrue(set instanceof ResetPassActivity);
        type(set, R.id.edt_reset_pass, "abc123");
        type(set, R.id.edt_reset_repass, "abc123");
        click(set, R.id.btn_reset_done);
        // The reset screen finishing marks completion; the backend row must then hold the
        // password, and the preferences must hold its uid and token.
        assertTrue(until(set::isFinishing));
        JSONObject u = Backend.find("users", "mobile", NEW);
        assertEquals("abc123", u.getString("password"));
        assertEquals(u.getString("uid"), sp.getStringValues("memberId"));
        assertEquals(u.getString("token"), sp.getStringValues("token"));
    }

    /** The collect tab asks to log in; log in; the person tab shows the user; log out in settings. */
    @Test
    public void loginAndOut() throws Exception {
        // The controller is kept so that pause and resume can later re-run the lifecycle and
        // redraw the person tab.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Idles 1500 ms so the main screen's startup work is done before the first click.
        Start.idle(1500);
        click(main, R.id.txt_main_collect);
        // While logged out, the collect tab shows the check-login dialog; its submit opens the
        // login screen, found with screen so that permission intents are skipped.
        assertEquals(main.getString(R.string.dialog_check_login), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        Activity login = Start.launch(screen(main));
        type(login, R.id.edt_login_phone, "13800000001");
        type(login, R.id.edt_login_pass, "123456");
        click(login, R.id.btn_login);
        assertTrue(until(login::isFinishing));
        // The token stored in the preferences must equal the one the backend issued to uid 1.
        assertEquals(Backend.find("users", "uid", "1").getString("token"), sp.getStringValues("token"));

        click(main, R.id.txt_main_person);
        // The profile loads asynchronously, so the name is polled for.
        assertTrue(until(() -> "张大田".equals(text(main, R.id.tv_person_name))));
        click(main, R.id.tv_person_more);
        Activity set = Start.launch(screen(main));
        click(set, R.id.btn_set_out);
        // Confirming the log-out dialog clears memberId at once; the assertion right after it
        // needs no polling.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals("", sp.getStringValues("memberId"));
        // Pause and resume make the person tab refresh, and with no session the name falls back to
        // the default string.
        c.pause().resume();
        assertEquals(main.getString(R.string.tv_person_01), text(main, R.id.tv_person_name));
    }

    /** Forgot password, then log in with the new one; change it in the account settings. */
    @Test
    public void passwords() throws Exception {
        // Mobile of the account with uid 1, whose seeded password is 123456 according to the other
        // tests.
        String m = "13800000001";
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.txt_login_findback);
        Activity find = Start.launch(next(login));
        type(find, R.id.edt_findback_phone, m);
        click(find, R.id.btn_findback_getmessage);
        assertTrue(until(() -> Backend.lastSms(m) != null));
        type(find, R.id.edt_findback_getmessage, Backend.lastSms(m));
        click(find, R.id.btn_findback_done);
        Activity reset = Start.launch(waitNext(find));
        type(reset, R.id.edt_reset_pass, "new111");
        type(reset, R.id.edt_reset_repass, "new111");
        click(reset, R.id.btn_reset_done);
        assertTrue(until(reset::isFinishing));
        // The login activity is still alive under the find-back and reset screens, so the new
        // password is typed into it directly.
        type(login, R.id.edt_login_phone, m);
        type(login, R.id.edt_login_pass, "new111");
        click(login, R.id.btn_login);
        assertTrue(until(login::isFinishing));
        assertEquals("1", sp.getStringValues("memberId"));

        // SetActivity is built directly because the login above already stored the session.
        Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.tv_set_account);
        Activity account = Start.launch(next(set));
        // ll_border becoming visible marks the account page as loaded; clicking before that would
        // find no data.
        assertTrue(until(() -> account.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE));
        click(account, R.id.lin_account_set_01);
        Activity update = Start.launch(next(account));
        type(update, R.id.edt_update_oldpass, "new111");
        type(update, R.id.edt_reset_pass, "new222");
        type(update, R.id.edt_reset_repass, "new222");
        click(update, R.id.btn_reset_done);
        assertTrue(until(update::isFinishing));
        // The change is checked in the backend row, not on screen.
        assertEquals("new222", Backend.find("users", "mobile", m).getString("password"));
    }

    /** An account without a mobile binds one at log-in, then follows a crop. */
    @Test
    public void bindAndChooseCrops() throws Exception {
        // A username with no bound mobile: login does not store a session but opens the binding
        // screen with the account id extra.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_login_phone, "zhaonong");
        type(login, R.id.edt_login_pass, "123456");
        click(login, R.id.btn_login);
        Intent bind = waitNext(login);
        assertEquals("c4a1b2", bind.getStringExtra("id"));
        // memberId is still empty here; the session is written only after binding succeeds.
        assertEquals("", sp.getStringValues("memberId"));
        Activity binding = Start.launch(bind);
        type(binding, R.id.edt_findback_phone, NEW);
        click(binding, R.id.btn_findback_getmessage);
        assertTrue(until(() -> Backend.lastSms(NEW) != null));
        type(binding, R.id.edt_findback_getmessage, Backend.lastSms(NEW));
        click(binding, R.id.btn_findback_done);
        Activity choose = Start.launch(waitNext(binding));
        // After binding, memberId is 4 and the backend row for uid 4 carries NEW as its mobile.
        assertEquals("4", sp.getStringValues("memberId"));
        assertEquals(NEW, Backend.find("users", "uid", "4").getString("mobile"));
        // The crop list loads asynchronously; once the first row is shown, following it relabels
        // its button and adds exactly one favorites row with id 1.
        assertTrue(until(() -> "水稻".equals(text(choose, R.id.txt_cho_att_crops_01))));
        click(choose, R.id.btn_cho_att_crops_01);
        assertTrue(until(() -> choose.getString(R.string.focused).equals(text(choose, R.id.btn_cho_att_crops_01))));
        assertEquals(1, Backend.where("favorites", "uid", "4").size());
        assertEquals("1", Backend.where("favorites", "uid", "4").get(0).getString("id"));
    }

    /** Scanned codes (a scan log-in from the main screen, a URL from the invitation page), my codes. */
    @Test
    public void qrCodes() throws Exception {
        // logIn writes the session straight into the preferences, skipping the login screen.
        logIn("13800000001");
        // Camera permission is granted up front so the scan actions go on to start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txt_main_person);
        // Opening the person tab loads the profile, which stores resideprovince; the test waits
        // for it before scanning.
        assertTrue(until(() -> "浙江省".equals(sp.getStringValues("resideprovince"))));
        click(main, R.id.btn_main_scan);
        // The first option of the scan dialog starts CaptureActivity for a result; scanned hands
        // it the text cid as the decoded value.
        ShadowDialog.getLatestDialog().findViewById(R.id.lin_2code_1).performClick();
        String cid = "K3xq9ZpL0aW7mB2vR5tY";
        scanned(main, cid);
        // A scanned log-in code opens ScanLoginActivity and moves the backend's scan entry for cid
        // to the state scan; confirming moves it to success.
        Activity confirm = Start.launch(waitNext(main));
        assertEquals(ScanLoginActivity.class, confirm.getClass());
        assertEquals("scan", Accounts.scans.get(cid).getString("state"));
        click(confirm, R.id.btn_login_scan_login);
        assertTrue(until(confirm::isFinishing));
        assertEquals("success", Accounts.scans.get(cid).getString("state"));

        Activity inv = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        // The scan button appears only once the invitation page has loaded.
        assertTrue(until(() -> inv.findViewById(R.id.btn_inva_scan).getVisibility() == View.VISIBLE));
        click(inv, R.id.btn_inva_scan);
        ShadowDialog.getLatestDialog().findViewById(R.id.lin_dlg_2code_1).performClick();
        // A scanned URL opens WebActivity with that URL in the url extra.
        scanned(inv, "http://127.0.0.1:8360/about");
        Intent web = next(inv);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8360/about", web.getStringExtra("url"));

        click(main, R.id.btn_main_scan);
        // The third option of the scan dialog opens the user's own code screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.lin_2code_3).performClick();
        Activity mine = Start.launch(screen(main));
        assertEquals("张大田", text(mine, R.id.tv_person_name));
        // The area text joins the province and the city.
        assertEquals("浙江省杭州市", text(mine, R.id.tv_person_area));
        Activity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.tv_set_code);
        Activity code = Start.launch(next(set));
        assertTrue(until(() -> "张大田".equals(text(code, R.id.text_person_code_name))));
        // The code screen shows the user's id, 1, beside the name, which loads asynchronously.
        assertEquals("1", text(code, R.id.text_person_code_id));
    }

    /** The scanner decodes a camera frame that shows a QR code and returns its text. */
    @Test
    public void captureDecodesFrame() throws Exception {
        Activity cap = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // The scanner's private camera field is read by reflection so the shadow camera can be fed
        // a frame.
        Camera camera = ReflectionHelpers.getField(cap, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is square, with the preview height as its side, so it fits the frame
        // height; only columns below its width carry modules.
        BitMatrix qr = new QRCodeWriter().encode("YN0001", BarcodeFormat.QR_CODE, size.height, size.height);
        // YUV 4:2:0 size, width times height times 3/2; for 640x480 that is 460800 bytes, of which
        // only the first 307200 (luminance) are written below.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
        // The shadow camera hands the frame to the preview callback the activity registered.
        shadowOf(camera).invokePreviewCallback(frame);
        // Decoding is asynchronous; the activity then finishes with RESULT_OK and the text in the
        // QR_CODE extra.
        assertTrue(until(cap::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(cap).getResultCode());
        assertEquals("YN0001", shadowOf(cap).getResultIntent().getStringExtra("QR_CODE"));
    }

    /** Cancel the account through the four steps; it can no longer log in. */
    @Test
    public void cancelAccount() throws Exception {
        String m = "13800000001";
        logIn(m);
        Activity set = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
        // Waits until the account page has loaded before choosing the cancellation entry.
        assertTrue(until(() -> set.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE));
        click(set, R.id.lin_account_set_02);
        Activity step1 = Start.launch(next(set));
        assertTrue(until(() -> step1.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE));
        // btn_02 on the first cancellation step moves on to step 2.
        click(step1, R.id.btn_02);
        Activity step2 = Start.launch(next(step1));
        // Step 2 shows the mobile and requests an SMS on its own; the test waits for the code
        // without clicking anything.
        assertEquals(m, text(step2, R.id.tv_phone));
        assertTrue(until(() -> Backend.lastSms(m) != null));
        PassWordLayout pass = step2.findViewById(R.id.passLayout);
        // PassWordLayout takes input through its InputConnection; committing the full code submits
        // it and opens step 3.
        pass.onCreateInputConnection(new EditorInfo()).commitText(Backend.lastSms(m), 1);
        Activity step3 = Start.launch(waitNext(step2));
        assertTrue(until(() -> step3.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE));
        click(step3, R.id.btn_02);
        // Confirming step 3 opens Cancellation04Activity, deletes the backend user row and clears
        // memberId.
        assertEquals(Cancellation04Activity.class.getName(), waitNext(step3).getComponent().getClassName());
        assertNull(Backend.find("users", "mobile", m));
        assertEquals("", sp.getStringValues("memberId"));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_login_phone, m);
        type(login, R.id.edt_login_pass, "123456");
        click(login, R.id.btn_login);
        // The old credentials are then refused with the backend's error message as a toast.
        assertTrue(until(() -> "账号或密码错误".equals(toast())));
    }

    // ---------- rules ----------

    /** SMS codes: 6 digits; the mobile is checked before any request; registered / unknown mobiles
     *  refused; a wrong code refused at registration and at cancellation, which needs the code. */
    @Test
    public void smsCodeRules() throws Exception {
        Activity reg = Robolectric.buildActivity(ResgisterActivity.class).setup().get();
        // A ten-digit number fails the local check.
        type(reg, R.id.edt_phoneNum, "1380000001");
        click(reg, R.id.btn_getcode);
        // A short idle replaces polling because the rejection happens without any request.
        Start.idle(500);
        assertEquals(reg.getString(R.string.toast_resgiter_phone), toast());
        // An empty SMS record proves no request reached the backend.
        assertTrue(Backend.sms.isEmpty());
        // A mobile that is already registered is refused by the backend.
        type(reg, R.id.edt_phoneNum, "13800000002");
        click(reg, R.id.btn_getcode);
        assertTrue(until(() -> "该手机号已注册".equals(toast())));
        type(reg, R.id.edt_phoneNum, NEW);
        click(reg, R.id.btn_getcode);
        assertTrue(until(() -> Backend.lastSms(NEW) != null));
        // Codes are exactly six digits.
        assertTrue(Backend.lastSms(NEW).matches("\\d{6}"));
        // wrong adds one modulo a million and keeps six digits, e.g. 123456 becomes 123457 and
        // 999999 becomes 000000, so it never equals the real code.
        type(reg, R.id.edt_getcode, wrong(Backend.lastSms(NEW)));
        click(reg, R.id.img_agree);
        click(reg, R.id.btn_sign);
        assertTrue(until(() -> "验证码错误".equals(toast())));
        // A refused code starts no screen.
        assertNull(next(reg));
        // The same refusal is checked against the endpoint directly.
        assertEquals("验证码错误", post("User/member_reg", "username", NEW, "code", wrong(Backend.lastSms(NEW)),
                "password", "abc123").getString("message"));

        // Find-back refuses a mobile that has no account.
        Activity find = Robolectric.buildActivity(FindBackActivity.class).setup().get();
        type(find, R.id.edt_findback_phone, "13900000008");
        click(find, R.id.btn_findback_getmessage);
        assertTrue(until(() -> "该手机号未注册".equals(toast())));

        String m = "13800000001";
        logIn(m);
        // Step 2 is launched directly with the mobile and username extras it reads.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Cancellation02Activity.class)
                .putExtra("mobile", m).putExtra("username", m);
        Activity step2 = Start.launch(i);
        assertTrue(until(() -> Backend.lastSms(m) != null));
        ((PassWordLayout) step2.findViewById(R.id.passLayout)).onCreateInputConnection(new EditorInfo())
                .commitText(wrong(Backend.lastSms(m)), 1);
        // A wrong code on step 2 is refused and opens no next step.
        assertTrue(until(() -> "验证码错误".equals(toast())));
        assertNull(next(step2));
        // Calling cancellation without having passed the SMS step is refused, and the user row
        // survives.
        JSONObject r = post("User/cancellation", "userId", "1", "token", sp.getStringValues("token"));
        assertEquals("请先完成手机验证", r.getString("message"));
        assertNotNull(Backend.find("users", "mobile", m));
    }

    /** Token check: a token the stand-in no longer knows (here: the account logged in elsewhere) gets
     *  510 from the account endpoints; the person tab then ends the session and asks to log in. */
    @Test
    public void tokenRules() throws Exception {
        logIn("13800000001");
        String old = sp.getStringValues("token");
        // A second log-in through post issues a new token, which makes the one in the preferences
        // unknown to the backend.
        assertEquals("200", post("User/member_login", "mobile", "13800000001", "password", "123456").getString("code"));
        // Each listed endpoint answers code 510 to the old token.
        for (String path : new String[] {"User/resetpwd", "User/member_update_password", "User/GetUserQrcode",
                "User/cancellation_privcy", "User/cancellation"})
            assertEquals(path, "510", post(path, "userId", "1", "token", old).getString("code"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txt_main_person);
        // The person tab's request fails on the stale token, so the app clears memberId and shows
        // the log-out dialog.
        assertTrue(until(() -> sp.getStringValues("memberId").isEmpty()));
        assertEquals(main.getString(R.string.dialog_out_login), dialogText());
        assertEquals(main.getString(R.string.tv_person_01), text(main, R.id.tv_person_name));
        // Submitting that dialog opens the login screen; the scan button, with no session, opens
        // it too.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals(LoginActivity.class.getName(), screen(main).getComponent().getClassName());
        click(main, R.id.btn_main_scan);
        assertEquals(LoginActivity.class.getName(), screen(main).getComponent().getClassName());
    }

    /** Required fields: checked on the screens before any request, and by the stand-in (500);
     *  a wrong or missing old password. */
    @Test
    public void requiredFields() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty phone is refused locally; then an empty password; then a wrong password is
        // refused by the backend and no session is stored.
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.login_x_phone_null), toast());
        type(login, R.id.edt_login_phone, "13800000001");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.login_x_pass_null), toast());
        type(login, R.id.edt_login_pass, "654321");
        click(login, R.id.btn_login);
        assertTrue(until(() -> "账号或密码错误".equals(toast())));
        assertEquals("", sp.getStringValues("memberId"));

        // ResetPassActivity is launched directly with the extras it reads; mismatched passwords
        // are refused locally.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ResetPassActivity.class)
                .putExtra("type", 2).putExtra("username", NEW).putExtra("code", "123456");
        Activity set = Start.launch(i);
        type(set, R.id.edt_reset_pass, "abc123");
        type(set, R.id.edt_reset_repass, "abc124");
        click(set, R.id.btn_reset_done);
        assertEquals(set.getString(R.string.reset_pass_x_pass_differ), toast());

        // A wrong old password is refused, and the stored password stays 123456.
        logIn("13800000001");
        Activity update = Robolectric.buildActivity(UpdatePWDActivity.class).setup().get();
        type(update, R.id.edt_update_oldpass, "000000");
        type(update, R.id.edt_reset_pass, "new222");
        type(update, R.id.edt_reset_repass, "new222");
        click(update, R.id.btn_reset_done);
        assertTrue(until(() -> "原密码错误".equals(toast())));
        assertEquals("123456", Backend.find("users", "uid", "1").getString("password"));

        logIn(NEW); // an account without a password: told to set one, not asked for the old one
        Activity account = Robolectric.buildActivity(AccountSetActivity.class).setup().get();
        assertTrue(until(() -> account.findViewById(R.id.ll_border).getVisibility() == View.VISIBLE));
        // For this account the first entry shows a dialog instead of opening the change-password
        // screen.
        click(account, R.id.lin_account_set_01);
        assertEquals(account.getString(R.string.account_set_02), dialogText());
        assertNull(next(account));

        // Direct posts with required fields missing: log-in without a password, registration
        // without a password, binding without a code.
        assertEquals("请输入密码", post("User/member_login", "mobile", "13800000001").getString("message"));
        assertEquals("500", post("User/member_reg", "username", NEW, "code", "1").getString("code"));
        assertEquals("500", post("User/mobile_bind", "mobile", NEW).getString("code"));
    }

    // ---------- helpers ----------

    static String wrong(String code) { return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000); }

    /** a form post to the stand-in, as the app makes it */
    static JSONObject post(String path, String... kv) throws Exception {
        // kv alternates names and values, e.g. ("a","1","b","2") gives two units; an odd count
        // makes kv[i + 1] throw ArrayIndexOutOfBoundsException.
        List<HttpPostUnit> l = new ArrayList<HttpPostUnit>();
        for (int i = 0; i < kv.length; i += 2) l.add(new HttpPostUnit(kv[i], kv[i + 1]));
        // The reply body is parsed as JSON; a reply that is not JSON throws JSONException.
        return new JSONObject(comFunction.getDataFromServer(path, l, RuntimeEnvironment.getApplication()));
    }

    /** the next screen started (skipping the permission requests) */
    static Intent screen(Activity a) {
        Intent i;
        // Intents without a component are permission requests and are skipped; null means the
        // queue ran out.
        do i = next(a); while (i != null && i.getComponent() == null);
        return i;
    }

    /** logged in as the app keeps it: memberId and token in the preferences */
    void logIn(String mobile) throws Exception {
        // Accounts.signIn returns the user row with a fresh token; storing uid and token is all
        // the app needs to count as logged in.
        JSONObject u = Accounts.signIn(mobile);
        sp.updateSp("memberId", u.getString("uid"));
        sp.updateSp("token", u.getString("token"));
    }

    /** the screen started the scanner; hand it the scanner's result as the activity result would */
    static void scanned(Activity a, String text) {
        ShadowActivity.IntentForResult scan;
        // Skips permission-request starts; the first started activity with a component is expected
        // to be the scanner.
        do scan = shadowOf(a).getNextStartedActivityForResult(); // after the permission requests
        while (scan.intent.getComponent() == null);
        while (next(a) != null) ; // the same starts, in the list of started activities
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Delivers the result as CaptureActivity would, with RESULT_OK and the QR_CODE extra.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QR_CODE", text));
    }

    /**
     * Sets the text directly, so no key events are generated.
     */
    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /**
     * Returns null when the view is absent, so polling conditions stay false instead of throwing.
     */
    static String text(Activity a, int id) {
        TextView t = a.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Waits for TestProcess.ready before clicking, so earlier asynchronous work has landed.
     */
    static void click(Activity a, int id) throws Exception { TestProcess.ready(); a.findViewById(id).performClick(); }

    /**
     * Pops one intent from the shadow queue; each call consumes it, and null means none is left.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /** the next activity the screen starts, waiting for its request */
    static Intent waitNext(Activity a) throws Exception {
        // A one-element array lets the lambda hand back the intent it found; the failure message
        // carries the latest toast.
        Intent[] i = new Intent[1];
        assertTrue("no screen opened; toast: " + toast(), until(() -> (i[0] = next(a)) != null));
        return i[0];
    }

    /**
     * Message text of the newest dialog; it throws if no dialog has been shown.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlg_message)).getText().toString();
    }

    /**
     * Text of the latest toast, or null when none has been shown since the reset.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Polling is delegated to TestProcess.until; the result is false if the condition never holds.
     */
    static boolean until(Callable<Boolean> c) throws Exception { return TestProcess.until(c); }
}
