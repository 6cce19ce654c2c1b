/*
 * Drives the two-step password recovery screen: the user enters a phone number, passes a Geetest
 * captcha, has a verification code requested, then submits that code to move on to the reset
 * screen. Tapping the get-code button starts the captcha flow. RequestAPI1 fetches the captcha
 * registration data from the server, and the dialog's result feeds CheckPhoneTask, which asks the
 * server to send the code and then starts a 60-second button countdown. The submit button runs
 * CheckCodeTask. When the server accepts the code, that task opens ResetPassActivity with the
 * phone number and code and closes this screen. The task fields, timer, countdown counter and
 * handler are shared between these steps on the UI thread.
 */
package com.telbetro.yinongbao.activity.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.MD5Util;
import com.telbetro.yinongbao.helper.Regular;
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

public class FindBackActivity extends Activity implements OnClickListener {
	
	private static String TAG = "FindBackActivity";
	
	private RelativeLayout rl_back;
	private Button btn_submit;
	private Button btn_getcode;
	
	private ContainsEmojiEditText edt_phone;
	private ContainsEmojiEditText edt_code;
	
	/**
	 * Each field is non-null only while its request is running, so a second tap cannot start a
	 * duplicate request. The task's own onPostExecute sets it back to null.
	 */
	private CheckPhoneTask checkPhoneTask;
	private CheckCodeTask checkCodeTask;
	private Timer timer;
	/**
	 * Seconds left before the get-code button is enabled again. initTimer resets it, the timer
	 * thread lowers it, and the handler shows it on the button.
	 */
	private int minute = 60;
	private DialogWait pd;

    private GT3GeetestUtils gt3GeetestUtils;
    private GT3ConfigBean gt3ConfigBean;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_findback);

        // The Geetest helper is built here, once, because customVerity configures it and onDestroy
        // releases it. The wait dialog is shared by both server tasks.
        gt3GeetestUtils = new GT3GeetestUtils(this);
        pd = new DialogWait(this);
		
		initHeader();
		initBorder();
	}
	
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		rl_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBorder(){
		btn_submit = (Button) findViewById(R.id.btn_findback_done);
		btn_getcode = (Button) findViewById(R.id.btn_findback_getmessage);

		edt_phone = (ContainsEmojiEditText) findViewById(R.id.edt_findback_phone);
		edt_code = (ContainsEmojiEditText) findViewById(R.id.edt_findback_getmessage);
		
		btn_submit.setOnClickListener(this);
		btn_getcode.setOnClickListener(this);
		findViewById(R.id.txt_login_login).setOnClickListener(this);
	}

    /**
     * Builds a fresh captcha configuration each time the get-code button passes check(), then
     * starts the custom flow. Because the flow is custom, the SDK calls onButtonClick so this
     * class can fetch the registration data itself. Captcha timeouts are 10000 ms.
     */
    private void customVerity(){

        gt3ConfigBean = new GT3ConfigBean();
        //设置验证模式
        gt3ConfigBean.setPattern(1);
        //设置点击灰色区域是否消失
        gt3ConfigBean.setCanceledOnTouchOutside(false);
        //设置语言
        gt3ConfigBean.setLang(null);
        //设置加载webview超时时间，单位毫秒
        gt3ConfigBean.setTimeout(10000);
        //设置webview请求超时，单位毫秒
        gt3ConfigBean.setWebviewTimeout(10000);
        //设置回调监听
        gt3ConfigBean.setListener(new GT3Listener() {

            /**
             * api1结果回调
             * @param result
             */
            @Override
            public void onApi1Result(String result) {
                Log.e(TAG, "GT3BaseListener-->onApi1Result-->" + result);
            }

            /**
             * 验证码弹窗准备完成回调
             * @param result
             */
            @Override
            public void onDialogReady(String result) {
                Log.e(TAG, "GT3BaseListener-->onDialogReady-->" + result);
            }

            /**
             * 执行结果回调
             * @param result
             */
            @Override
            public void onDialogResult(String result) {
                //根据验证结果执行二次验证
                Log.e(TAG, "GT3BaseListener-->onDialogResult-->" + result);
                // The dialog result is the JSON with the challenge, seccode and validate fields.
                // It is handed straight to the step that asks the server to send the SMS code.
                doCheckPhone(result);
            }

            /**
             * api2结果回调
             * @param result
             */
            @Override
            public void onApi2Result(String result) {
                Log.e(TAG, "GT3BaseListener-->onApi2Result-->" + result);
            }

            /**
             * 统计信息
             * @param result
             */
            @Override
            public void onStatistics(String result) {
                Log.e(TAG, "GT3BaseListener-->onStatistics-->" + result);
            }

            /**
             * 验证码被关闭
             * @param num
             */
            @Override
            public void onClosed(int num) {
                Log.e(TAG, "GT3BaseListener-->onClosed-->" + num);
            }

            /**
             * 验证成功回调
             * @param result
             */
            @Override
            public void onSuccess(String result) {
                Log.e(TAG, "GT3BaseListener-->onSuccess-->" + result);
            }

            /**
             * 验证失败回调
             * @param errorBean
             */
            @Override
            public void onFailed(GT3ErrorBean errorBean) {
                Log.e(TAG, "GT3BaseListener-->onFailed-->" + errorBean.toString());
            }

            /**
             * 自定义api1回调
             */
            @Override
            public void onButtonClick() {
                // Runs the registration request off the UI thread. Its result is fed back into the
                // SDK in RequestAPI1.onPostExecute.
                new RequestAPI1().execute();
            }
        });

        // init must come before startCustomFlow so the listener and settings above are in place
        // when the flow begins.
        gt3GeetestUtils.init(gt3ConfigBean);
        //开启验证
        gt3GeetestUtils.startCustomFlow();


    }

    /**
     * Fetches the captcha registration payload from the app server, keyed by an MD5 of the device
     * MAC address, and hands it to the Geetest SDK.
     */
    class RequestAPI1 extends AsyncTask<Void, Void, JSONObject> {

        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("deviceId", MD5Util.getMD5(Regular
                    .getMacAddress(FindBackActivity.this))));
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String GET_REG_GETEST = "User/reg_geetest";
            String result = comFunction.getDataFromServer(GET_REG_GETEST,
                    paramsList, FindBackActivity.this);
            Log.e(TAG, "doInBackground: " + result);
            // If the server returns no parseable JSON, jsonObject stays null and that null is
            // passed on to the SDK.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.i(TAG, "RequestAPI1-->onPostExecute: " + jsonObject);
            // The payload must be stored on the config before getGeetest, since that call
            // continues the flow using the registration data.
            gt3ConfigBean.setApi1Json(jsonObject);
            gt3GeetestUtils.getGeetest();
        }
    }
	
	//检查输入合法性
	private boolean check(){
		// Only the phone field is checked here. The code field is empty at this stage, because the
		// code is what is being requested.
		if(comFunction.isNullorSpace(edt_phone.getText().toString().trim())){
			comFunction.toastMsg(getString(R.string.toast_login_name_null), FindBackActivity.this);
			return false;
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Submit validates the phone first, then the code, and shows one toast for the first empty
		// field. Only when both are filled does it send the code for checking.
		case R.id.btn_findback_done:
			if(comFunction.isNullorSpace(edt_phone.getText().toString().trim())){
				comFunction.toastMsg(getString(R.string.toast_login_name_null), FindBackActivity.this);
			}else if(comFunction.isNullorSpace(edt_code.getText().toString().trim())){
				comFunction.toastMsg(getString(R.string.toast_resgiter_code_null), FindBackActivity.this);
			}else{
				getCode();
			}
			break;
		case R.id.btn_findback_getmessage:
			if(check()){

				customVerity();
			}
			break;
		case R.id.txt_login_login:
			finish();
			break;
		default:
			break;
		}
	}
	
	
