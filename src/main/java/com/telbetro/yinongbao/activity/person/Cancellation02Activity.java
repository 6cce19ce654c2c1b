/*
 * Drives the SMS-code step of account cancellation for the mobile number and username passed in
 * the starting intent. Opening the screen requests a code from User/cancellation_smscode, and the
 * code button repeats that request. When the PassWordLayout reports a finished entry, the code is
 * sent with the mobile number to User/cancellation_smscode_verify. A success response opens
 * Cancellation03Activity and closes this one. A successful code request starts a one-second Timer
 * whose ticks post to the main-thread handler, which counts down on the button and then re-enables
 * it.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.pass.PassWordLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 输入短信验证码
 */
public class Cancellation02Activity extends Activity implements View.OnClickListener {
	private TextView btn_getcode;
	private GetDataTask mGetDataTask;// 请求数据
	private GetPostTask getPostTask;
	private SPreferences sp;
	private TextView tv_name, tv_phone;
	/**
	 * phone_code holds the entry reported by onFinished and is read by GetPostTask.onPreExecute,
	 * so it must be set before post() runs.
	 */
	private String mobile, username, phone_code;
	private DialogWait pd;
	private TextView tv_title;
	private PassWordLayout passLayout;
	private Timer timer;
	/**
	 * Countdown state shared by the Timer thread, which decrements it, and the handler, which
	 * displays it and resets it to 60 when the countdown ends.
	 */
	private int minute = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_cancellation_02);
		// initData must run before initBorder, because the name and phone views are filled from
		// the intent extras it reads.
		initData();
		initHeader();
		initBorder();
		// Requests the first code as soon as the screen opens, without waiting for a tap.
		getData();
	}

	private void initData() {
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		mobile = this.getIntent().getStringExtra("mobile");
		username = this.getIntent().getStringExtra("username");
	}

	private void initBorder() {
		btn_getcode = (TextView) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(username);

		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_phone.setText(mobile);

		passLayout = (PassWordLayout) findViewById(R.id.passLayout);
		passLayout.setPwdChangeListener(new PassWordLayout.pwdChangeListener() {
			@Override
			public void onNull() {
			}

			@Override
			public void onFinished(String str) {
				// Stores the entered code before calling post(), because GetPostTask builds its
				// parameters from this field.
				phone_code = str;
				post();
			}

			@Override
			public void onChange(String str) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getcode:
			getData();
			break;
		}
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.cancellation_title_02));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Starts a code request only when the connectivity check passes and no request is running. The
	 * task clears mGetDataTask in onPostExecute, so taps made during a request are ignored.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (mGetDataTask == null) {
				mGetDataTask = new GetDataTask();
				mGetDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Uses the same guard as getData, here with getPostTask, so a second completed entry while
	 * verification is in flight sends nothing.
	 */
	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			if (getPostTask == null) {
				getPostTask = new GetPostTask();
				getPostTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	/**
	 * 获取短信验证码
	 */

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * These fields are filled on the background thread and read in onPostExecute. message
		 * stays null when there is no response or the JSON lacks code or message.
		 */
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		private String message = null, code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("mobile", mobile));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String content = comFunction.getDataFromServer("User/cancellation_smscode", paramsList, Cancellation02Activity.this);
			Log.i("about", "==>" + content);
			if (content == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(content);
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			mGetDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// code is assigned just before message in the same try block, so a non-null message
			// means code is non-null here.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					initTimer();
				} else {
					// A failed request restores the button to its clickable blue state so the user
					// can ask again.
					btn_getcode.setTextColor(getResources().getColor(R.color.main_blue));
					btn_getcode.setText(getString(R.string.cancellation_04));
					btn_getcode.setClickable(true);
				}
				// The server message is shown for both success and failure.
				comFunction.toastMsg(message, Cancellation02Activity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), Cancellation02Activity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 发送短信验证
	 * 
	 */

	private class GetPostTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		private String message = null, code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("mobile", mobile));
			paramsList.add(new HttpPostUnit("code", phone_code));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String content = comFunction.getDataFromServer("User/cancellation_smscode_verify", paramsList, Cancellation02Activity.this);
			Log.i("about", "==>" + content);
			if (content == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(content);
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			getPostTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				// Only a success response moves to the next step; otherwise the toast shows the
				// server message and the user can enter the code again.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					new IntentToOther(Cancellation02Activity.this, Cancellation03Activity.class, null);
					finish();
				}
				comFunction.toastMsg(message, Cancellation02Activity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), Cancellation02Activity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the main thread. what 1 shows the remaining seconds in place of {1} and disables the
	 * button. Any other value restores the button, cancels the timer and resets minute to 60 for
	 * the next request.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				btn_getcode.setTextColor(ColorHelper.getGrayHint(Cancellation02Activity.this));
				btn_getcode.setText(getString(R.string.cancellation_05).replace("{1}", minute+""));
				btn_getcode.setClickable(false);
			}else{
				btn_getcode.setTextColor(getResources().getColor(R.color.main_blue));
				btn_getcode.setText(getString(R.string.cancellation_04));
				btn_getcode.setClickable(true);
				timer.cancel();
				minute = 60;
			}
		};
	};

	private void initTimer() {
		// Ticks start immediately and repeat every 1000 ms. Starting from 60, the first tick makes
		// minute 59 and shows 59. After 58 more ticks minute is 1, and the next tick sends what 0,
		// so the button stays disabled for about 59 seconds.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				if(minute>1){
					minute--;
					msg.what = 1;
				}else{
					msg.what = 0;
				}
				handler.sendMessage(msg);
			}
		}, 0,1000);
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
		// timer is null if no code request has succeeded yet.
		if (timer != null) {
			timer.cancel();
		}
		// Drops pending countdown messages so the handler does not update the views after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
