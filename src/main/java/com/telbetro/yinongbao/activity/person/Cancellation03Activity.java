/*
 * Shows the cancellation terms and cancels the account once the user confirms. On creation it
 * hides the content area and fetches HTML from User/cancellation_privcy, sending the stored
 * memberId and token, step 2 and the dark-mode flag, then loads the HTML into the WebView. btn_01
 * closes the screen, and btn_02 sends User/cancellation with the same credentials. On success the
 * stored user is cleared, Cancellation04Activity is opened and this screen finishes. A SERVICE_OUT
 * response from either request clears the user and hands off to LoginCheck.outLogin.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Cancellation03Activity extends Activity implements View.OnClickListener {
	private GetDataTask mGetDataTask;// 请求数据
	private GetPostTask getPostTask;
	private SPreferences sp;
	private DialogWait pd;
	/**
	 * HTML of the terms, written by GetDataTask on the background thread and loaded in
	 * onPostExecute.
	 */
	private String content;
	private WebHelper webHelper;
	private WebView mWebView;
	private TextView tv_title;
	private View ll_border;
	private Button btn_02;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		// Reuses the activity_cancellation_01 layout; initBorder relabels btn_02 for this step.
		setContentView(R.layout.activity_cancellation_01);
		initData();
		initHeader();
		initBorder();
		getData();
	}

	private void initData() {
		pd = new DialogWait(this);
		sp = new SPreferences(this);
	}

	private void initBorder() {
		ll_border = findViewById(R.id.ll_border);
		mWebView = (WebView) findViewById(R.id.webView);
		webHelper = new WebHelper(mWebView);
		
		findViewById(R.id.btn_01).setOnClickListener(this);
		btn_02 = (Button) findViewById(R.id.btn_02);
		btn_02.setText(getString(R.string.cancellation_08));
		btn_02.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_01://取消
			finish();
			break;
		case R.id.btn_02://确定
			post();
			break;
		}
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.cancellation_title_03));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The task reference is non-null only while a request is running, and each onPostExecute
	 * clears it, so at most one fetch runs at a time.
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
	 * Sends the cancellation request when btn_02 is tapped; the same single-request guard applies
	 * to getPostTask.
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

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj,jobj_data;
		private List<HttpPostUnit> paramsList;
		private String message = null, code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId",sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token",sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("step", "2"));
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(Cancellation03Activity.this)));
			// Keeps the terms and buttons hidden until the content arrives. Only a success
			// response makes them visible again.
			ll_border.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String content = comFunction.getDataFromServer("User/cancellation_privcy", paramsList, Cancellation03Activity.this);
			Log.i("about", "==>" + content);
			if (content == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(content);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// data is read before the success check, so a response without a data object
					// ends up in the catch block.
					jobj_data = jobj.getJSONObject("data");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						Cancellation03Activity.this.content = jobj_data.getString("content");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// If the code reported success but data or content could not be read, message
					// is cleared so onPostExecute shows the network toast instead of loading
					// missing content. For any other code the message is kept and shown.
					if (HttpCode.SERVICE_SUCCESS.equals(code)) {
						message = null;
					}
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
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ll_border.setVisibility(View.VISIBLE);
					// The same HTML is passed to webHelper and then loaded directly with an empty
					// base URL.
					webHelper.setContent(content);
					mWebView.loadDataWithBaseURL("", content, "text/html", "utf-8", null);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					// SERVICE_OUT is handled without a toast; outLogin clears the stored user and
					// calls LoginCheck.
					outLogin();
				}else{
					comFunction.toastMsg(message, Cancellation03Activity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), Cancellation03Activity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	private class GetPostTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		private String message = null, code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String content = comFunction.getDataFromServer("User/cancellation", paramsList, Cancellation03Activity.this);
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
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// On success the stored user is cleared before the final screen opens and this
					// one finishes.
					sp.clearUser();
					new IntentToOther(Cancellation03Activity.this, Cancellation04Activity.class, null);
					finish();
					comFunction.toastMsg(message, Cancellation03Activity.this);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else{
					comFunction.toastMsg(message, Cancellation03Activity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), Cancellation03Activity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Shared by both tasks for the SERVICE_OUT response: the local user data is cleared first,
	 * then LoginCheck takes over.
	 */
	private void outLogin(){
		sp.clearUser();
		LoginCheck.outLogin(this);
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
