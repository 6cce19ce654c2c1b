/*
 * Shows one help article whose id comes in the "itemid" extra. onCreate wraps the layout's WebView
 * in a WebHelper and starts a single GetDataTask. The task posts the item id and the dark-mode
 * value and reads the title and content from the reply. On success the title goes to a TextView
 * and the content goes to the WebHelper; otherwise the server message or a network error is
 * toasted.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * 帮助中心的一条内容
 */
public class HelpCenterItemDetailActivity extends Activity {

	private TextView tv_title, tv_help_title;
	private WebHelper webHelper;
	private DialogWait pd;
	private GetDataTask getDataTask;
	/**
	 * Taken from the "itemid" extra, which HelpCenterNextActivity sets when a row is tapped.
	 */
	private String itemid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_help_detail_x);
		pd = new DialogWait(this);
		itemid = getIntent().getExtras().getString("itemid");
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.help_center_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_help_title = (TextView) findViewById(R.id.tv_detail_title);
		webHelper = new WebHelper((WebView) findViewById(R.id.web_context));
		getData();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A task already in flight makes repeated calls do nothing.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		private String title, content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("itemid", itemid));
			// The dark-mode value from DarkHelper is sent along with the item id.
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(HelpCenterItemDetailActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Help/get_help_detail", paramsList,
					HelpCenterItemDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Title and content are read only on success; a missing key throws and is handled
				// below.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONObject jobj_data = new JSONObject(jobj.getString("data"));
					title = jobj_data.getString("title");
					content = jobj_data.getString("content");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse error nulls message, so it is reported as a network error.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so getData could start a new request.
			getDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					tv_help_title.setText(title);
					webHelper.setContent(content);
				} else {
					// A non-success code leaves the title and page content unchanged and only
					// shows the server text.
					comFunction.toastMsg(message, HelpCenterItemDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), HelpCenterItemDetailActivity.this);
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
