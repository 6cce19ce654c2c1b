/*
 * Lists knowledge questions that match a search keyword, fetched page by page from the
 * "Wen/get_wen_question_list" endpoint. onCreate measures the screen, wires the list and footer,
 * then requests page 1. Pulling down always resets to page 1, and stopping a scroll at the bottom
 * advances the page through loadMore. getData starts at most one GetDataTask and, with no
 * connection, undoes the page step itself. The task appends the parsed rows to list_data in the
 * background, and onPostExecute hands the whole list to the adapter or stops paging on any code
 * other than success.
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
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 搜索知识
 */
public class SearchKnowledgeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private PullToRefreshView pullview;
	private ListView listView;
	private KnowledgeAdapter adapter;
	private View footView;
	//适配数据
	private List<KnowledgeUnit> list_bak;
	//临时数据
	private List<KnowledgeUnit> list_data;
	//请求数据task
	private GetDataTask getDataTask;
	//页码
	private int pageCount = 1;
	//listView参数
	private DisplayMetrics dm;
	private int itemCount;
	private int lastVisibility;
	/**
	 * Turned off by any non-success code and back on by a successful page.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	/**
	 * Read from the intent extras, which must be present, and sent with every request.
	 */
	private String keyword;
	
	private DialogWait pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_search_result);
		dm = new DisplayMetrics();
	    // Measured before initBorder, which passes the screen width to the adapter.
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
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
		list_bak = new ArrayList<KnowledgeUnit>();
		list_data = new ArrayList<KnowledgeUnit>();
		pd = new DialogWait(this);
		keyword = getIntent().getExtras().getString("keyword");
		pullview = (PullToRefreshView)findViewById(R.id.pullview);
		listView = (ListView)findViewById(R.id.list_search_result);
		//初始化 Foot
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		// onScroll stores the totals, and an idle state (0) with itemCount equal to lastVisibility
		// means the footer row is visible, so the next page is requested.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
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
		
		// The footer is attached before setAdapter, the order older ListView versions require.
		listView.addFooterView(footView);
		
		
		adapter = new KnowledgeAdapter(this, list_bak, dm.widthPixels);
		
		listView.setAdapter(adapter);
		
		pullview.setOnHeaderRefreshListener(this);
	}
	//下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting to 1 makes onPreExecute clear list_data, so the refresh replaces everything
		// loaded so far.
		pageCount = 1;
		getData();
	}
	//上拉加载
	private void loadMore() {
		if (canload && getDataTask == null) {
			// Raised before getData because the task reads pageCount in onPreExecute; an offline
			// getData lowers it again.
			pageCount = pageCount + 1;
			progress.setVisibility(View.VISIBLE);
			getData();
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
			// With no connection, the page step from loadMore is undone here, for example 5 back
			// to 4, the spinners are closed and the network toast is shown.
			pullview.onHeaderRefreshComplete();
			if (pageCount > 1) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	/** 
	 * 获得数据
	 */    
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 clears the rows already loaded; later pages keep them so that results are
			// appended.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			// The wait dialog is shown for every page here, not only page 1.
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("keyword", keyword));
			paramsList.add(new HttpPostUnit("page", ""+pageCount));
			// A fixed "mpublic" field is sent in place of a location.
			paramsList.add(new HttpPostUnit("mpublic", "mpublic"));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Wen/get_wen_question_list", paramsList, SearchKnowledgeActivity.this);
			System.out.println("==>requery: "+requery);
			if (requery == null) {
				return null;
			}
			try {
				
				jobj = new JSONObject( requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Any code other than success leaves list_data unchanged but keeps message, so
				// onPostExecute shows it.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson toJson = new ToJson();
					// 检测返回数据是否为空数据
					if (toJson.toKnowledgeJson(jobj.getString("data")) == null) {
						return null;
					}
					list_data.addAll(toJson.toKnowledgeJson(jobj.getString("data")));
				} 
			} catch (Exception e) {
				// message is not reset here, so an error after message was read still reaches the
				// success or code branches of onPostExecute.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that the next refresh or loadMore can start a task.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				// The adapter always gets all pages in list_data, and the list is made visible
				// again.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} 
				else {
					// On page 1 the list is emptied; on a later page the step is undone, for
					// example 3 back to 2, and in both cases paging stops.
					if (pageCount == 1) {
						adapter.clearList();
						adapter.notifyDataSetChanged();
					} else {
						pageCount--;
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, SearchKnowledgeActivity.this);
				}
			} else {
				// A null message means no response or a parse failure before message was read; the
				// page step is undone.
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), SearchKnowledgeActivity.this);
			}
			// Both spinners close whatever the outcome.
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
