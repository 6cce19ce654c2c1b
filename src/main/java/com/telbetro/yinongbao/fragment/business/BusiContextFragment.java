/*
 * Shows a company's message list for the company id in the host activity's intent "id" extra,
 * fetching it one page at a time on a background AsyncTask. Pulling the header reloads from page
 * 1. Scrolling to the last row and stopping asks loadMore for the next page. The getDataTask field
 * allows only one request at a time: it is set when a task starts and cleared in onPostExecute or
 * onDestroyView. Callers check it right after getData to learn whether a request really started.
 * Parsed rows build up in list_data, which is pushed into the adapter after each successful page;
 * tapping a row opens the web detail activity for that row's id.
 */
package com.telbetro.yinongbao.fragment.business;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.business.ExhibitionWebDetailActivity;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusiContextFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener  {

	private PullToRefreshView pullview;
	private ListView listView;
	private MessageAdapter adapter;
	private List<MessageUnit> list_data;
	/**
	 * 1-based page number sent as "page"; loadMore raises it, and it is lowered again when the
	 * request cannot start or fails.
	 */
	private int pageCount = 1;
	private DialogWait pd;
	/**
	 * Non-null only while a request is in flight; getData starts nothing while it is set.
	 */
	private GetDataTask getDataTask;
	private String companyId;
	// 记录已经滑动到最后一个条目的下标
	private int lastVisibility;
	// 总数目
	private int itemCount;
	// 是否可以获取更多数据
	private boolean canload;
	private TextView tv_load_all;
	private View progress, footView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list_data = new ArrayList<MessageUnit>();
		try {
			// If the intent lookup throws, the exception is ignored and companyId stays null,
			// which is then sent as the companyId parameter.
			companyId = getActivity().getIntent().getStringExtra("id");
		} catch (Exception e) {
		}
		pd = new DialogWait(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		initBodyer(view);
		// The first page is requested as soon as the view exists.
		getData();
		return view;
	}

	@Override
	public void onDestroyView() {
		// A cancelled AsyncTask does not run onPostExecute, so the wait dialog would never be
		// dismissed by the task; it is dismissed here instead.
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
		
		// The footer holds the paging spinner and the "all loaded" text; it is inflated without a
		// parent because addFooterView attaches it.
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging fires only when the scroll stops with the last row visible; e.g. first 15
				// + 6 visible = 21 equals a total of 21 (20 rows plus the footer).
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
		// The footer is added before setAdapter, an order that older Android versions require.
		listView.addFooterView(footView);

		adapter = new MessageAdapter(getActivity());
		listView.setAdapter(adapter);

		pullview.setOnHeaderRefreshListener(this);
		
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Bundle bundle = new Bundle();
			// Positions count the footer too, so tapping it indexes past the end of list_data; the
			// exception is caught and the tap does nothing.
			bundle.putString("id", list_data.get(position).getId());
			new IntentToOther(getActivity(), ExhibitionWebDetailActivity.class, bundle);
		} catch (Exception e) {
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		// With pageCount reset to 1, onPreExecute clears list_data before the reload.
		getData();
		// If no task started (no network), the header spinner is stopped here; otherwise the
		// task's onPostExecute stops it.
		if (getDataTask == null) {
			pullview.onHeaderRefreshComplete();
		}
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// canload turns false after a SERVICE_NULL reply, so scrolling stops asking for pages
		// until a successful reply sets it again.
		if (canload && getDataTask == null) {
			pageCount = pageCount + 1;
			progress.setVisibility(View.VISIBLE);
			getData();
			// Undoes the increment when getData started nothing; e.g. page 3 becomes 4, there is
			// no network, and it goes back to 3.
			if (getDataTask == null) {
				pageCount = pageCount - 1;
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	private void getData() {
		// Without a connection only a toast appears and getDataTask stays null.
		if (comFunction.isWiFi_3G(getActivity())) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
		}
	}

	@SuppressWarnings("rawtypes")
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private String code, message = null;
		private JSONArray jArray;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first page clears the list and shows the wait dialog; later pages keep the
			// rows and use the footer spinner.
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
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Shop/get_shop_company_news", paramsList, getActivity());
			System.out.println("==>requery: "+ requery);

			try {
				if (null != requery) {
					jobj = new JSONObject(requery);
				} else {
					// A null response leaves code and message null, and onPostExecute reports that
					// as a network failure.
					return null;
				}
				code = jobj.getString("code");
				message = jobj.getString("message");
				
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray = new JSONArray(jobj.getString("data"));
					// Each element needs id, title, thumb and description; a missing key throws,
					// the catch logs it, and rows already added stay in list_data.
					for (int i = 0; i < jArray.length(); i++) {
						MessageUnit unit = new MessageUnit();
						unit.setId(jArray.getJSONObject(i).getString("id"));
						unit.setTitle(jArray.getJSONObject(i).getString("title"));
						unit.setThumb(jArray.getJSONObject(i).getString("thumb"));
						unit.setDescription(jArray.getJSONObject(i).getString("description"));
						list_data.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is always null; the outcome reaches onPostExecute through the code and
			// message fields.
			return null;
		}

		protected void onPostExecute(Integer result) {
			// Cleared first so that a new refresh or loadMore can start another task.
			getDataTask = null;

			progress.setVisibility(View.GONE);
			// message is null when there was no response or the JSON failed before "message" was
			// read.
			if (null != message) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter is reloaded with the whole accumulated list_data, not only the
					// new page.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					// SERVICE_NULL marks the end of the data: on page 1 the adapter is still
					// reloaded so that an emptied list shows, and paging is turned off.
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, getActivity());
				} else {
					// After a failed later page, pageCount goes back so the next loadMore asks for
					// the same page again.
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
			// The header spinner is stopped whatever the outcome, covering refreshes whose task
			// started.
			pullview.onHeaderRefreshComplete();

			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

}
