/*
 * Collects a name and a mobile number and submits them to the server's Mpublic/mpublic_bm_add
 * endpoint, together with the "id" extra and the stored memberId and token. The submit button runs
 * check, which copies the trimmed inputs into name and phone, and only then starts a GetResultTask
 * that reads those fields. While the request runs, the task disables the button and shows a wait
 * dialog. Afterwards it shows the server's message, closes the screen on success and logs the user
 * out on the SERVICE_OUT code.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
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
 * 
 *
 * 描述：报名活动
 * 
 */
public class HosiEventAddActivity extends Activity {

	/** 返回按钮 */
	private RelativeLayout rl_back;
	/** 标题 */
	private TextView tv_title;
	/** 姓名 */
	private ContainsEmojiEditText edit_header_event_add_name;
	/** 电话 */
	private ContainsEmojiEditText edit_header_event_add_phone;
	/** 提交按钮 */
	private Button btn_submit;

	/***************************** 跳转参数 ********************************************/
	/** 活动id */
	private String id;

	/***************************** service参数 ********************************************/
	/** 姓名 */
	private String name;
	/** 电话 */
	private String phone;

	private SPreferences sp;
	/** 等待条 */
	private DialogWait pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_event_add);
		this.initHeader();
		// The "id" extra is stored here and later sent as the "Id" parameter.
		this.id = this.getIntent().getExtras().getString("id");

		this.sp = new SPreferences(this);
		this.pd = new DialogWait(this);

		this.edit_header_event_add_name = (ContainsEmojiEditText) findViewById(R.id.edit_header_event_add_name);
		this.edit_header_event_add_phone = (ContainsEmojiEditText) findViewById(R.id.edit_header_event_add_phone);

		this.btn_submit = (Button) findViewById(R.id.btn_submit);

		this.btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check must run first: it fills name and phone, which the task's onPreExecute
				// reads.
				if (check()) {
					new GetResultTask().execute();
				}

			}
		});
	}

	/**
	 * 描述：检测内容
	 */
	private boolean check() {
		// Input is trimmed before validation, so a name of "  " becomes "" and fails the empty
		// check.
		this.name = this.edit_header_event_add_name.getText().toString()
				.trim();
		this.phone = this.edit_header_event_add_phone.getText().toString()
				.trim();

		// The checks run in order: name not empty, phone not empty, then phone format. The first
		// one that fails shows its own toast and returns false.
		if (!Regular.stringIsNotEmpty(this.name)) {
			comFunction.toastMsg(
					this.getString(R.string.toast_header_event_add_name), this);
			return false;
		}

		if (!Regular.stringIsNotEmpty(this.phone)) {
			comFunction.toastMsg(
					this.getString(R.string.toast_header_event_add_phone01),
					this);
			return false;
		}

		// Only a number accepted by Regular.isMobileNO is sent to the server.
		if (!Regular.isMobileNO(this.phone)) {
			comFunction.toastMsg(
					this.getString(R.string.toast_header_event_add_phone02),
					this);
			return false;
		}

		return true;
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		this.rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		this.tv_title = (TextView) findViewById(R.id.tv_header_title);

		this.tv_title
				.setText(this.getString(R.string.tv_header_event_add_detail));

		this.rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 描述：获取网络数据
	 * 
	 */
	private class GetResultTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The button is disabled so that repeated taps cannot send a second submission while
			// one is running. Both branches of onPostExecute enable it again.
			btn_submit.setClickable(false);
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("name", name));
			paramsList.add(new HttpPostUnit("mobile", phone));
			// memberId and token are read from SPreferences at submit time.
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String result = comFunction.getDataFromServer(
					"Mpublic/mpublic_bm_add", paramsList, HosiEventAddActivity.this);
			// A null response leaves message null, and onPostExecute then only restores the button
			// and dialog.
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				// If "code" parses but "message" is missing, getString throws and message stays
				// null, so the reply is handled as a failure.
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (message != null) {
				// The server's message is shown for every reply code, not only for errors.
				comFunction.toastMsg(message, HosiEventAddActivity.this);
				btn_submit.setClickable(true);
				// On success the screen closes. On SERVICE_OUT the user is logged out. Any other
				// code leaves the form open for another try.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					finish();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}
				if (pd.isShowing()) {
					pd.dismiss();
				}

				super.onPostExecute(result);
			} else {
				btn_submit.setClickable(true);
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
		}

	}

	/**
	 * 描述：退出登录
	 */
	private void outLogin() {
		// The stored user data is cleared before LoginCheck.outLogin runs.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
