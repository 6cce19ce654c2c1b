/*
 * Shows the paged comments for one item, which is identified by the id, catId and module intent
 * extras, fetched from "News/get_pushMessage_comments". The list refreshes on pull-down and loads
 * the next page when scrolled to the bottom. getData starts at most one GetDataTask, which parses
 * each returned comment into a MesComments in list_bak, and onPostExecute passes that page to the
 * adapter. A pull-to-refresh cancels a running task before starting page 1 again, and onDestroy
 * cancels any running task. The adapter is configured from module: "blog" gives module "expert"
 * with the bare id, and anything else gives "news" with catId and id joined.
 */
package com.telbetro.yinongbao.activity.message;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.message.MesAnserAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MesComments;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyListActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener{
	private RelativeLayout rl_back;
	private TextView tv_title;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;
	private int itemCount,lastVisibility,pageCount=1;
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	private DialogWait pd;
	/**
	 * catId and id are sent with every request; module only decides how the adapter is configured.
	 */
	private String id,catId,module;
	private DisplayMetrics dm;
	/**
	 * Holds only the most recently parsed page and is replaced by a new list on each successful
	 * response.
	 */
	private List<MesComments> list_bak;
	private MesAnserAdapter adapter;
	private GetDataTask getDataTask;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		id = getIntent().getStringExtra("id");  //id
		catId = getIntent().getStringExtra("catId");
		module = getIntent().getStringExtra("module");
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		initHeader();
		initBodyer();
		getData();
	}
	
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.assess_about));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ReplyListActivity.this.finish();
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
				// Loads the next page once scrolling stops with the last row (the footer) visible.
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
		adapter = new MesAnserAdapter(this, dm.widthPixels);
		// Example: module "blog" with id "12" gives "expert" and "12"; any other module with catId
		// "3" and id "12" gives "news" and "3_12".
		if("blog".equals(module)){
			adapter.setModule("expert");
			adapter.setID(id);
		}else{
			adapter.setModule("news");
			adapter.setID(catId + "_" + id);
		}
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Cancelling lets a fresh page 1 request start at once, and AsyncTask skips onPostExecute
		// for a task cancelled before it finishes, so the old page cannot be applied afterwards.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		pageCount=1;
		getData();
	}
	
	private void loadMore(){
		if (canload && getDataTask == null) {
			// pageCount is raised before getData so onPreExecute sends the new page; if no task
			// started, the raise and the spinner are undone.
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
			comFunction.toastMsg(getString(R.string.toast_net_link), ReplyListActivity.this);
		}
	}
	
	//解析
	private class GetDataTask extends AsyncTask<Void, Void, Integer>{
		private JSONObject jobj;
		private String code;
		private List<HttpPostUnit> paramsList;
		private String message = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 empties the adapter before the request and shows the wait dialog; later pages
			// only change the dialog type without showing it.
			if (pageCount==1) {
				adapter.clearList();
				pd.setType(1144);
				pd.show();
			}else {
				pd.setType(3344);
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount+""));
			paramsList.add(new HttpPostUnit("catId", catId));
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("action", "all"));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("News/get_pushMessage_comments", paramsList, ReplyListActivity.this);
			Log.i("h", "==>"+requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONArray jArr=jobj.getJSONArray("data");
					// A fresh list for each response; if any key is missing, the JSONException
					// ends the loop and list_bak keeps the comments parsed before it.
					list_bak=new ArrayList<MesComments>();
					for(int i=0;i<jArr.length();i++){
						MesComments experComments=new MesComments();
						experComments.setAvatar(jArr.getJSONObject(i).getString("avatar"));
						experComments.setContent(jArr.getJSONObject(i).getString("content"));
						experComments.setCreat_at(jArr.getJSONObject(i).getString("creat_at"));
						experComments.setUserid(jArr.getJSONObject(i).getString("userid"));
						experComments.setUsername(jArr.getJSONObject(i).getString("username"));
						experComments.setArea(jArr.getJSONObject(i).getString("area"));	
						experComments.setId(jArr.getJSONObject(i).getString("id"));	
						experComments.setSupport(jArr.getJSONObject(i).getString("support"));
						// Every comment starts as not yet liked.
						experComments.setIs_zan(false);
						list_bak.add(experComments);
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
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// For page 1 the adapter was already cleared in onPreExecute, so this page is
					// what it shows.
					adapter.setList(list_bak);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}else if (code.equals(HttpCode.SERVICE_NULL)) {
					if (pageCount==1) {
						adapter.clearList();
						adapter.setList(new ArrayList<MesComments>());
						adapter.notifyDataSetChanged();
					}
					// An empty result turns paging off on any page; on page 1 it also shows an
					// empty list.
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message,ReplyListActivity.this);
				}else {
					// A failed later page is rolled back so the next bottom scroll asks for the
					// same page again.
					if (pageCount>1) {
						pageCount--;
					}
					comFunction.toastMsg(message, ReplyListActivity.this);
				}
			}else {	
				if (pageCount>1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), ReplyListActivity.this);
			}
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

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a late onPostExecute from touching the views of the finished
		// activity.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		super.onDestroy();
	}
}
