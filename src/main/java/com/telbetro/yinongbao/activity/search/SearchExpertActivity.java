/*
 * Shows paged expert search results for the "keyword" extra. getData allows one GetDataTask at a
 * time. That task posts the keyword and page, then appends experts parsed from the "experts" field
 * of the response's "data" object to list_data. onPostExecute refreshes the adapter, canload and
 * pageCount from the response code. If no request could start, loadMore undoes its own page
 * increment. Tapping a row opens the expert detail screen with that row's id.
 */
package com.telbetro.yinongbao.activity.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.adapter.expert.ExperAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 问农专家搜索
 */
public class SearchExpertActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener {

	private RelativeLayout rl_back;
	private TextView tv_title;

	private View footView; // listView界面底部控件

	private DisplayMetrics dm;
	private PullToRefreshView pullview;
	private ListView listView;
	private ExperAdapter adapter;

	private DialogWait pd;
	/**
	 * list_data accumulates every page fetched since the last page-1 request; list_bak is only the
	 * adapter's initial list.
	 */
	private List<ExperUnit> list_data;
	private List<ExperUnit> list_bak;

	private TextView tv_load_all;
	private View progress;

	private String keyword;

	/**
	 * Cleared when the server returns the empty-result code, which stops further pages until a
	 * later success sets it again.
	 */
	private boolean canload;
	private int itemCount;// 总共的item
	private int lastVisibility;// 最后可见的item
	/**
	 * Page to request next: it starts at 1, loadMore advances it and pull-to-refresh resets it.
	 */
	private int pageCount = 1;
	/**
	 * Non-null while a request runs and cleared in onPostExecute, so it is the single in-flight
	 * guard.
	 */
	private GetDataTask getDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_search_result);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		initHeader();
		initBorder();
		getData();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.txt_title_search_result));

		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBorder() {
		list_bak = new ArrayList<ExperUnit>();
		list_data = new ArrayList<ExperUnit>();
		pd = new DialogWait(this);

		keyword = getIntent().getExtras().getString("keyword");

		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_search_result);

		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the last row, footer included, on screen.
				// Example: first visible 5 plus 6 visible equals 11 total, so another page is
				// requested.
				if (itemCount == lastVisibility
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
		canload = true;
		progress = (View) footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		adapter = new ExperAdapter(this, list_bak, dm.widthPixels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Bundle bundle = new Bundle();
					// Rows are read from list_data by position; any exception here is swallowed
					// and the tap does nothing.
					bundle.putString("id", list_data.get(position).getId());
					new IntentToOther(SearchExpertActivity.this,
							ExperDetailActivity.class, bundle);
				} catch (Exception e) {
				}
			}
		});

		pullview.setOnHeaderRefreshListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull during a running request is ignored. Without a network, getData only toasts, so
		// the header is closed here. Otherwise the page restarts at 1 and onPostExecute closes the
		// header.
		if (getDataTask != null)
			return;
		if (!comFunction.isWiFi_3G(this)) {
			getData();
			view.onHeaderRefreshComplete();
			return;
		}
		pageCount = 1;
		getData();
	}

	private void loadMore() {
		if (canload && getDataTask == null) {
			// pageCount is raised before getData so that onPreExecute posts the new page. If no
			// task was created because there is no network, the increment and spinner are undone;
			// for example, at page 2 offline, pageCount goes to 3 and back to 2.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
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
		private JSONObject jobj;
		private String code;
		private String message = null;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Page 1 starts a fresh result set: earlier rows are dropped, and only this page shows
			// the wait dialog.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}

			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("keyword", keyword));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String jsonString = comFunction.getDataFromServer(
					"Expert/get_wen_expert_list", paramsList,
					SearchExpertActivity.this);
			System.out.println("==>+exp+requery: " + jsonString);

			// A null response leaves message null, which onPostExecute treats as a network
			// failure.
			if (jsonString == null)
				return null;

			try {
				jobj = new JSONObject(jsonString);
				code = jobj.getString("code");
				message = jobj.getString("message");

				// "data" is read as an object before code is checked. If it throws, code and
				// message are already set, so onPostExecute still acts on them, except that a
				// success code whose rows cannot be read is reported like a missing response.
				JSONObject jobj_data = jobj.getJSONObject("data");

				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson toJson = new ToJson();
					// A null parse result clears message, so nothing is appended and the page is
					// reported as a network failure.
					if (toJson.toExpertJson(jobj_data.getString("experts")) == null) {
						message = null;
						return null;
					}

					list_data.addAll(toJson.toExpertJson(jobj_data
							.getString("experts")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The constant comes first so that a null code does not throw here. When parsing
				// failed before message was read, message is still null from its initializer.
				if (HttpCode.SERVICE_SUCCESS.equals(code))
					message = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			progress.setVisibility(View.GONE);

			// Success shows all accumulated rows and allows more pages. SERVICE_NULL shows them
			// too, stops paging and reveals the load-all footer. Any other code, or no message,
			// undoes the page increment; for example, a failed page 3 returns pageCount to 2. Page
			// 1 is never decremented.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();

					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();

					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);

					comFunction.toastMsg(message, SearchExpertActivity.this);
				} else {
					if (pageCount > 1)
						pageCount--;
					comFunction.toastMsg(message, SearchExpertActivity.this);
				}
			} else {
				if (pageCount > 1)
					pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link),
						SearchExpertActivity.this);
			}

			// The header and dialog are finished on every outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing())
				pd.dismiss();

			super.onPostExecute(result);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session reporting, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
