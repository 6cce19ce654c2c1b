/*
 * Shows a paged list of push messages fetched from "News/get_pushMessage_list" with a fixed catId
 * parameter. The list refreshes on pull-down and loads the next page when scrolled to the bottom.
 * getData starts at most one GetDataTask at a time. The task parses each page into list_data,
 * clearing it first on page 1 and appending otherwise, and onPostExecute hands the whole list_data
 * to the adapter. The fields getDataTask, pageCount and canload coordinate refresh and paging: a
 * non-null getDataTask blocks a second request, and pageCount is rolled back when a later page
 * fails. Tapping a row opens MessageDetailActivity with that row's id and module.
 */
package com.telbetro.yinongbao.activity.message;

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
import com.telbetro.yinongbao.adapter.message.ExperMessageAdapter;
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

public class AgriculturalMessageActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,AdapterView.OnItemClickListener{
	private RelativeLayout rl_back;
	private TextView tv_title;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;
	/**
	 * onScroll keeps itemCount and lastVisibility up to date, and when they are equal the last row
	 * (the footer) is on screen; pageCount starts at 1 and is the page number sent to the server.
	 */
	private int itemCount,lastVisibility,pageCount=1;
	/**
	 * Cleared only when the server reports no data for a page after the first, which stops further
	 * scroll loading.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	private DialogWait pd;
	private DisplayMetrics dm;
	/**
	 * list_data accumulates every loaded page and is what onPostExecute gives the adapter and what
	 * onItemClick indexes; list_bak is only the initial list the adapter is built with.
	 */
	private List<MessageUnit> list_bak,list_data;
	private ExperMessageAdapter adapter;
	/**
	 * Non-null while a request is in flight; getData and loadMore check it so only one request
	 * runs at a time.
	 */
	private GetDataTask getDataTask;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview);
		list_data = new ArrayList<MessageUnit>();
		list_bak = new ArrayList<MessageUnit>(); 
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		initHeader();
		initBodyer();
		getData();
	}
	
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_news));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AgriculturalMessageActivity.this.finish();
			}
		});
	}
	
	private void initBodyer(){
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 20 items plus the footer, totalItemCount is 21; first visible 14
				// with 7 visible gives 21, so the next page is requested once scrolling stops.
				if ((itemCount == lastVisibility) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if  (canload) {
						loadMore();
					} 
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload=true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		adapter = new ExperMessageAdapter(this, list_bak, dm.widthPixels);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			Bundle bundle = new Bundle();
			// arg2 is the row position; a tap on the footer falls past the end of list_data, and
			// the resulting exception is caught and ignored.
			bundle.putString("id", list_data.get(arg2).getId());
			bundle.putString("module", list_data.get(arg2).getModule());
			new IntentToOther(AgriculturalMessageActivity.this,MessageDetailActivity.class,bundle);
		} catch (Exception e) {
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// If a task is already running, getData starts nothing, but that task's onPostExecute sees
		// pageCount differ from its page and requests page 1 itself.
		pageCount=1;
		getData();
	}
	
	private void loadMore(){
		if (canload && getDataTask == null) {
			// pageCount is raised before getData so onPreExecute sends the new page; if no task
			// started (no network), the raise and the spinner are undone.
			pageCount++;
			progress.setVisibility(View.VISIBLE);	
			getData();
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}
	//请求数据
	private void getData(){
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else{
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), AgriculturalMessageActivity.this);
		}
	}
	
	//解析
	private class GetDataTask extends AsyncTask<Void, Void, Integer>{
		private JSONObject jobj;
		private String code;
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private int page;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Remembers which page this task asked for, so onPostExecute can tell whether a
			// refresh changed pageCount in the meantime.
			page = pageCount;
			if (pageCount==1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount+""));
			paramsList.add(new HttpPostUnit("catId", "6666"));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("News/get_pushMessage_list", paramsList, AgriculturalMessageActivity.this);
			System.out.println("==>ZNrequery: "+requery);
			// A null response leaves message null, which onPostExecute reports as a network
			// failure.
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson toJson = new ToJson();
					if (toJson.toMessageJson(jobj.getString("data")) == null) {
						return null;
					}else {
						// Runs on the background thread and appends this page to the items already
						// held.
						list_data.addAll(toJson.toMessageJson(jobj.getString("data")));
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
			// Example: a page 3 request is running and the user pulls to refresh, setting
			// pageCount to 1; then page is 3 and pageCount is 1, so reload is true and a page 1
			// request follows at the end.
			boolean reload = page != pageCount;
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}else if (code.equals(HttpCode.SERVICE_NULL)) {
					if (pageCount==1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					// An empty page 1 shows the empty list and leaves paging on; an empty later
					// page turns paging off and shows the footer text.
					canload = pageCount==1;
					tv_load_all.setVisibility(pageCount==1 ? View.GONE : View.VISIBLE);
					comFunction.toastMsg(message, AgriculturalMessageActivity.this);
				}else {
					comFunction.toastMsg(message, AgriculturalMessageActivity.this);
					// A failed later page is rolled back so the next scroll retries the same page,
					// unless a refresh has already reset pageCount.
					if (!reload && page > 1) pageCount--;
				}
			}else {	
				comFunction.toastMsg(getString(R.string.toast_net_link), AgriculturalMessageActivity.this);
				if (!reload && page > 1) pageCount--;
			}
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// getDataTask was cleared at the top of this method, so getData can start the
			// follow-up request here.
			if (reload) {
				getData();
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
