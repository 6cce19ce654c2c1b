/*
 * Sets a password in one of two flows chosen by the "type" extra: TYPE_REGISTER finishes a sign-up
 * and TYPE_FINDBACK resets a forgotten password. onCreate reads the username, code and optional
 * referee extras passed from the previous step. submit checks that the password is non-blank and
 * typed identically twice before starting a single SubmitTask. The task posts to the register or
 * reset endpoint, stores the login data after a successful registration, and closes the page on a
 * success code.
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
 * 设置密码：注册（type 2）完成注册并登录，找回密码（type 1）重设密码后回到登录
 */
public class ResetPassActivity extends Activity {

	/**
	 * Values of the "type" extra; any value other than TYPE_REGISTER is handled as the find-back
	 * flow.
	 */
	public static final int TYPE_FINDBACK = 1;
	public static final int TYPE_REGISTER = 2;

	private TextView tv_title;
	private ContainsEmojiEditText edt_pass, edt_repass;
	private DialogWait pd;
	private SubmitTask submitTask;
	private int type;
	/**
	 * Taken from the extras; referee defaults to "" when absent and is sent only when registering.
	 */
	private String username, code, referee;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_reset_pass_x);
		pd = new DialogWait(this);
		Bundle extras = getIntent().getExtras();
		type = extras.getInt("type");
		username = extras.getString("username");
		code = extras.getString("code");
		referee = extras.getString("referee", "");
		initHeader();
		edt_pass = (ContainsEmojiEditText) findViewById(R.id.edt_reset_pass);
		edt_repass = (ContainsEmojiEditText) findViewById(R.id.edt_reset_repass);
		findViewById(R.id.btn_reset_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(type == TYPE_REGISTER ? R.string.reset_pass_x_title_reg : R.string.reset_pass_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void submit() {
		String pass = edt_pass.getText().toString().trim();
		if (comFunction.isNullorSpace(pass)) {
			comFunction.toastMsg(getString(R.string.reset_pass_x_pass_null), this);
		} else if (!pass.equals(edt_repass.getText().toString().trim())) {
			comFunction.toastMsg(getString(R.string.reset_pass_x_pass_differ), this);
		} else if (comFunction.isWiFi_3G(this)) {
			// Non-null submitTask means a request is running, so repeated taps start nothing.
			if (submitTask == null) {
				submitTask = new SubmitTask();
				submitTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String rcode;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// The two endpoints spell the user field differently, "username" for registration and
			// "userName" for reset, and only registration sends the referee.
			if (type == TYPE_REGISTER) {
				paramsList.add(new HttpPostUnit("username", username));
				paramsList.add(new HttpPostUnit("code", code));
				paramsList.add(new HttpPostUnit("referee", referee));
			} else {
				paramsList.add(new HttpPostUnit("userName", username));
				paramsList.add(new HttpPostUnit("code", code));
			}
			// The password is read from the field again here, after submit has validated it.
			paramsList.add(new HttpPostUnit("password", edt_pass.getText().toString().trim()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(type == TYPE_REGISTER ? "User/member_reg"
					: "User/member_reset_password", paramsList, ResetPassActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				rcode = jobj.getString("code");
				message = jobj.getString("message");
				// 注册成功即登录
				if (rcode.equals(HttpCode.SERVICE_SUCCESS) && type == TYPE_REGISTER) {
					new ToJson().toLoginJson(jobj.getString("data"), ResetPassActivity.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so a failed attempt can be retried.
			submitTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				// The server message is shown for every parsed reply, whether it succeeded or not.
				comFunction.toastMsg(message, ResetPassActivity.this);
				if (rcode.equals(HttpCode.SERVICE_SUCCESS)) {
					// 找回密码时下面就是登录页
					finish();
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ResetPassActivity.this);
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
