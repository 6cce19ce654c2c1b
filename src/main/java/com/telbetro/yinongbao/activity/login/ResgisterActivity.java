/*
 * Registration screen: the user enters a phone number, passes a Geetest captcha to get an SMS
 * code, then submits phone, code and an optional referee so the server can check the code before
 * the flow moves on to ResetPassActivity. Tapping the get-code button validates the phone and
 * starts the captcha SDK; its button callback runs RequestAPI1 to fetch the challenge, and its
 * dialog result is passed to CheckPhoneTask, which asks the server to send the SMS and, on
 * success, starts a countdown. The sign button validates the fields and the agreement tick and
 * runs ResgiterTask. The three tasks share the wait dialog pd and the form fields. ResgiterTask
 * and CheckPhoneTask are each kept to one running instance by a null check on their field, which
 * is cleared when the task ends.
 */
package com.telbetro.yinongbao.activity.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogAgree;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.MD5Util;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 注册
 *
 */

public class ResgisterActivity extends Activity implements View.OnClickListener {

    private static String TAG = "ResgisterActivity";
    private RelativeLayout rl_back;
    private ContainsEmojiEditText mEdtPhone;// 输入手机号
    private ContainsEmojiEditText mGetIdentCodeEditText; // 验证码
    private ContainsEmojiEditText mRefereeNumEditText; // 推荐人
    private Button mSignButton; // 注册
    private Button btn_getcode;
    private ResgiterTask resgiterTask;
    private CheckPhoneTask checkPhoneTask;
    private Timer timer;
    private ImageView img_agree;
    /**
     * Whether the user agreement is ticked; it starts false in initBorder, flips on each tap of
     * img_agree, and check() refuses to register while it is false.
     */
    private boolean agree;
    private int onpress = 0;
    private SPreferences iSPreferences;
    private DialogWait pd;
    /**
     * Seconds left before the get-code button is enabled again; initTimer resets it to 60 and the
     * timer thread lowers it.
     */
    private int minute = 60;
    private GT3GeetestUtils gt3GeetestUtils;
    private GT3ConfigBean gt3ConfigBean;
    /**
     * Built on the main thread with the activity, so its messages run on the UI thread; the timer
     * thread posts here instead of touching the button itself. what 1 shows the seconds left and
     * locks the button; any other value unlocks it and stops the timer.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Example: minute starts at 60 and the first tick runs at once, so the button shows
            // 59, then 58 each second down to 1; on the next tick minute is 1, what is 0 and the
            // button is restored, about 59 seconds after the SMS was sent.
            if (msg.what == 1) {
                btn_getcode.setTextColor(ColorHelper.getGrayHint(ResgisterActivity.this));
                btn_getcode.setText(minute + getString(R.string.tv_findback_recode));
                btn_getcode.setClickable(false);
                btn_getcode.setBackgroundResource(R.drawable.cg_gary_line2);
            } else {
                btn_getcode.setTextColor(getResources().getColor(R.color.main_blue));
                btn_getcode.setText(getString(R.string.tv_findback_getcode));
                btn_getcode.setClickable(true);
                btn_getcode.setBackgroundResource(R.drawable.bg_blue);
                timer.cancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_register);
        gt3GeetestUtils = new GT3GeetestUtils(this);
        iSPreferences = new SPreferences(this);
        pd = new DialogWait(this);
        initHeader();
        initBorder();
    }

    /**
     * 顶部返回
     */
    private void initHeader() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        // Leaving by the header back arrow closes this screen and opens the login screen, as the
        // back key and the login link do.
        rl_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                new IntentToOther(ResgisterActivity.this, LoginActivity.class, null);
            }
        });
    }

    // 添加返回键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so a held key does not open the
        // login screen several times; the event is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            new IntentToOther(ResgisterActivity.this, LoginActivity.class, null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initBorder() {
        mEdtPhone = (ContainsEmojiEditText) findViewById(R.id.edt_phoneNum);
        mGetIdentCodeEditText = (ContainsEmojiEditText) findViewById(R.id.edt_getcode);
        mRefereeNumEditText = (ContainsEmojiEditText) findViewById(R.id.edt_refereenum);
        btn_getcode = (Button) findViewById(R.id.btn_getcode);
        mSignButton = (Button) findViewById(R.id.btn_sign);
        btn_getcode.setOnClickListener(this);
        mSignButton.setOnClickListener(this);
        findViewById(R.id.txt_login_login).setOnClickListener(this);
        img_agree = (ImageView) findViewById(R.id.img_agree);
        img_agree.setOnClickListener(this);
        agree = false;
        TextView text02 = (TextView) findViewById(R.id.tv_agree);
        // The agreement text is styled and filled in by DialogAgree from the hint string.
        DialogAgree.setText(this, text02, getString(R.string.agree_hint_03), "");
    }

    /**
     * 设置自定义验证回调信息
     */
    private void customVerity() {
        // A new config is built on every get-code tap and handed to the SDK, so each attempt
        // starts a fresh captcha flow.
        gt3ConfigBean = new GT3ConfigBean();
        gt3ConfigBean.setPattern(1);
        gt3ConfigBean.setCanceledOnTouchOutside(false);
        gt3ConfigBean.setLang(null);
        // Both the request timeout and the web view timeout are 10000 milliseconds (10 s).
        gt3ConfigBean.setTimeout(10000);
        gt3ConfigBean.setWebviewTimeout(10000);
        gt3ConfigBean.setListener(new GT3Listener() {

            @Override
            public void onApi1Result(String result) {
                Log.e(TAG, "GT3BaseListener-->onApi1Result-->" + result);
            }

            @Override
            public void onDialogReady(String result) {
                Log.e(TAG, "GT3BaseListener-->onDialogReady-->" + result);
            }

            // The dialog result is the JSON that CheckPhoneTask reads geetest_challenge,
            // geetest_seccode and geetest_validate from; passing it on sends the SMS request.
            @Override
            public void onDialogResult(String result) {
                Log.e(TAG, "GT3BaseListener-->onDialogResult-->" + result);
                doCheckPhone(result);
            }

            @Override
            public void onApi2Result(String result) {
                Log.e(TAG, "GT3BaseListener-->onApi2Result-->" + result);
            }

            @Override
            public void onStatistics(String result) {
                Log.e(TAG, "GT3BaseListener-->onStatistics-->" + result);
            }

            @Override
            public void onClosed(int closeCode) {
                Log.e(TAG, "GT3BaseListener-->onClosed-->" + closeCode);
            }

            @Override
            public void onSuccess(String result) {
                Log.e(TAG, "GT3BaseListener-->onSuccess-->" + result);
            }

            @Override
            public void onFailed(GT3ErrorBean errorBean) {
                Log.e(TAG, "GT3BaseListener-->onFailed-->" + errorBean.toString());
            }

            @Override
            public void onButtonClick() {
                // The first step of the custom flow: fetch the challenge data from the server,
                // which RequestAPI1 then gives back to the SDK.
                new RequestAPI1().execute();
            }
        });
        gt3GeetestUtils.init(gt3ConfigBean);
        // init must come before startCustomFlow so the SDK has the listener and settings when the
        // flow begins.
        gt3GeetestUtils.startCustomFlow();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_getcode:
                // The captcha only starts when the phone number passes the mobile format check.
                if (checkPhone())
                    customVerity();
                break;
            case R.id.btn_sign:
                // Registration needs a non-empty phone, a non-empty code and the agreement ticked;
                // the phone format is not checked again here.
                if (check()) //验证网络连接并将信息发出
                    resgiter();
                break;
            case R.id.img_agree:
                agree = !agree;
                img_agree.setImageResource(agree ? R.mipmap.img_agree : R.mipmap.img_agree_un);
                break;
            case R.id.txt_login_login:
                finish();
                new IntentToOther(ResgisterActivity.this, LoginActivity.class, null);
                break;
            default:
                break;
        }
    }

    /**
     * 校验手机号
     *
     * @return
     */
    private boolean checkPhone() {
        // Shows a toast and returns false when the text is not a valid mobile number, so the
        // caller stops.
        if (!comFunction.isMobile(mEdtPhone.getText().toString())) // 验证手机号
        {
            comFunction.toastMsg(getString(R.string.toast_resgiter_phone), ResgisterActivity.this);
            return false;
        }
        return true;
    }

    /**
     * 校验手机号 验证码 协议勾选
     *
     * @return
     */
    private boolean check() {
        // Checks run in order phone, code, agreement, and only the first failure is shown as a
        // toast.
        if (comFunction.isNullorSpace(mEdtPhone.getText().toString())) // 手机号空
        {
            comFunction.toastMsg(getString(R.string.toast_resgiter_phone_null), ResgisterActivity.this);
            return false;
        }
        if (comFunction.isNullorSpace(mGetIdentCodeEditText.getText().toString())) // 验证码空
        {
            comFunction.toastMsg(getString(R.string.toast_resgiter_code_null), ResgisterActivity.this);
            return false;
        }
        if (!agree)
        {
            comFunction.toastMsg(getString(R.string.toast_login_not_agree), ResgisterActivity.this);
            return false;
        }
        return true;
    }

    /**
     * 注册
     */
    private void resgiter() {
        if (comFunction.isWiFi_3G(ResgisterActivity.this)) {
            // A tap while a request is still running is ignored, since resgiterTask stays set
            // until its onPostExecute.
            if (resgiterTask == null) {
                resgiterTask = new ResgiterTask();
                resgiterTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), ResgisterActivity.this);
        }
    }

    private void doCheckPhone(String arg) {
        if (comFunction.isWiFi_3G(ResgisterActivity.this)) {
            // Same one-at-a-time guard as resgiter(); the captcha result of a second attempt is
            // dropped while the first request runs.
            if (checkPhoneTask == null) {
                checkPhoneTask = new CheckPhoneTask();
                checkPhoneTask.execute(arg);
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), ResgisterActivity.this);
        }
    }

    /**
     * 注册
     */
    private class ResgiterTask extends AsyncTask<Void, Void, Void> {
        private JSONObject jobj_data;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;
        private String code;
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            // The form values are read here on the UI thread, so the background step uses a
            // snapshot of what was typed when the task started.
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("mobile", mEdtPhone.getText().toString())); // 账号
            paramsList.add(new HttpPostUnit("referee", mRefereeNumEditText.getText().toString()));//推荐人号
            paramsList.add(new HttpPostUnit("code", mGetIdentCodeEditText.getText().toString())); // 验证码
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Asks the server to check the SMS code for the number; a null result leaves message
            // null, which onPostExecute reports as a network error.
            String result = comFunction.getDataFromServer("User/sms_check_num", paramsList, ResgisterActivity.this);
            Log.i("sss", "==>" + result);
            if (result == null)
                return null;
            try {
                // code is read before message, so a parse failure or a missing key leaves message
                // null, and a non-null message means code was set too.
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first so the sign button can start a new task even if the steps below fail.
            resgiterTask = null;
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The entered phone, code and referee are handed on with the register type
                    // flag so the next screen can finish the sign-up.
                    Bundle bundle = new Bundle();
                    bundle.putString("username", mEdtPhone.getText().toString());
                    bundle.putString("code", mGetIdentCodeEditText.getText().toString());
                    bundle.putString("referee", mRefereeNumEditText.getText().toString());
                    bundle.putInt("type", ResetPassActivity.TYPE_REGISTER);//注册标志
                    new IntentToOther(ResgisterActivity.this, ResetPassActivity.class, bundle);
                    ResgisterActivity.this.finish();
                } else {
                    comFunction.toastMsg(message, ResgisterActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), ResgisterActivity.this);
            }
            // The wait dialog is closed on every outcome, success, server error or no reply.
            if (pd.isShowing())
                pd.dismiss();
        }
    }

    /**
     * 获取验证码
     */
    private class CheckPhoneTask extends AsyncTask<String, Void, Void> {
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;
        private String code;
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("mobile", mEdtPhone.getText().toString())); // 账号
            // The device id is the MD5 of the MAC address, the same value RequestAPI1 sends, so
            // the server can match the captcha to this device.
            paramsList.add(new HttpPostUnit("deviceId", MD5Util.getMD5(Regular.getMacAddress(ResgisterActivity.this))));// Mac地址
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                // Parsing the SDK result runs in the background; if it fails, the exception is
                // swallowed and the SMS request is still sent with only the captcha fields added
                // before the failure.
                JSONObject temp_object = new JSONObject(args[0]);
                paramsList.add(new HttpPostUnit("geetest_challenge", temp_object.getString("geetest_challenge")));
                paramsList.add(new HttpPostUnit("geetest_seccode", temp_object.getString("geetest_seccode")));
                paramsList.add(new HttpPostUnit("geetest_validate", temp_object.getString("geetest_validate")));
            } catch (Exception e) {
            }
            String result = comFunction.getDataFromServer("User/sms_send_reg", paramsList, ResgisterActivity.this);
            Log.i("ss", "==>arg" + args[0]);
            Log.i("ss", "==>arg" + result);
            if (result == null)
                return null;
            try {
                // As in ResgiterTask, a non-null message implies code was parsed.
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the result is handled, so the next get-code tap can start a new
            // request.
            checkPhoneTask = null;
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // Only a successful send starts the countdown that locks the get-code button.
                    initTimer();
                    gt3GeetestUtils.showSuccessDialog();//验证成功，显示二次验证结果
                } else {
                    gt3GeetestUtils.showFailedDialog();//验证失败，显示二次验证结果
                    comFunction.toastMsg(message, ResgisterActivity.this);
                }
            } else {
                // A missing or unreadable reply also closes the captcha with its failed dialog,
                // then shows the network error toast.
                gt3GeetestUtils.showFailedDialog();
                comFunction.toastMsg(getString(R.string.toast_net_link), ResgisterActivity.this);
            }
            if (pd.isShowing())
                pd.dismiss();
        }
    }

    private void initTimer() {
        // 每次重新获取验证码时重新开始倒计时
        minute = 60;
        timer = new Timer();
        // Ticks run on the Timer's own thread every 1000 milliseconds, starting at once; each tick
        // lowers minute while it is above 1 and then posts what 0, which makes the handler cancel
        // this timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                android.os.Message msg = new android.os.Message();
                if (minute > 1) {
                    minute--;
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }
                handler.sendMessage(msg);
            }
        }, 0, 1000);
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the captcha SDK, stops the countdown and drops queued handler messages, so no
        // tick touches the button after the screen is gone.
        gt3GeetestUtils.destory();
        if (timer != null)
            timer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches the captcha challenge for the first step of the custom flow and hands the JSON to
     * the SDK.
     */
    class RequestAPI1 extends AsyncTask<Void, Void, JSONObject> {

        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("deviceId", MD5Util.getMD5(Regular.getMacAddress(ResgisterActivity.this))));
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Only the hashed device id is posted to get the challenge.
            String result = comFunction.getDataFromServer("User/reg_geetest", paramsList, ResgisterActivity.this);
            Log.e(TAG, "doInBackground: " + result);
            JSONObject obj_res;
            // If the reply cannot be parsed, null is passed on to the SDK instead of a JSON
            // object.
            try {
                obj_res = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
                obj_res = null;
            }
            return obj_res;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.i(TAG, "RequestAPI1-->onPostExecute: " + result);
            gt3ConfigBean.setApi1Json(result);
            // Setting the API 1 JSON before getGeetest lets the SDK go on to show the captcha with
            // the fetched challenge.
            gt3GeetestUtils.getGeetest();

        }
    }

}
