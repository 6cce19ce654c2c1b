/*
 * Shows one event's detail loaded by its Id and module from Mpublic/mpublic_module_detail. The
 * body stays hidden during the request and becomes visible only after a successful reply fills the
 * title, time and HTML content. The sign-up button, once the login check passes, opens
 * HosiEventAddActivity with the event id. A SERVICE_OUT reply clears the stored user and logs out.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医院活动详情，可报名
 */
public class HosiEventDetailActivity extends Activity {

	private TextView tv_title, tv_event_title, tv_event_time;
	private View ll_bodyer;
	private WebHelper webHelper;
	private DialogWait pd;
	private SPreferences sp;
	private GetDataTask getDataTask;
	private String id, module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_event_detail_x);
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		// Extras are required here and read under "Id", while the sign-up screen is given the same
		// value under "id".
		id = getIntent().getExtras().getString("Id");
		module = getIntent().getExtras().getString("module");
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.hosi_event_detail_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_bodyer = findViewById(R.id.ll_bodyer);
		tv_event_title = (TextView) findViewById(R.id.tv_detail_title);
		tv_event_time = (TextView) findViewById(R.id.tv_detail_time);
		// WebHelper wraps the content WebView; the HTML is set only after the detail loads.
		webHelper = new WebHelper((WebView) findViewById(R.id.web_context));
		findViewById(R.id.btn_event_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 报名
				if (LoginCheck.isLogin(HosiEventDetailActivity.this)) {
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					// The sign-up screen receives only the event id.
					new IntentToOther(HosiEventDetailActivity.this, HosiEventAddActivity.class, bundle);
				}
			}
		});
		getData();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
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
		private String title, addtime, content;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body is hidden before each request and shown again only on success, so a failed
			// load leaves a blank screen with a toast.
			ll_bodyer.setVisibility(View.GONE);
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("module", module));
			// Sends DarkHelper's dark-mode string along with the request.
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(HosiEventDetailActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Mpublic/mpublic_module_detail", paramsList,
					HosiEventDetailActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Only the first element of the data array is used. An empty array throws
					// here, but message is already set, so onPostExecute still takes the success
					// branch with null fields.
					JSONObject jobj_data = new JSONArray(jobj.getString("data")).getJSONObject(0);
					title = jobj_data.getString("title");
					addtime = jobj_data.getString("addtime");
					content = jobj_data.getString("content");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so that getData can start a new request.
			getDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					tv_event_title.setText(title);
					tv_event_time.setText(addtime);
					webHelper.setContent(content);
					ll_bodyer.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					sp.clearUser();
					LoginCheck.outLogin(HosiEventDetailActivity.this);
				} else {
					comFunction.toastMsg(message, HosiEventDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), HosiEventDetailActivity.this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause for session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
