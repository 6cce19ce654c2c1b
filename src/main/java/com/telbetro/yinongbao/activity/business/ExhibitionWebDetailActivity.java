/*
 * Shows one exhibition news item. onCreate reads the item id from the launching intent, binds the
 * header and body views, then starts GetDataTask. The task posts the id and the current dark-mode
 * string to the server in the background and parses the title, input time and content into the
 * shared unit field. Back on the UI thread it fills the title, the date and, through WebHelper,
 * the WebView, or it toasts the server's message or a network error.
 */
package com.telbetro.yinongbao.activity.business;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 展会-信息资讯-具体信息
 */
public class ExhibitionWebDetailActivity extends Activity {
	private RelativeLayout rl_back;// 返回按钮父框
	private TextView tv_title;// 标题

	private String id;

	private TextView tv_detail_title, tv_detail_date;
	private WebView web_content;

	private GetDataTask getDataTask;
	private DialogWait pd;
	private MessageUnit unit;

	private WebHelper webHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_exhibition_news_detail);

		try {
			// When the extra is absent, id stays null; it is only read later, in
			// GetDataTask.onPreExecute.
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}

		// The wait dialog must exist before getData runs, because onPreExecute shows it.
		pd = new DialogWait(this);

		initHeader();
		initBorder();
		// Must come after initBorder, since onPostExecute writes into the views and webHelper set
		// up there.
		getData();
	}

	private void initHeader() {
		// 头部设置
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.tv_header_exhibition_news_detail));

		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExhibitionWebDetailActivity.this.finish();
			}
		});
	}

	private void initBorder() {
		tv_detail_title = (TextView) findViewById(R.id.tv_title);
		tv_detail_date = (TextView) findViewById(R.id.tv_date);
		web_content = (WebView) findViewById(R.id.web_content);

		initWeb();
	}

	/** 获取数据 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// The null check stops a second request while one is running; onPostExecute clears the
			// field so a later call can fetch again. Without a network only a toast is shown and
			// no dialog appears.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void initWeb() {
		// The fetched content reaches the WebView only through this helper's setContent, not by
		// loading it directly.
		this.webHelper = new WebHelper(this.web_content);
	}

	/** 联网 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		/**
		 * Message is null when the server returns nothing or the reply can't be fully parsed.
		 * onPostExecute treats that as a network failure.
		 */
		private String message = null;
		private JSONObject jobj, jobj_data;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.show();

			// Parameters are built here on the UI thread, so doInBackground only sends them.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(ExhibitionWebDetailActivity.this)));

		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Shop/get_shop_company_news_detail", paramsList,
					ExhibitionWebDetailActivity.this);
			System.out.println("requery: " + requery);
			// No reply leaves message null, which onPostExecute turns into the network toast.
			if (requery == null) {
				return null;
			}

			try {
				// 获取json并转化数据
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jobj_data = new JSONObject(jobj.getString("data"));

					// unit is filled only on a success code, and onPostExecute reads it only after
					// checking the same code, so a non-success reply never touches it.
					unit = new MessageUnit();
					unit.setTitle(jobj_data.getString("title"));
					unit.setAddtime(jobj_data.getString("inputtime"));
					unit.setDescription(jobj_data.getString("content"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared so that getData can start a new task later.
			getDataTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					tv_detail_title.setText(unit.getTitle());
					tv_detail_date.setText(unit.getAddtime());
					webHelper.setContent(unit.getDescription());
				} else {
					comFunction.toastMsg(message, ExhibitionWebDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExhibitionWebDetailActivity.this);
			}

			// The dialog is dismissed in every branch, after the content or the toast is shown.
			if (pd.isShowing()) {
				pd.dismiss();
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
