/*
 * Fetches a meeting's rule text from the "Credit/meeting_introduce" endpoint and shows it in a
 * WebView. onCreate reads the meeting id from the intent extras, sets up the header and WebView,
 * then starts a GetDataTask. The task sends the user id, token, meeting id and current dark-mode
 * string. On success the "rule" field of the response's data object goes to WebHelper, a logout
 * code clears the stored user, and other failures are shown as toasts.
 */
package com.telbetro.yinongbao.activity.meeting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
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

public class RuleActivity extends Activity {

	private RelativeLayout rl_back;
	private TextView tv_title;
	private GetDataTask getDataTask;
	private SPreferences sp;
	private String id;

	private WebView mWebView;
	private WebHelper webHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_about);
		sp = new SPreferences(RuleActivity.this);
		Bundle bundle = this.getIntent().getExtras();
		// The activity must be started with extras carrying "id", since getExtras returns null
		// when there are none.
		String id2 = bundle.getString("id");
		id = id2;
		initHeader();
		initWeb();
		getData();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_meeting_rule));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWeb() {
		mWebView = (WebView) findViewById(R.id.web_context);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Passing true also removes cached files on disk, not only those in memory.
		mWebView.clearCache(true);
		webHelper = new WebHelper(mWebView);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(RuleActivity.this)) {
			// A call while a request is in flight does nothing; without network only a toast is
			// shown and no dialog appears.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					RuleActivity.this);
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(RuleActivity.this);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code, message = null;
		private String data;
		private JSONObject jobj, jObject;
		/**
		 * Created per task in onPreExecute, so it exists by the time onPostExecute dismisses it.
		 */
		private DialogWait pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new DialogWait(RuleActivity.this);
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("Id", id));
			// Sends the current dark-mode string so the returned content can follow the dark
			// setting applied in onCreate.
			paramsList.add(new HttpPostUnit("isdark", DarkHelper
					.getDarkString(RuleActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String packName = "Credit/meeting_introduce";
			String requery = comFunction.getDataFromServer(packName, paramsList,
					RuleActivity.this);
			Log.i("null", "==>" + requery);
			// A null response leaves message null, which onPostExecute reports as a network error.
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jObject = new JSONObject(jobj.getString("data"));
					data = jObject.getString("rule");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure resets message to null, so onPostExecute shows the network error
				// instead of reading a partial result.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// data is assigned only on the success path, so it holds the "rule" text when
					// this branch runs.
					webHelper.setContent(data);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, RuleActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						RuleActivity.this);
			}
			// The dialog is dismissed on every outcome, including errors.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
