/*
 * Shows a page of server-supplied text before the user continues to the next cancellation screen.
 * On create, GetDataTask posts the user id, token, step 1 and the dark-mode flag to
 * User/cancellation_privcy while the bordered panel is hidden. On success it reveals the panel,
 * renders the returned content through WebHelper, and keeps the returned mobile and username. The
 * second button forwards those two values to Cancellation02Activity when mobile is non-empty, or
 * else to Cancellation03Activity, and closes this screen; the first button only closes it.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Cancellation01Activity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_cancellation_01);
		initData();
		initHeader();
		initBorder();
		getData();
	}

	private void initData() {
		pd = new DialogWait(this);
		sp = new SPreferences(Cancellation01Activity.this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_01:
			this.finish();
			break;
		case R.id.btn_02:
			Bundle bundle = new Bundle();
			// mobile and username remain null until a successful load sets them.
			bundle.putString("mobile", mobile);
			bundle.putString("username", username);
			if (Regular.stringIsNotEmpty(mobile)) {
				new IntentToOther(this, Cancellation02Activity.class, bundle);
			} else {
				new IntentToOther(this, Cancellation03Activity.class, bundle);
			}

			// This screen finishes after either forward, so going back does not return to it.
			this.finish();
			break;
		default:
			break;
		}

	}

	private void initBorder() {
		ll_border = findViewById(R.id.ll_border);
		mWebView = (WebView) findViewById(R.id.webView); // 使用WebView显示内容
		webHelper = new WebHelper(mWebView);

		findViewById(R.id.btn_01).setOnClickListener(this);
		findViewById(R.id.btn_02).setOnClickListener(this);
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.cancellation_title_01));
		findViewById(R.id.rl_header_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj, jobj_data;
		private List<HttpPostUnit> paramsList;
		private String code, message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();

			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("step", "1"));
			paramsList.add(new HttpPostUnit("isdark", DarkHelper
					.getDarkString(Cancellation01Activity.this)));
			
			// The panel stays hidden until a successful reply fills it.
			ll_border.setVisibility(View.GONE);
		}

		protected Void doInBackground(Void... params) {

			String requeryString = comFunction.getDataFromServer(
					"User/cancellation_privcy", paramsList,
					Cancellation01Activity.this);
			Log.i("about", "==>" + requeryString);
			if (requeryString == null) {
				return null;
			}

			try {
				jobj = new JSONObject(requeryString);
				code = jobj.getString("code");
				// code and message are read before data, so an error reply without a data object
				// still reports its message.
				message = jobj.getString("message");
				jobj_data = jobj.getJSONObject("data");

				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					mobile = jobj_data.getString("mobile");
					username = jobj_data.getString("username");
					content = jobj_data.getString("content");
				}

			} catch (Exception e) {
				e.printStackTrace();
				// If the reply reported success but its data object or one of its fields was
				// missing, message is cleared so the generic network toast shows instead of a
				// partly filled page.
				if (HttpCode.SERVICE_SUCCESS.equals(code)) {
					message = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			mGetDataTask = null;
			// The wait dialog is dismissed before the outcome is handled, including on the logout
			// path.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ll_border.setVisibility(View.VISIBLE);
					// content was set in doInBackground, and AsyncTask makes that value visible
					// here on the UI thread.
					webHelper.setContent(content);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, Cancellation01Activity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						Cancellation01Activity.this);
			}

			super.onPostExecute(result);
		}

	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// mGetDataTask is cleared in onPostExecute; until then, repeat calls are ignored.
			if (mGetDataTask == null) {
				mGetDataTask = new GetDataTask();
				mGetDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}


	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private View ll_border;
	private WebView mWebView;
	private WebHelper webHelper;

	private DialogWait pd;
	private TextView tv_title;
	private GetDataTask mGetDataTask;

	private SPreferences sp;
	private String content, mobile, username;

}
