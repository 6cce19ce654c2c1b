/*
 * Binds a phone number to the account named by the launching intent's "id" extra, in two server
 * steps. Tapping the get-code button checks the phone field and the network, then CheckPhoneTask
 * posts mobile and connectId to User/mobile_bind. On a success code it starts a Timer whose ticks
 * go through the Handler to lock that button for one minute. Tapping submit requires both fields
 * and runs CheckCodeTask, which posts mobile and code to User/sms_check_num and, on success, hands
 * the returned data to ToJson before closing the screen. Each task field doubles as an in-flight
 * flag, and the shared wait dialog is shown and dismissed around each request.
 */
package com.telbetro.yinongbao.activity.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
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

public class BindingActivity extends Activity implements View.OnClickListener {
    private RelativeLayout rl_back;
    private ImageView img_header_back;
    private TextView tv_header_title;

    /** 完成按钮 */
    private Button btn_submit;

    /** 获取验证码按钮控件 */
    private Button btn_getcode;

    /** 获取验证码计时器 */
    private Timer timer;

    /**
     * 获取验证码秒计数器：初始值为1分钟：每秒减1
     */
    private int minute = 60;
    /** 手机号 */
    private ContainsEmojiEditText edt_phone;
    private ContainsEmojiEditText edt_code;

    /**
     * Single wait dialog shared by both tasks: each shows it in onPreExecute and dismisses it in
     * onPostExecute only if it is still showing.
     */
    private DialogWait pd;
    /**
     * Read once in onCreate from the launching intent's "id" extra and sent unchanged as connectId
     * in the bind request.
     */
    private String connectId;
    /**
     * 获取验证码计时器:每秒将minute-1并通过handler更新获取验证码按钮，倒计时结束时恢复按钮，
     * 将minute重新置为1分钟并关闭计时器；
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // what == 1 means the countdown is still running, so the button shows the remaining
            // seconds and cannot be clicked; any other value ends the lockout. Example: the first
            // tick fires at once and turns 60 into 59, so the button reads 59 first and 1 last,
            // and the tick after that restores it about 59 seconds after the start.
            if (msg.what == 1)
            {
                btn_getcode.setTextColor(ColorHelper
                        .getGrayHint(BindingActivity.this));
                btn_getcode.setText(minute + ""
                        + getString(R.string.tv_findback_recode));
                btn_getcode.setClickable(false);
                btn_getcode.setBackgroundResource(R.drawable.cg_gary_line2);
            } else
            {
                btn_getcode.setTextColor(getResources().getColor(
                        R.color.main_blue));
                btn_getcode.setText(getString(R.string.tv_findback_getcode));
                btn_getcode.setClickable(true);
                btn_getcode.setBackgroundResource(R.drawable.bg_blue);
                // Cancelling here, on the main thread, stops further ticks, and resetting minute
                // to 60 lets the next successful bind request start a full countdown.
                timer.cancel();
                minute = 60;
            }

        }
    };

    /** 手机号校验 */
    private CheckPhoneTask checkPhoneTask;

