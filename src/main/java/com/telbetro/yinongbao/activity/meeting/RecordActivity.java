/*
 * Shows a paged list of records fetched from the server's "Credit/my_lottery_record" endpoint,
 * with pull-to-refresh and loading of further pages when scrolled to the bottom. getData starts a
 * GetDataTask only when a network connection is reported. The task parses records into list_data
 * on a background thread, then hands that list to the adapter on the UI thread. pageCount and
 * canload are shared by the refresh header, the scroll listener and the task, and a non-null
 * getDataTask marks a request in flight. A server logout code clears the stored user and leaves
 * through LoginCheck.
 */
package com.telbetro.yinongbao.activity.meeting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.meeting.RecordAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.meeting.RecordUtil;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

	private RelativeLayout rl_back;
	private TextView tv_title;
	private DialogWait pd;
	private GetDataTask getDataTask;
	private DisplayMetrics dm;
	private SPreferences sp;
	private PullToRefreshView pullview;
	private ListView listView;
	/** 尾部 */
	private View footView, progress;
	private TextView tv_load_all;
	private RecordAdapter adapter;
	// 锁机制
	private boolean canload;
	/**
	 * Page number sent as the "page" parameter, starting at 1; page 1 clears list_data before the
	 * request, and higher pages append to it.
	 */
	private int pageCount = 1;
	private int getType = 0;

	private int itemCount; // 列表总项数
	private int lastVisibility; // 最后一条可见的项目编号

	/**
	 * list_data collects records across pages and is what the adapter receives after each
	 * successful load; list_bak is the empty list given to the adapter's constructor.
	 */
	private List<RecordUtil> list_data, list_bak;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_record);
		// Both lists must exist before initBorder builds the adapter and before GetDataTask writes
		// into list_data.
		list_bak = new ArrayList<RecordUtil>();
		list_data = new ArrayList<RecordUtil>();
		dm = new DisplayMetrics();
		// Screen metrics are read here so initBorder can pass the width in pixels to the adapter.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		sp = new SPreferences(RecordActivity.this);
		initHeader();
		initBorder();
		getData();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.btn_meeting_record));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBorder() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		// listview滚动监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A scrollState of 0 is SCROLL_STATE_IDLE, so more rows load only when scrolling
				// stops with the last row, counting the footer, in view; e.g. with rows 10 to 14
				// visible out of 15, onScroll stores 10 + 5 = 15 = itemCount.
				if (itemCount == lastVisibility && scrollState == 0) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		// Loading more stays allowed until the server answers with a code other than success or
		// logout.
		canload = true;
		progress = (View) footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		// Older ListView releases need footers added before setAdapter, so this call must come
		// first.
		listView.addFooterView(footView);
		adapter = new RecordAdapter(this, list_bak, dm.widthPixels);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Going back to page 1 makes onPreExecute clear list_data, so the reloaded page replaces
		// the pages collected so far.
		pageCount = 1;
		getData();
	}

	private void loadMore() {
		// Scroll events during a load are ignored, so pageCount cannot advance twice for one
		// request.
		if (canload && getDataTask == null) {
			getType = 2;
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			// getData leaves getDataTask null when there is no network, so the page step and the
			// footer spinner are rolled back; e.g. pageCount goes from 3 to 4 and back to 3.
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(RecordActivity.this);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(RecordActivity.this)) {
			// A call made while a request is in flight does nothing.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// No task will reach onPostExecute here, so the header's refresh state is ended
			// directly.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link),
					RecordActivity.this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code, message = null;
		private JSONObject jobj;
		private JSONArray jArray;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request: page 1 empties the list and picks one
			// dialog type, and later pages pick another.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			// A load-more request shows the footer spinner instead of the dialog.
			if (getType != 2) {
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String packName = "Credit/my_lottery_record";
			String requery = comFunction.getDataFromServer(packName, paramsList,
					RecordActivity.this);
			System.out.println("==>requery: " + requery);
			// A null response leaves message null, which onPostExecute reports as a network error.
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Each field is read with getString, so a missing key throws and is caught below,
				// keeping the records added before it.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray.length(); i++) {
						RecordUtil record = new RecordUtil();
						record.setChange(jArray.getJSONObject(i).getString(
								"change"));
						record.setCount(jArray.getJSONObject(i).getString(
								"count"));
						record.setDateline(jArray.getJSONObject(i).getString(
								"dateline"));
						record.setId(jArray.getJSONObject(i).getString("id"));
						record.setMeetname(jArray.getJSONObject(i).getString(
								"meetname"));
						record.setStatus(jArray.getJSONObject(i).getString(
								"status"));
						record.setThumb(jArray.getJSONObject(i).getString(
								"thumb"));
						record.setTitle(jArray.getJSONObject(i).getString(
								"title"));
						list_data.add(record);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			progress.setVisibility(View.GONE);
			// message is non-null only once the response parsed far enough to read both code and
			// message.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter gets all of list_data, so page 2 shows page 1's rows followed by
					// the new ones.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					// Any other code stops further loading, shows the footer's "all loaded" text
					// and toasts the server message.
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, RecordActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						RecordActivity.this);
			}
			// The header refresh and the dialog are ended on every outcome.
			pullview.onHeaderRefreshComplete();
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

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no UI updates reach
		// the destroyed activity.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

}
