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
 * 修改密码
 */
public class UpdatePWDActivity extends Activity {

	private TextView tv_title;
	private ContainsEmojiEditText edt_oldpass, edt_pass, edt_repass;
	private DialogWait pd;
	private SPreferences sp;
	private UpdateTask updateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_update_pwd_x);
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.update_pwd_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edt_oldpass = (ContainsEmojiEditText) findViewById(R.id.edt_update_oldpass);
		edt_pass = (ContainsEmojiEditText) findViewById(R.id.edt_reset_pass);
		edt_repass = (ContainsEmojiEditText) findViewById(R.id.edt_reset_repass);
		findViewById(R.id.btn_reset_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String pass = edt_pass.getText().toString().trim();
		if (comFunction.isNullorSpace(edt_oldpass.getText().toString().trim())) {
			comFunction.toastMsg(getString(R.string.update_pwd_x_old_null), this);
		} else if (comFunction.isNullorSpace(pass)) {
			comFunction.toastMsg(getString(R.string.reset_pass_x_pass_null), this);
		} else if (!pass.equals(edt_repass.getText().toString().trim())) {
			comFunction.toastMsg(getString(R.string.reset_pass_x_pass_differ), this);
		} else if (comFunction.isWiFi_3G(this)) {
			if (updateTask == null) {
				updateTask = new UpdateTask();
				updateTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("oldpassword", edt_oldpass.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("password", edt_pass.getText().toString().trim()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("User/member_update_password", paramsList,
					UpdatePWDActivity.this);
			System.out.println("requery: " + requery);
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
			updateTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					comFunction.toastMsg(message, UpdatePWDActivity.this);
					finish();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					sp.clearUser();
					LoginCheck.outLogin(UpdatePWDActivity.this);
				} else {
					comFunction.toastMsg(message, UpdatePWDActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), UpdatePWDActivity.this);
			}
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
}