    /** 验证码校验 */
    private CheckCodeTask checkCodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(BindingActivity.this);
        setContentView(R.layout.activity_binding);
        pd = new DialogWait(BindingActivity.this);
        // getExtras must be non-null here, so the screen has to be started with an intent that
        // carries extras; a missing "id" key just leaves connectId null.
        Bundle bundle = getIntent().getExtras();
        connectId = bundle.getString("id");
        // Header and form views are looked up only after setContentView, which they depend on.
        initHeader();
        initBorder();
    }

    private void initHeader() {
        tv_header_title = (TextView) findViewById(R.id.tv_header_title);
        tv_header_title.setText(getString(R.string.binding_title));
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        img_header_back = (ImageView) findViewById(R.id.img_header_back);
        img_header_back.setImageResource(R.mipmap.web_finish);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The header back area and the hardware back key both open LoginActivity before
                // finishing, rather than simply popping this screen.
                new IntentToOther(BindingActivity.this, LoginActivity.class,
                        null);
                finish();
            }
        });
    }

    /**
     * 重写了物理回退键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so holding the key does not open
        // LoginActivity repeatedly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            new IntentToOther(BindingActivity.this, LoginActivity.class, null);
            finish();
        }
        return false;
    }

    private void initBorder() {
        btn_submit = (Button) findViewById(R.id.btn_findback_done);
        btn_getcode = (Button) findViewById(R.id.btn_findback_getmessage);
        edt_phone = (ContainsEmojiEditText) findViewById(R.id.edt_findback_phone);
        edt_code = (ContainsEmojiEditText) findViewById(R.id.edt_findback_getmessage);
        btn_submit.setOnClickListener(BindingActivity.this);
        btn_getcode.setOnClickListener(BindingActivity.this);
    }

    /**
     * 检查手机号是否已填写
     */
    private boolean check() {
        // Trimming first means a field holding only spaces counts as empty.
        if (comFunction.isNullorSpace(edt_phone.getText().toString().trim())) {
            comFunction.toastMsg(getString(R.string.binding_hing_01), BindingActivity.this);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_findback_done:
                // Both fields are validated before verifying, and phone is checked first, so its
                // hint wins when both are blank.
                if (comFunction.isNullorSpace(edt_phone.getText().toString().trim())) {
                    comFunction.toastMsg(getString(R.string.binding_hing_01), BindingActivity.this);
                    return;
                }

                if (comFunction.isNullorSpace(edt_code.getText().toString().trim())) {
                    comFunction.toastMsg(getString(R.string.binding_hing_02), BindingActivity.this);
                    return;
                }
                // getCode runs the verification request (CheckCodeTask), not the SMS request.
                getCode();
                break;
            case R.id.btn_findback_getmessage:
                // The SMS request goes through the bind endpoint, and the countdown starts only
                // once that call returns a success code.
                if (check())
                    doCheckPhone();
                break;
            default:
                break;
        }
    }

    private void initTimer() {
        // A new Timer is created on each successful bind request; the field refers to the latest
        // one, which is the one handleMessage and onDestroy cancel.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                // minute is decremented on the timer thread and read by handleMessage on the main
                // thread; at 1 it is not decremented, and the what = 0 message ends the countdown.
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

    /**
     * 验证码校验检测
     */
    private void getCode() {
        if (comFunction.isWiFi_3G(BindingActivity.this)) {
            // A non-null task means a verification request is still in flight, so repeated taps
            // are ignored until onPostExecute clears the field.
            if (checkCodeTask == null) {
                checkCodeTask = new CheckCodeTask();
                checkCodeTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), BindingActivity.this);
        }
    }

    /**
     * 手机号校验检测
     */
    private void doCheckPhone() {
        // Without WiFi or mobile data no task starts and only the network toast is shown; the same
        // null-field guard as in getCode blocks duplicate requests.
        if (comFunction.isWiFi_3G(BindingActivity.this)) {
            if (checkPhoneTask == null) {
                checkPhoneTask = new CheckPhoneTask();
                checkPhoneTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), BindingActivity.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(BindingActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(BindingActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is null if no bind request has succeeded yet; cancelling it and clearing the
        // handler's queue keeps late ticks from touching the button after the activity is gone.
        if (timer != null)
            timer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 手机校验检测
     */
    private class CheckPhoneTask extends AsyncTask<String, Void, Void> {
        private String data;
        private String code;
        private String message;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // The phone text is sent untrimmed, unlike in the check that gates this task.
            paramsList.add(new HttpPostUnit("mobile", edt_phone.getText().toString()));
            paramsList.add(new HttpPostUnit("connectId", connectId));
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs on the background thread; a null reply leaves message null, which onPostExecute
            // reports as a network failure.
            String requery = comFunction.getDataFromServer("User/mobile_bind", paramsList, BindingActivity.this);
            System.out.println("requery: " + requery);
            if (requery == null) {
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                data = jobj.getString("data");
                // message is read last, so if parsing throws on any earlier key it stays null, and
                // the network toast is shown instead of a server message.
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing the field first lets doCheckPhone start a new request on the next tap.
            checkPhoneTask = null;
            if (message != null) {
                // code is always set when message is, since both come from the same parse, in that
                // order.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    initTimer();
                }
                // The server's message is shown for both success and failure codes.
                comFunction.toastMsg(message, BindingActivity.this);
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        BindingActivity.this);
            }
            if (pd.isShowing())
                pd.dismiss();
        }
    }

    private class CheckCodeTask extends AsyncTask<Void, Void, Void> {

        private String data;
        private String code;
        private String message;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private JSONObject jobj_data;
        private String first;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("mobile", edt_phone.getText().toString()));
            paramsList.add(new HttpPostUnit("code", edt_code.getText().toString()));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String requery = comFunction.getDataFromServer("User/sms_check_num", paramsList, BindingActivity.this);
            System.out.println("requery: " + requery);
            if (requery == null) {
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                data = jobj.getString("data");
                message = jobj.getString("message");
                // On success the data value is parsed again as a JSON object to read the optional
                // first flag; a missing flag is swallowed and leaves first null.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jobj_data = new JSONObject(jobj.getString("data"));
                    try {
                        first = jobj_data.getString("first");
                    } catch (Exception e) {

                    }
                    ToJson toJson = new ToJson();
                    // The whole data string, the same text parsed just above, is passed to
                    // ToJson.toLoginJson along with this activity.
                    String userid = jobj.getString("data");
                    toJson.toLoginJson(userid, BindingActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in this block clears code, including a data value that is not an
                // object under a success code. onPostExecute then shows the network toast even if
                // the server's message was already read.
                code = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            checkCodeTask = null;
            if (code != null) {

                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // Only a first value of exactly "1" opens ChooseAttentionActivity; in every
                    // success case the screen finishes and the server message is shown.
                    if ("1".equals(first)) {
                        new IntentToOther(BindingActivity.this, ChooseAttentionActivity.class, null);
                    }
                    finish();
                    comFunction.toastMsg(message, BindingActivity.this);
                } else {
                    comFunction.toastMsg(message, BindingActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), BindingActivity.this);
            }
            if (pd.isShowing())
                pd.dismiss();
        }
    }

}
