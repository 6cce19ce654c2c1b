/*
 * Shows a paged list of experts linked to a user: the "id" extra names the user, and "type"
 * chooses which relation (ATTENTION_ME or MY_ATTENTION), the title, and the "type" parameter sent
 * to the server. onCreate reads the extras, builds the header and an empty list, then getData
 * starts a GetDataTask. The task parses uid, avatar and name for each row in the background, and
 * onPostExecute appends them and calls initData. initData creates the adapter only after the first
 * successful page. Paging is guarded by pageCount, canload and getDataTask, which is non-null
 * while a request runs. A pull-down refresh cancels any pending task and restarts at page 1.
 */
package com.telbetro.yinongbao.activity.expert;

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
import com.telbetro.yinongbao.adapter.expert.ExperAttentionAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专家-关注专家/粉丝列表
 */
public class ExperListAttentionActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener{
	
	private RelativeLayout rl_back;
	private TextView tv_title,tv_load_all;
	private String id;
	private String title;
	/**
	 * Expected to be ATTENTION_ME or MY_ATTENTION; any other value leaves title null.
	 */
	private int type;
	private int pageCount=1;
	/**
	 * Stays null until the first successful reply reaches initData.
	 */
	private ExperAttentionAdapter adapter;
	private DialogWait pd;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView,progress;
	private boolean canload;
	private int itemCount,lastVisibility;
	private List<ExperUnit>list_data;
	private DisplayMetrics dm;
	private GetDataTask getDataTask;
	
	public static final int ATTENTION_ME = 1;//关注我的人
	public static final int MY_ATTENTION = 2;//我的关注
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		list_data = new ArrayList<ExperUnit>();
		pd = new DialogWait(ExperListAttentionActivity.this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// If the intent has no extras, getExtras() throws; the exception is swallowed, leaving
		// type 0 and title null.
		try {
			id = getIntent().getStringExtra("id");
			type = getIntent().getExtras().getInt("type");
			switch (type) {
			case ATTENTION_ME:
				title = getString(R.string.label_exper_detail_person_fans_list);
				break;
			case MY_ATTENTION:
				title = getString(R.string.label_exper_detail_person_fans_02);
				break;
			}
		} catch (Exception e) {
		}

		initHeader();
		initBodyer();
		getData();
	}
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(title);		
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExperListAttentionActivity.this.finish();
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
				//滑到底部时加载更多
				if(itemCount == lastVisibility && scrollState == SCROLL_STATE_IDLE){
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
		// There is no adapter yet at this point, so the footer is always added before setAdapter,
		// as older ListView versions require.
		listView.addFooterView(footView);
		
		pullview.setOnHeaderRefreshListener(ExperListAttentionActivity.this);
	}
	
	/**
	 * 提示没有更多数据 & 加载更多数据
	 */
	private void loadMore(){
		if(canload && getDataTask == null){
			// Until a first page has been shown, load-more asks for page 1 again.
			if(adapter == null){
				pageCount=1;
			}else{
				pageCount++;
			}
			progress.setVisibility(View.VISIBLE);
			getData();
			// If getData started nothing (offline), undo the change. A page-1 retry stays at 1,
			// because pageCount is only lowered above 1.
			if(getDataTask == null){
				if(pageCount>1) pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	private void getData() {
		if (comFunction.isWiFi_3G(this) == true) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}	
	private class GetDataTask extends AsyncTask<Void, Void, Integer>{
		
		private JSONObject jobj;
		private JSONArray jArray_exper;
		private List<HttpPostUnit>paramsList;
		private String message = null,code;
		/**
		 * Each task starts with its own empty row list, so rows from a cancelled task never mix
		 * into a new one.
		 */
		private List<ExperUnit> list_new = new ArrayList<ExperUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(pageCount==1){
				list_data.clear();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("page", pageCount+""));
			paramsList.add(new HttpPostUnit("type", type+""));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Expert/get_user_follower",
					paramsList,ExperListAttentionActivity.this);	
			System.out.println("==>+DEV+requery: "+requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				// message is set before the rows are read. If a row lacks uid, avatar or name, the
				// exception ends the loop, and the rows parsed so far are still appended in
				// onPostExecute.
				message = jobj.getString("message");
				
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					
					jArray_exper = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray_exper.length(); i++) {
						ExperUnit eu = new ExperUnit();
						eu.setId(jArray_exper.getJSONObject(i).getString("uid"));
						eu.setAvatar(jArray_exper.getJSONObject(i).getString("avatar"));
						eu.setName(jArray_exper.getJSONObject(i).getString("name"));
						list_new.add(eu);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The guard is cleared before the outcome is handled, so a later scroll or refresh can
			// start again.
			getDataTask = null;
			progress.setVisibility(View.GONE); //关闭加载更多进度条
			if(message!=null){
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {					
					list_data.addAll(list_new);
					initData();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				}else {
					// Unlike the network-failure branch, this sets canload false, so load-more
					// stays blocked until a refresh succeeds.
					if(pageCount>1) pageCount--;
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, ExperListAttentionActivity.this);
				}
			}else {
				// Network failure rolls the page back so the next scroll retries it.
				if(pageCount>1) pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperListAttentionActivity.this);
			}
			
			if(pd.isShowing())
				pd.dismiss();
			// Runs on every outcome of a task that was not cancelled, closing the refresh header.
			pullview.onHeaderRefreshComplete();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * 返回数据，初始化数据
	 */
	private void initData(){
		// Page 1 (a first load or refresh) or a missing adapter builds a new adapter over the same
		// list_data and sets the click listener; later pages only notify. Example: page 3
		// succeeds, so notifyDataSetChanged is called; a refresh returns page 1, so the adapter is
		// rebuilt.
		if(pageCount==1 || adapter == null){
			adapter = new ExperAttentionAdapter(this, list_data, dm.widthPixels);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						Bundle bundle = new Bundle();
						// Position indexes list_data directly; a tap on the footer (position ==
						// size) throws and is ignored.
						bundle.putString("id", list_data.get(position).getId());
						// 跳到专家详情页
						new IntentToOther(ExperListAttentionActivity.this,
								ExperDetailActivity.class, bundle);
					} catch (Exception e) {
					}
				}
			});
			listView.setAdapter(adapter);					
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if(getDataTask != null){
			// cancel(false) lets the running background work finish, but AsyncTask then skips
			// onPostExecute, so the old result is dropped. Clearing the guard lets getData start
			// the new page-1 task at once.
			getDataTask.cancel(false);
			getDataTask = null;
		}
		pageCount=1;
		getData();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page resume and pause to Umeng analytics; the two calls are paired.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
