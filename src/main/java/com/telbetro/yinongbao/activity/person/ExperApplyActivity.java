/*
 * Sends an application to become an expert for the logged-in user. onCreate pre-fills the name
 * from the saved "realname" preference. submit requires a non-blank name and mobile before
 * starting a single ApplyTask. The task sends the stored memberId and token together with the
 * trimmed form fields and an idtype of "expert". A success closes the page, an expired-session
 * code clears the saved user and goes to login, and any other code only shows the server message.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 申请成为专家
 */
public class ExperApplyActivity extends Activity {

	private TextView tv_title;
	private ContainsEmojiEditText edt_name, edt_mobile, edt_company, edt_position, edt_introduce;
	private DialogWait pd;
	/**
	 * Saved user data: supplies the pre-filled name and the memberId and token sent with the
	 * request.
	 */
	private SPreferences sp;
	/**
	 * Non-null while an application is being sent, so extra taps on submit start nothing.
	 */
	private ApplyTask applyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_exper_apply_x);
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.exper_apply_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edt_name = (ContainsEmojiEditText) findViewById(R.id.edt_apply_name);
		edt_mobile = (ContainsEmojiEditText) findViewById(R.id.edt_apply_mobile);
		edt_company = (ContainsEmojiEditText) findViewById(R.id.edt_apply_company);
		edt_position = (ContainsEmojiEditText) findViewById(R.id.edt_apply_position);
		edt_introduce = (ContainsEmojiEditText) findViewById(R.id.edt_apply_introduce);
		// Only the name is pre-filled from saved data.
		edt_name.setText(sp.getStringValues("realname"));
		findViewById(R.id.btn_apply_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// Only name and mobile are required; company, position and introduction may be sent empty.
		if (comFunction.isNullorSpace(edt_name.getText().toString().trim())) {
			comFunction.toastMsg(getString(R.string.exper_apply_x_name_null), this);
		} else if (comFunction.isNullorSpace(edt_mobile.getText().toString().trim())) {
			comFunction.toastMsg(getString(R.string.exper_apply_x_mobile_null), this);
		} else if (comFunction.isWiFi_3G(this)) {
			if (applyTask == null) {
				applyTask = new ApplyTask();
				applyTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class ApplyTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// The request is tied to the account by the saved memberId and token, not by the typed
			// mobile.
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("idtype", "expert"));
			paramsList.add(new HttpPostUnit("realname", edt_name.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("mobile", edt_mobile.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("company", edt_company.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("position", edt_position.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("introduce", edt_introduce.getText().toString().trim()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("User/member_sin_expert_apply", paramsList,
					ExperApplyActivity.this);
			System.out.println("requery: " + requery);
			// A null reply leaves message null, which is reported as a network error.
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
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
			// Cleared first so another submit can run after this one.
			applyTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					comFunction.toastMsg(message, ExperApplyActivity.this);
					finish();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					sp.clearUser();
					LoginCheck.outLogin(ExperApplyActivity.this);
				} else {
					// Other codes keep the page open with the form as typed so the user can
					// correct it and resend.
					comFunction.toastMsg(message, ExperApplyActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperApplyActivity.this);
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
