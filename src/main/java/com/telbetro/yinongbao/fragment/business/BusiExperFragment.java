/*
 * Shows the experts linked to the company id from the host activity's "id" intent extra, as a
 * paged list loaded by a background AsyncTask. Pulling the header resets to page 1, and stopping a
 * scroll with the last row visible calls loadMore for the next page. getDataTask is non-null only
 * while a request runs, so only one request runs at a time; loadMore reads it after getData to
 * undo its page increment when nothing started. Background parsing appends to list_data, and
 * onPostExecute copies the whole list into an adapter that was built around a separate list.
 * Tapping a row opens the expert detail activity with that row's id.
 */
package com.telbetro.yinongbao.fragment.business;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.adapter.expert.ExperAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BusiExperFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Screen metrics are read once in onCreate; the width is handed to the adapter.
	 */
	private DisplayMetrics dm;

	private PullToRefreshView pullview;
	private ListView listView;
	private ExperAdapter adapter;
	/**
	 * list_data gathers the fetched rows; list_back is the list the adapter is built with, and its
	 * contents are replaced through clearList/setList.
	 */
	private List<ExperUnit> list_data, list_back;
	/**
	 * 1-based page number sent as "page"; loadMore raises it, and it is lowered again when the
	 * request cannot start or fails.
	 */
	private int pageCount = 1;
	private DialogWait pd;
	private GetDataTask getDataTask;
	// 记录已经滑动到最后一个条目的下标
	private int lastVisibility;
	// 总数目
	private int itemCount;
	// 是否可以获取更多数据
	private boolean canload;

	private TextView tv_load_all;

	private View progress, footView;

	private String companyId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list_data = new ArrayList<ExperUnit>();
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		try {
			// A failed lookup is ignored, leaving companyId null in the request parameters.
			companyId = getActivity().getIntent().getStringExtra("id");
		} catch (Exception e) {
		}
		pd = new DialogWait(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_listview,
				container, false);

		initBodyer(contentView);

		// The first page is requested as soon as the view is built.
		getData();
		return contentView;
	}

	@Override
	public void onDestroyView() {
		// A cancelled task skips onPostExecute, so the dialog is dismissed here rather than by the
		// task.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroyView();
	}

	private void initBodyer(View view) {
		pullview = (PullToRefreshView) view.findViewById(R.id.pullview);
		listView = (ListView) view.findViewById(R.id.listview);
		list_back = new ArrayList<ExperUnit>();

		adapter = new ExperAdapter(getActivity(), list_back, dm.widthPixels);
		listView.setAdapter(adapter);
		
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the last row shown; e.g. first 10 + visible 5 =
				// 15 equals a total of 15 (14 experts plus the footer).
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

		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		// The footer is attached before any scroll, with its spinner and "all loaded" text looked
		// up first.
		listView.addFooterView(footView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				try {
					Bundle bundle = new Bundle();
					// A tap on the footer indexes past list_data; the exception is swallowed and
					// nothing opens.
					bundle.putString("id", list_data.get(position).getId());
					new IntentToOther(getActivity(), ExperDetailActivity.class, bundle);
				} catch (Exception e) {
				}
			}
		});

		pullview.setOnHeaderRefreshListener(this);
	}

	private void getData() {
		if (comFunction.isWiFi_3G(getActivity())) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					getActivity());
		}
	}

	@SuppressWarnings("rawtypes")
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String code, message = null;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only page 1 empties list_data and shows the wait dialog; later pages append and use
			// the footer spinner.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("companyId", companyId));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Shop/get_shop_company_expert", paramsList, getActivity());
			System.out.println("==>requery: "+ requery);

			try {
				if (null != requery) {
					jobj = new JSONObject(requery);
				} else {
					// A null response leaves message null, which onPostExecute reports as a
					// network failure.
					return null;
				}
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson toJson = new ToJson();
					// toExpertJson is run twice on the same string, once as a null check and once
					// to add its rows; a null result ends the work with code still marked
					// successful.
					if (null != toJson.toExpertJson(jobj.getString("data"))) {
						list_data.addAll(toJson.toExpertJson(jobj.getString("data")));
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is always null; code and message carry the outcome to onPostExecute.
			return null;
		}

		protected void onPostExecute(Void result) {
			// Cleared first so that the next refresh or loadMore may start a new task.
			getDataTask = null;

			progress.setVisibility(View.GONE);
			// A null message means there was no response or parsing failed before "message" was
			// read.
			if (null != message) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter receives the full accumulated list, and canload is switched back
					// on so scrolling can page again.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);

				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					// On SERVICE_NULL the adapter is reloaded for any page, paging stops, and the
					// "all loaded" text plus the server message are shown.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, getActivity());
				} else {
					// A failed page above 1 rolls pageCount back so the same page is requested
					// next.
					if (pageCount > 1) {
						pageCount = pageCount - 1;
					}
					comFunction.toastMsg(message, getActivity());
				}
			} else {
				if (pageCount > 1) {
					pageCount = pageCount - 1;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						getActivity());
			}
			// The header spinner is stopped after every outcome.
			pullview.onHeaderRefreshComplete();

			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// When no task started (no network), the header spinner is stopped at once; otherwise
		// onPostExecute stops it.
		if (getDataTask == null) {
			pullview.onHeaderRefreshComplete();
		}
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// canload is false after SERVICE_NULL, and a running task also blocks a new page.
		if (canload && getDataTask == null) {
			pageCount = pageCount + 1;
			progress.setVisibility(View.VISIBLE);
			getData();
			// Undoes the increment when no task started, e.g. page 2 becomes 3 and then returns to
			// 2.
			if (getDataTask == null) {
				pageCount = pageCount - 1;
				progress.setVisibility(View.GONE);
			}
		}
	}

}
