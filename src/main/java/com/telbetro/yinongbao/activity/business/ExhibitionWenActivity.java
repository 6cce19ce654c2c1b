/*
 * Lists the question-and-answer entries for one exhibition, paged and refreshable. A header pull
 * (onHeaderRefresh) and scrolling to the bottom (loadMore) both go through getData, which runs at
 * most one GetDataTask at a time; the shared pageCount picks the page requested. The task appends
 * parsed rows to list_data, which builds up across pages and is cleared only when page 1 is
 * fetched. onPostExecute hands the whole list to the adapter, sets canload and the all-loaded
 * footer, and rolls pageCount back when a later page fails.
 */
package com.telbetro.yinongbao.activity.business;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.business.ExhibitionWenAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.business.ExhibitionWenUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 展会-问答列表
 */
public class ExhibitionWenActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;// 返回按钮父框
	private TextView tv_title;// 标题

	private String id;
	private PullToRefreshView pullview;
	private ListView listView;

	private ExhibitionWenAdapter adapter;

	private GetDataTask getDataTask;

	/**
	 * list_data holds rows from every page fetched since the last page-1 load; list_bak is only
	 * the adapter's starting list.
	 */
	private List<ExhibitionWenUnit> list_data, list_bak;
	private DialogWait pd;
	/**
	 * The 1-based page sent as "page": loadMore raises it and a pull resets it to 1.
	 */
	private int pageCount = 1;
	private View footView, progress;
	/**
	 * Set false once the server reports no more data, which blocks loadMore until a success reply
	 * sets it true again.
	 */
	private boolean canload;
	private TextView tv_load_all;

	/**
	 * Written by onScroll: itemCount counts all rows including the footer, and lastVisibility is
	 * the position just past the last visible row.
	 */
	private int itemCount, lastVisibility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);

		id = getIntent().getStringExtra("id");
		list_data = new ArrayList<ExhibitionWenUnit>();
		list_bak = new ArrayList<ExhibitionWenUnit>();

		pd = new DialogWait(ExhibitionWenActivity.this);
		initHeader();
		initBorder();
		// The first load runs with pageCount 1, so onPreExecute clears list_data.
		getData();
	}

	/** 获取数据 */
	private void getData() {
		if (comFunction.isWiFi_3G(ExhibitionWenActivity.this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					ExhibitionWenActivity.this);
			// With no task started, nothing else would end a pull here; pullview comes from
			// initBorder, so getData must not run before it.
			pullview.onHeaderRefreshComplete();
		}
	}

	private void initHeader() {
		// 头部设置
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.tv_exhibition_detail_tab_03));

		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ExhibitionWenActivity.this.finish();
			}
		});
	}

	private void initBorder() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops (state 0 is idle) with the last row, footer included,
				// on screen. For example, 10 items plus the footer gives 11 rows; first visible 6
				// with 5 visible gives 11 == 11.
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

		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);

		// The adapter starts with the empty list_bak; onPostExecute later swaps in list_data.
		adapter = new ExhibitionWenAdapter(this, list_bak);
		listView.setAdapter(adapter);

		pullview.setOnHeaderRefreshListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull while a page is loading is left to that load, which ends the header.
		if (getDataTask != null) {
			return;
		}
		// Paging goes back to the first page.
		pageCount = 1;
		getData();
	}

	private void loadMore() {
		if (canload && getDataTask == null) {
			// pageCount is raised before getData so onPreExecute sends the next page. If no task
			// started because there was no network, the raise and the spinner are undone so the
			// same page is asked for next time.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	/** 联网获取数据 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private JSONObject jobj;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 starts a fresh list, and later pages append to the rows already in list_data.
			// The dialog is shown only for later pages.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			} else {
				pd.setType(3344);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
			paramsList.add(new HttpPostUnit("pId", id));

		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(
					"Shop/get_shop_querylist", paramsList,
					ExhibitionWenActivity.this);
			Log.i("h", "==>" + requery);

			if (requery == null) {
				return null;
			}
			try {
				// 获取json并转化数据
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONArray mJsonArray = jobj.getJSONArray("data");
					for (int i = 0; i < mJsonArray.length(); i++) {
						ExhibitionWenUnit unit = new ExhibitionWenUnit();
						unit.setAddtime(mJsonArray.getJSONObject(i).getString(
								"addtime"));
						unit.setTitle(mJsonArray.getJSONObject(i).getString(
								"title"));
						unit.setName(mJsonArray.getJSONObject(i).getString(
								"name"));
						unit.setMessage(mJsonArray.getJSONObject(i).getString(
								"message"));

						list_data.add(unit);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			// Hidden in every outcome, since loadMore showed it.
			progress.setVisibility(View.GONE);

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter is emptied and given all accumulated rows, so a page-3 reply
					// shows pages 1 to 3.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();

					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}

					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, ExhibitionWenActivity.this);
				} else {
					// A failed later page gives its number back so the next loadMore asks for it
					// again; page 1 never drops below 1.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, ExhibitionWenActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExhibitionWenActivity.this);
			}

			// Runs after every reply, so a header pull always ends, even one that onHeaderRefresh
			// ignored while this task was running.
			pullview.onHeaderRefreshComplete();

			if (pd.isShowing()) {
				pd.dismiss();
			}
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
