/*
 * Logs a user in with phone number and password. onClick checks that both fields are non-blank,
 * then login starts a single LoginTask when the network is reachable. The task posts "mobile" and
 * "password" and parses the reply off the main thread. On success, a reply with a blank connectId
 * is stored as the logged-in user through ToJson.toLoginJson, while a non-blank connectId opens
 * the phone-binding screen instead. In both cases the page then closes. The register link closes
 * this page; the find-back link opens on top of it.
 */
package com.telbetro.yinongbao.activity.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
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

import org.json.JSONObject;

/**
 * 登录：手机号和密码
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private TextView tv_title;
	private ContainsEmojiEditText edt_phone, edt_pass;
	private DialogWait pd;
	/**
	 * Non-null while a login request is running; login starts no second task until onPostExecute
	 * clears it.
	 */
	private LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_login_x);
		pd = new DialogWait(this);
		initHeader();
		initBorder();
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.login_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBorder() {
		edt_phone = (ContainsEmojiEditText) findViewById(R.id.edt_login_phone);
		edt_pass = (ContainsEmojiEditText) findViewById(R.id.edt_login_pass);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.txt_login_register).setOnClickListener(this);
		findViewById(R.id.txt_login_findback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// Input is trimmed before the blank check, so a field of only spaces counts as empty.
			if (comFunction.isNullorSpace(edt_phone.getText().toString().trim())) {
				comFunction.toastMsg(getString(R.string.login_x_phone_null), this);
			} else if (comFunction.isNullorSpace(edt_pass.getText().toString().trim())) {
				comFunction.toastMsg(getString(R.string.login_x_pass_null), this);
			} else {
				login();
			}
			break;
		case R.id.txt_login_register:
			// 注册页返回时会重新打开登录页
			new IntentToOther(this, ResgisterActivity.class, null);
			finish();
			break;
		case R.id.txt_login_findback:
			// This page is not finished here, so it is still underneath while the password is
			// recovered.
			new IntentToOther(this, FindBackActivity.class, null);
			break;
		}
	}

	private void login() {
		if (comFunction.isWiFi_3G(this)) {
			if (loginTask == null) {
				loginTask = new LoginTask();
				loginTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		/** 账号还没有绑定手机时服务器给出的账号标识 */
		private String connectId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// The same trimmed values that passed the checks in onClick are sent.
			paramsList.add(new HttpPostUnit("mobile", edt_phone.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("password", edt_pass.getText().toString().trim()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("User/member_login", paramsList, LoginActivity.this);
			System.out.println("requery: " + requery);
			// A null reply leaves message null, which is later shown as the network error toast.
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONObject jobj_data = new JSONObject(jobj.getString("data"));
					// optString with a "" default makes a missing connectId count as blank, so the
					// user data is saved immediately.
					connectId = jobj_data.optString("connectId", "");
					if (comFunction.isNullorSpace(connectId)) {
						new ToJson().toLoginJson(jobj.getString("data"), LoginActivity.this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure nulls message so the outcome is reported as a network error
				// rather than with the server text.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the result is handled so the user can try again after any outcome.
			loginTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// A non-blank connectId means the account must first bind a phone; it is
					// passed to BindingActivity as "id".
					if (!comFunction.isNullorSpace(connectId)) {
						// 先绑定手机号，绑定成功即登录
						Bundle bundle = new Bundle();
						bundle.putString("id", connectId);
						new IntentToOther(LoginActivity.this, BindingActivity.class, bundle);
					}
					comFunction.toastMsg(message, LoginActivity.this);
					// The page closes after success whether or not binding was opened.
					finish();
				} else {
					comFunction.toastMsg(message, LoginActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), LoginActivity.this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics is told when this page resumes and pauses.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
