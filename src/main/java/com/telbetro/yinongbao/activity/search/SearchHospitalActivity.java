/*
 * Shows hospitals that match a search keyword, loading them from the server one page at a time and
 * sending a location string built from MainActivity's province, city and town with each request.
 * onCreate builds that location, wires the list and footer, then starts the first request. Pulling
 * down resets to page 1, and stopping a scroll at the bottom moves to the next page through
 * loadMore. Every request goes through getData, which allows only one GetDataTask at a time. The
 * task appends the parsed results to list_data off the UI thread; on completion it hands the whole
 * list to the adapter, fixes pageCount and the footer, and clears getDataTask.
 */
package com.telbetro.yinongbao.activity.search;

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
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.adapter.hospital.HospitalAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 搜索医院
 */
public class SearchHospitalActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private PullToRefreshView pullview;
	private ListView listView;
	private HospitalAdapter adapter;
	private View footView;
	//适配数据
	private List<Hospital> list_bak;
	//临时数据
	private List<Hospital> list_data;
	//请求数据task
	private GetDataTask getDataTask;
	//页码
	private int pageCount = 1;
	//listView参数
	private DisplayMetrics dm;
	/**
	 * Both values are written by onScroll; when they are equal, the last row, counting the footer,
	 * is on screen.
	 */
	private int itemCount;
	private int lastVisibility;
	/**
	 * Set to false once the server answers SERVICE_NULL, and set back to true by any successful
	 * page, so loadMore does nothing after the end is reached.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	private String keyword;
	/**
	 * Comma-joined, for example province "A", city "B" and town "C" give "A,B,C", while a city
	 * equal to the province is skipped, giving "A,C".
	 */
	private String location = "";
	
	/**
	 * Shown only for page-1 requests and dismissed at the end of every task.
	 */
	private DialogWait pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_search_result);
		// The screen is measured before initBorder because the adapter is built with
		// dm.widthPixels.
		dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    StringBuffer sBuffer = new StringBuffer();
	    sBuffer.append(MainActivity.province);
	    if (!MainActivity.province.equals(MainActivity.city)) {
			sBuffer.append(",");
			sBuffer.append(MainActivity.city);
		}
	    // The town is added only when it is non-empty, so a missing town leaves no trailing comma.
	    if (Regular.stringIsNotEmpty(MainActivity.town)) {
	    	sBuffer.append(",");
	    	sBuffer.append(MainActivity.town);
		}
	    location = sBuffer.toString();
		// initBorder must run before getData, since the task reads keyword, pd, list_data and
		// progress, which it creates.
		initHeader();
		initBorder();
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
		list_bak = new ArrayList<Hospital>();
		list_data = new ArrayList<Hospital>();
		pd = new DialogWait(this);
		// The intent must carry extras, or getExtras() returns null and this line throws at
		// start-up.
		keyword = getIntent().getExtras().getString("keyword");
		pullview = (PullToRefreshView)findViewById(R.id.pullview);
		listView = (ListView)findViewById(R.id.list_search_result);
		//初始化 Foot
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state 0 is idle, so for example 20 rows plus the footer (21 total) with
				// rows 15 to 20 visible gives 15 + 6 = 21 and triggers loadMore.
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
		
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(footView);
		
		
		// The adapter starts on the empty list_bak; its content is later replaced through
		// clearList/setList with list_data.
		adapter = new HospitalAdapter(this, list_bak, dm.widthPixels);
		
		listView.setAdapter(adapter);
		
		pullview.setOnHeaderRefreshListener(this);
	}
	//下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// While a task is running getData does nothing, and with no connection it only toasts, so
		// the spinner is closed at once and pageCount is left as it is; only a real refresh resets
		// it to 1.
		if (getDataTask != null || !comFunction.isWiFi_3G(this)) {
			getData();
			pullview.onHeaderRefreshComplete();
			return;
		}
		pageCount = 1;
		getData();
	}
	//上拉加载
	private void loadMore() {
		if (canload && getDataTask == null) {
			// pageCount is raised before getData because onPreExecute reads it; if no task
			// started, the rise is undone, for example 3 to 4 and back to 3.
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
			// The single-task guard: a new request starts only after onPostExecute has set
			// getDataTask back to null.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	/** 
	 * 获得数据
	 */    
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Left null when the response is null, parsing throws or the data list is null, and
		 * onPostExecute then treats the request as a network failure.
		 */
		private String message = null;
		private String code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 drops the pages already loaded; later pages keep list_data so that new rows
			// are appended.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("keyword", keyword));
			paramsList.add(new HttpPostUnit("page", ""+pageCount));
			paramsList.add(new HttpPostUnit("location",location));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Mpublic/mpublic_index", paramsList, SearchHospitalActivity.this);
			System.out.println("==>+exp+requery: "+requery);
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
					if (toJson.toHospitalJson(jobj.getString("data")) == null) {
						message = null;
						return null;
					}
					// list_data changes on the worker thread; the adapter sees it only after
					// onPostExecute passes it on.
					list_data.addAll(toJson.toHospitalJson(jobj.getString("data")));
				} 
			} catch (Exception e) {
				e.printStackTrace();
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that a later loadMore or refresh can start a new task.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				// The adapter always gets the full list_data, all pages so far, rather than only
				// the latest page.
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
					comFunction.toastMsg(message, SearchHospitalActivity.this);
				} else {
					// Other codes undo the page step so that the next loadMore asks for the same
					// page again, for example a failed page 4 makes pageCount 3.
					if (pageCount > 1) {
						pageCount = pageCount - 1;
					}
					comFunction.toastMsg(message, SearchHospitalActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount = pageCount - 1;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), SearchHospitalActivity.this);
			}
			// Runs on every outcome, so the header spinner and the wait dialog never stay open.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	//统计页面-OnResume
		@Override
		public void onResume() {
			super.onResume();
			// Page analytics: each onResume here is paired with MobclickAgent.onPause in onPause.
			MobclickAgent.onResume(this);
		}
		//统计页面-OnPause
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
