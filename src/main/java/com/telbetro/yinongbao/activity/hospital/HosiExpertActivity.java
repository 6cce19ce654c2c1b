/*
 * Shows a paged list of experts for the hospital whose id arrives in the "id" extra, requesting
 * pages from the server through one GetDataTask at a time. onCreate builds the list with a loading
 * footer and requests page 1. Pulling the header resets pageCount to 1, and stopping a scroll at
 * the list end calls loadMore, which advances pageCount. Each task appends its page to list_data.
 * onPostExecute then copies list_data into the adapter, updates canload and the footer, and clears
 * getDataTask so the next request can start. A tap on a row opens that expert's detail page with
 * the expert's id.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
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
 * 医院的全部坐诊专家
 */
public class HosiExpertActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

	private TextView tv_title;
	private PullToRefreshView pullview;
	private ListView listView;
	private ExperAdapter adapter;
	private View footView, progress;
	private TextView tv_load_all;
	private DialogWait pd;
	/**
	 * Items of every page loaded so far; cleared in onPreExecute when page 1 is requested and
	 * handed to the adapter after each response.
	 */
	private List<ExperUnit> list_data;
	/**
	 * Non-null while a request is in flight; getData, loadMore and onHeaderRefresh check it so
	 * only one request runs at a time.
	 */
	private GetDataTask getDataTask;
	private String mid;
	/**
	 * Set false when the server answers with the no-more-data code, which blocks loadMore until a
	 * later success sets it true again.
	 */
	private boolean canload;
	/**
	 * Written by onScroll: itemCount is totalItemCount and lastVisibility is the position just
	 * past the last visible row, so equal values mean the list end, footer included, is on screen.
	 */
	private int itemCount, lastVisibility;
	/**
	 * 1-based page number sent as "page"; page 1 means a fresh load.
	 */
	private int pageCount = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_list_x);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		mid = getIntent().getExtras().getString("id");
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getIntent().getExtras().getString("name") + getString(R.string.hosi_expert_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list_data = new ArrayList<ExperUnit>();
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Needs both the last row visible and the scroll at rest: with 10 experts plus the
				// footer, totalItemCount is 11, and first 5 plus 6 visible gives 11, so loadMore
				// runs.
				if (itemCount == lastVisibility && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		// Starts empty; its contents are replaced from list_data in onPostExecute.
		adapter = new ExperAdapter(this, new ArrayList<ExperUnit>(), dm.widthPixels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer sits at positions past the loaded experts and carries no expert, so
				// taps there are ignored.
				if (position < list_data.size()) {
					Bundle bundle = new Bundle();
					bundle.putString("id", list_data.get(position).getId());
					new IntentToOther(HosiExpertActivity.this, ExperDetailActivity.class, bundle);
				}
			}
		});
		pullview.setOnHeaderRefreshListener(this);
		getData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A request is already running, so the pull is ended at once instead of starting a second
		// one.
		if (getDataTask != null) {
			pullview.onHeaderRefreshComplete();
			return;
		}
		pageCount = 1;
		getData();
	}

	private void loadMore() {
		if (canload && getDataTask == null) {
			// Raised before getData because onPreExecute reads pageCount to build the "page"
			// parameter.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			// getData starts no task when the network check fails, so the increment and spinner
			// are undone; for example page 3 goes back to 2.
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
			// No task will run to end the pull, so the header refresh is stopped here.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a fresh load clears the accumulated list and shows the wait dialog; later pages
			// keep earlier items and show only the footer spinner.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("mId", mid));
			paramsList.add(new HttpPostUnit("keyword", ""));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Expert/get_wen_expert_list", paramsList,
					HosiExpertActivity.this);
			System.out.println("==>+exp+requery: " + requery);
			// A null reply leaves message null, which onPostExecute reports as a network failure.
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					List<ExperUnit> list = new ToJson()
							.toExpertJson(jobj.getJSONObject("data").getString("experts"));
					// A null parsed list sets message to null so the result is handled like a
					// failure.
					if (list != null) {
						list_data.addAll(list);
					} else {
						message = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so the next refresh or loadMore can start.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, HosiExpertActivity.this);
				} else {
					comFunction.toastMsg(message, HosiExpertActivity.this);
				}
				// The adapter is refilled from the whole list_data each time, not given only the
				// new page.
				adapter.clearList();
				adapter.setList(list_data);
				adapter.notifyDataSetChanged();
			} else {
				// On failure the page counter steps back so the same page is asked for again; page
				// 1 stays 1.
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), HosiExpertActivity.this);
			}
			// The pull header and the wait dialog are closed whatever the outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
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
