/*
 * Shows text fetched from the server in a WebView: the about page, contact details, service
 * agreement or privacy policy. The "type" extra picks the title and the request action. onCreate
 * then builds the header, wraps the WebView in WebHelper and starts a GetDataTask if a network is
 * available. The task posts the dark-mode flag, plus the action for non-privacy types, to one of
 * two endpoints and parses the JSON reply off the main thread. onPostExecute then hands the
 * content to WebHelper, or shows a toast with the server message or a network error.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AboutActivity extends Activity {
	private WebView mWebView;
	private WebHelper webHelper;
	/**
	 * Stays 1 only when the intent has no extras, because the exception is swallowed. A bundle
	 * without "type" yields 0, which matches no case below and leaves title and action null.
	 */
	private int type = 1;
	private String title;
	private String action;
	private DialogWait pd;
	private GetDataTask mGetDataTask;
	private TextView tv_title;
	public static final int TYPE_ABOUT = 1;
	public static final int TYPE_CONTACT = 2;
	public static final int TYPE_AGREEMENT = 3;
	public static final int TYPE_JURISDICTION = 4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_about);
		mWebView = (WebView) findViewById(R.id.web_context);
		pd = new DialogWait(this);
		try {
			type = getIntent().getExtras().getInt("type");
		} catch (Exception e) {
		}
		switch (type) {
		case TYPE_ABOUT:
			title = this.getString(R.string.txt_setting_about);
			action = "about";
			break;
		case TYPE_CONTACT:
			title = this.getString(R.string.txt_setting_contact);
			action = "contact";
			break;
		case TYPE_AGREEMENT:
			title = this.getString(R.string.txt_setting_agreement);
			action = "service";
			break;
		// No action is set here because doInBackground sends this type to a separate privacy
		// endpoint that takes no action parameter.
		case TYPE_JURISDICTION:
			title = this.getString(R.string.txt_setting_agreement_02);
			break;
		default:
			break;
		}
		initHeader();
		initWeb();
		getData();
	}

	private void initHeader(){
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(title);
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWeb() {
		webHelper = new WebHelper(mWebView);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// mGetDataTask is non-null only while a request runs, so a second call does nothing
			// until onPostExecute clears it.
			if (mGetDataTask == null) {
				mGetDataTask = new GetDataTask();
				mGetDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONObject jobj_data;
		private List<HttpPostUnit> paramsList;
		private String content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// onPreExecute runs on the UI thread before doInBackground, so the list exists before
			// the background thread adds to it and reads it.
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(AboutActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String jsonString = null;
			// Privacy replies carry the text directly in "data". Other types nest it as a JSON
			// string with a "content" key, which is why there are two parse branches below.
			if (type == TYPE_JURISDICTION) {
				jsonString = comFunction.getDataFromServer("About/privacy", paramsList, AboutActivity.this);
			}else {
				paramsList.add(new HttpPostUnit("action", action));
				jsonString = comFunction.getDataFromServer("About/set_aboutus", paramsList, AboutActivity.this);
			}
			Log.i("about", "==>" + jsonString);
			// A null reply leaves message null, and onPostExecute treats that as a network
			// failure.
			if (jsonString == null) {
				return null;
			}
			try {
				jobj = new JSONObject(jsonString);
				code = jobj.getString("code");
				// code is read before message, so whenever message is non-null, code is non-null
				// too and the check in onPostExecute can use it.
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					if (type == TYPE_JURISDICTION) {
						content = jobj.getString("data");
					}else {
						jobj_data = new JSONObject(jobj.getString("data"));
						content = jobj_data.getString("content");
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure, such as malformed JSON or a missing key, also clears message,
				// so the UI shows the network toast rather than partial data.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The field is cleared first so that getData can start a new request.
			mGetDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					webHelper.setContent(content);
				} else {
					comFunction.toastMsg(message, AboutActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), AboutActivity.this);
			}
			super.onPostExecute(result);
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
