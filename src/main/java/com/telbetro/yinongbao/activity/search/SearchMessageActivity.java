/*
 * Lists push messages that match a search keyword, fetched page by page from
 * "News/get_pushMessage_list". Tapping a row opens MessageDetailActivity with that row's id and
 * module. Pulling down reloads from page 1, and stopping a scroll at the bottom requests the next
 * page through loadMore. getData allows only one GetDataTask at a time. The task fills list_data
 * off the UI thread, and onPostExecute hands it to the adapter, stops paging when the server
 * answers SERVICE_NULL, and clears getDataTask for the next request.
 */
package com.telbetro.yinongbao.activity.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 搜索消息
 */
public class SearchMessageActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private PullToRefreshView pullview;
	private ListView listView;
	private MessageAdapter adapter;
	private View footView;
	//临时数据
	private List<MessageUnit> list_data;
	//请求数据task
	private GetDataTask getDataTask;
	//页码
	private int pageCount = 1;
	//listView参数
	private int itemCount;
	/**
	 * Written by onScroll together with itemCount; when they are equal, the footer row is on
	 * screen.
	 */
	private int lastVisibility;
	/**
	 * Cleared by SERVICE_NULL and set again by a successful page, so loadMore stops at the end of
	 * the results.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	/**
	 * Taken from the intent extras in initBorder; a missing extras Bundle throws there.
	 */
	private String keyword;
	
	private DialogWait pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_search_result);
		initHeader();
		initBorder();
		// initBorder must come first, since the task uses pd, list_data, progress and keyword,
		// which it creates.
		getData();
	}

	/**
	 * @explain initialization the header
	 */
	private void initHeader() {
		rl_back = (RelativeLayout)findViewById(R.id.rl_header_back);
		tv_title = (TextView)findViewById(R.id.tv_header_title);
		
		tv_title.setText(getString(R.string.txt_title_search_result));
		
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * @explain initialization the border
	 */
	private void initBorder() {
		list_data = new ArrayList<MessageUnit>();
		pd = new DialogWait(this);
		keyword = getIntent().getExtras().getString("keyword");
		pullview = (PullToRefreshView)findViewById(R.id.pullview);
		listView = (ListView)findViewById(R.id.list_search_result);
		//初始化 Foot
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state 0 is idle, so a list of 10 rows plus the footer (11 total) with
				// rows 6 to 10 visible gives 6 + 5 = 11 and triggers loadMore.
				if(itemCount == lastVisibility && scrollState == 0) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		//是否可以加载
		canload = true;

		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		
		// The footer is added before setAdapter, as older ListView versions require.
		listView.addFooterView(footView);
		
		
		// Unlike the other search lists, the adapter starts empty and gets its rows only through
		// setList.
		adapter = new MessageAdapter(this);
		
		listView.setAdapter(adapter);
		
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);
	}
	//item的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header, so position indexes list_data directly; tapping the footer gives
		// a position one past the end, whose exception is caught and ignored.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("id", list_data.get(position).getId());
			bundle.putString("module", list_data.get(position).getModule());
			new IntentToOther(this, MessageDetailActivity.class, bundle);
		} catch (Exception e) {
		}
	}
	//下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting to 1 makes onPreExecute clear list_data and show the wait dialog.
		pageCount = 1;
		getData();
	}
	//上拉加载
	private void loadMore() {
		if (canload && getDataTask == null) {
			// Raised before getData because onPreExecute reads pageCount; if no task started, the
			// rise is undone, for example 2 to 3 and back to 2.
			pageCount = pageCount + 1;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount = pageCount - 1;
				progress.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 获得网络数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// With no connection, only the header spinner is closed and a toast is shown; loadMore
			// undoes its own page step.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	/** 
	 * 获得数据
	 */    
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Stays null when the response is null or parsing throws before message is read, and
		 * onPostExecute then shows the network toast.
		 */
		private String message = null;
		private String code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 drops the rows already loaded; later pages are appended to list_data.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", ""+pageCount));
			paramsList.add(new HttpPostUnit("keyword", keyword));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("News/get_pushMessage_list", paramsList, SearchMessageActivity.this);
			System.out.println("requery: "+requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject( requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson toJson = new ToJson();
					// 检测返回数据是否为空数据
					if (toJson.toMessageJson(jobj.getString("data")) == null) {
						return null;
					}
					list_data.addAll(toJson.toMessageJson(jobj.getString("data")));
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so that another request can start.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				// The adapter is given all pages so far, not only the newest one.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					// SERVICE_NULL updates the adapter only on page 1; on later pages the rows
					// already shown stay, pageCount keeps the empty page's number and canload
					// blocks paging until a refresh.
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, SearchMessageActivity.this);
				} else {
					// Other codes undo the page step so that the next loadMore retries the same
					// page.
					if (pageCount > 1) {
						pageCount = pageCount - 1;
					}
					comFunction.toastMsg(message, SearchMessageActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount = pageCount - 1;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), SearchMessageActivity.this);
			}
			// Runs on every outcome, so the header spinner and the wait dialog are always closed.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	//统计页面-OnResume
		@Override
		public void onResume() {
			super.onResume();
			// MobclickAgent page analytics, paired with the onPause call below.
			MobclickAgent.onResume(this);
		}
		//统计页面-OnPause
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
