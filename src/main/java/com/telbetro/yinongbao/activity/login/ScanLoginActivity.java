/*
 * Confirmation screen for a scan-to-login request: the Clientid and from values come from the
 * launching intent, and the user either confirms or cancels. Either choice is posted with the
 * stored memberId as appId to User/LongPushMessage; a success code closes the screen, anything
 * else shows a toast and keeps it open. Only one request runs at a time, guarded by the
 * getLoginTask field.
 */
package com.telbetro.yinongbao.activity.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ScanLoginActivity extends Activity implements View.OnClickListener {

	private String Clientid, qrFrom;
	private GetLoginTask getLoginTask;
	private SPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_scan_login);
		init();
		initBorder();
	}

	/**
	 * 信息获取
	 */
	private void init() {
		// The launching intent must carry extras; both values are sent unchanged with every
		// request.
		Clientid = getIntent().getExtras().getString("Clientid");
		qrFrom = getIntent().getExtras().getString("from");
		sp = new SPreferences(this);
	}

	/**
	 * 绑定视图
	 */
	private void initBorder() {
		findViewById(R.id.text_login_scan_close).setOnClickListener(this);
		findViewById(R.id.btn_login_scan_cancle).setOnClickListener(this);
		findViewById(R.id.btn_login_scan_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing the screen and pressing cancel both send "cancle", so the other side is told the
		// login was refused.
		case R.id.text_login_scan_close:
		case R.id.btn_login_scan_cancle:
			getLogin("cancle");
			break;
		case R.id.btn_login_scan_login:
			getLogin("success");
			break;
		default:
			break;
		}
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

	/**
	 * 提交扫码登录结果
	 */
	private void getLogin(String onSubmit) {
		// A tap while a request is running is ignored, because getLoginTask stays set until its
		// onPostExecute.
		if (comFunction.isWiFi_3G(ScanLoginActivity.this)) {//判断网络
			if (getLoginTask == null) {
				getLoginTask = new GetLoginTask();
				getLoginTask.execute(onSubmit);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					ScanLoginActivity.this);
		}
	}

	private class GetLoginTask extends AsyncTask<String, Void, Void> {

		private List<HttpPostUnit> paramsList;
		private String code, message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Clientid", Clientid));
			paramsList.add(new HttpPostUnit("from", qrFrom));
			// A missing memberId is sent as an empty string.
			paramsList.add(new HttpPostUnit("appId", sp.getSp().getString(
					"memberId", "")));
		}

		@Override
		protected Void doInBackground(String... arg) {
			// The user's choice is added in the background step, after the fixed parameters built
			// in onPreExecute.
			paramsList.add(new HttpPostUnit("OnSubmit", arg[0]));
			String result = comFunction.getDataFromServer(
					getString(R.string.app_web_url_title),
					"User/LongPushMessage", paramsList, ScanLoginActivity.this);
			Log.i("login", "==>" + result);
			// Any failure, including no reply or missing keys, is swallowed; message then stays
			// null and onPostExecute shows the network error toast.
			try {
				JSONObject jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Cleared first so the user can retry either button after a failure.
			getLoginTask = null;
			if (message != null) {
				// Only a success code closes the screen; on a server error the message is shown
				// and the user may press again.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ScanLoginActivity.this.finish();
				} else {
					comFunction.toastMsg(message,
							ScanLoginActivity.this.getApplicationContext());
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ScanLoginActivity.this.getApplicationContext());
			}
		}
	}

}