//验证码时间倒计
	Handler handler = new Handler(){
		// A what of 1 shows the remaining seconds and disables the button. Any other value
		// restores the blue get-code button and stops the timer, which ends the countdown.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				btn_getcode.setTextColor(ColorHelper.getGrayHint(FindBackActivity.this));
				btn_getcode.setText(minute+getString(R.string.tv_findback_recode));
				btn_getcode.setClickable(false);
				btn_getcode.setBackgroundResource(R.drawable.cg_gary_line2);
			}else {
				btn_getcode.setTextColor(getResources().getColor(R.color.main_blue));
				btn_getcode.setText(getString(R.string.tv_findback_getcode));
				btn_getcode.setClickable(true);
				btn_getcode.setBackgroundResource(R.drawable.bg_blue);
				timer.cancel();
			}
		};
	};
	
	/**
	 * Ticks once a second, starting at once. Starting from 60, the first tick shows 59 and the
	 * 59th tick shows 1. The 60th tick finds minute equal to 1 and sends what=0, so the button is
	 * disabled for about 59 seconds.
	 */
	private void initTimer(){
		minute = 60;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				//每秒发送一次倒计时消息
				android.os.Message message = new android.os.Message();
				if (minute>1) {
					minute--;
					message.what=1;
				}else {
					message.what=0;
				}
				handler.sendMessage(message);
			}
		}, 0, 1000);
	}
	
	//校验找回密码验证码
	private void getCode(){
		// A request is only started when the network check passes and no CheckCodeTask is already
		// running.
		if(comFunction.isWiFi_3G(this)){
			if(checkCodeTask==null){
			checkCodeTask = new CheckCodeTask();
			checkCodeTask.execute();
			}
		}else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	//找回密码步骤1
	private void doCheckPhone(String result){
		// Mirrors getCode: no network gives a toast, and a running CheckPhoneTask makes the new
		// captcha result be ignored.
		if(comFunction.isWiFi_3G(this)){
			if(checkPhoneTask==null){
			checkPhoneTask = new CheckPhoneTask();
			checkPhoneTask.execute(result);
			}
		}else {
			comFunction.toastMsg(
					getString(R.string.toast_net_link), 
					FindBackActivity.this);
		}
	}
	
//网络验证，校验找回密码验证码
	private class CheckCodeTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Filled from the server's JSON reply. code stays null when the request returns null or
		 * parsing fails before code is read.
		 */
		private String message;
		private String code;
		private String data;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The phone and code values are read in onPreExecute on the UI thread, because the
			// background thread must not touch views.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userName", edt_phone.getText().toString()));
			paramsList.add(new HttpPostUnit("code", edt_code.getText().toString()));
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			String DOMAIN = "User/member_backup_repassword";
			String requery = comFunction.getDataFromServer(DOMAIN, paramsList, FindBackActivity.this);
			System.out.println("requery: "+requery);
			if(requery==null){
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				data = jobj.getString("data");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the reference first lets the user submit again whatever the outcome.
			checkCodeTask = null;
			if (code != null) {
				if(code.equals(HttpCode.SERVICE_SUCCESS)){

					// Success needs both the service success code and a data value of "1". Any
					// other data value shows the server's message instead.
					if("1".equals(data)){
						Bundle bdl = new Bundle();
						bdl.putString("username", edt_phone.getText().toString());
						bdl.putString("code", edt_code.getText().toString());
						// The bundle keys username, code and type are what ResetPassActivity
						// receives. TYPE_FINDBACK marks the recovery path.
						bdl.putInt("type", ResetPassActivity.TYPE_FINDBACK);
						new IntentToOther(FindBackActivity.this, 
								ResetPassActivity.class, bdl);
						FindBackActivity.this.finish();
					}else{
						comFunction.toastMsg(message,
								FindBackActivity.this);
					}
				}
				else{
					comFunction.toastMsg(message,
							FindBackActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link), 
						FindBackActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Asks the server to send the SMS code. It posts the phone number, the device hash and the
	 * three captcha fields, then reports the outcome both on the Geetest dialog and in a toast.
	 */
	private class CheckPhoneTask extends AsyncTask<String, Void, Void> {
		private String data;
		private String message;
		private String code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
				paramsList = new ArrayList<HttpPostUnit>();
				paramsList.add(new HttpPostUnit("userName", edt_phone.getText().toString()));
				paramsList.add(new HttpPostUnit("deviceId", MD5Util.getMD5(Regular.getMacAddress(FindBackActivity.this))));
			}

			@Override
			protected Void doInBackground(String... arg0) {

                try{
                    // arg0[0] is the onDialogResult string. If it cannot be parsed, the captcha
                    // fields are left out and the request is still sent.
                    JSONObject jsonObject = new JSONObject(arg0[0]);
                    paramsList.add(new HttpPostUnit("geetest_challenge", jsonObject.getString("geetest_challenge")));
                    paramsList.add(new HttpPostUnit("geetest_seccode", jsonObject.getString("geetest_seccode")));
                    paramsList.add(new HttpPostUnit("geetest_validate", jsonObject.getString("geetest_validate")));
                }catch (Exception e){

                }

				String DOMAIN = "User/member_backup_password";
				String requery = comFunction.getDataFromServer(DOMAIN, paramsList, FindBackActivity.this);
				System.out.println("requery: " + requery);
				if (requery == null) {
					return null;
				}
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					data = jobj.getString("data");
					message = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Cleared before branching so a new captcha pass can start another request.
				checkPhoneTask = null;
				// The branch depends on whether a message was read: a null message means no parsed
				// reply, so a network-error toast is shown.
				if (message != null) {
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {

						// The countdown starts only after the server accepts the send request,
						// which keeps the button locked while the code is on its way.
						initTimer();
						gt3GeetestUtils.showSuccessDialog();
					} else {

                        gt3GeetestUtils.showFailedDialog();
						comFunction.toastMsg(message, FindBackActivity.this);
					}
				} else {

                    gt3GeetestUtils.showFailedDialog();
					comFunction.toastMsg(getString(R.string.toast_net_link), FindBackActivity.this);
				}
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The analytics agent's onResume and onPause calls are paired with the activity lifecycle
		// so that page time is recorded.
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
		// Releases the captcha helper, stops any countdown still running and drops queued handler
		// messages, so no tick updates the button after the activity is gone.
		gt3GeetestUtils.destory();
		if (timer != null) {
			timer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
	}
}
