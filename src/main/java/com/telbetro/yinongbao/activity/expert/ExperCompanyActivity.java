/*
 * Shows a paged list of companies related to one expert, whose id arrives as the "id" intent
 * extra. onCreate builds the header and the list, then getData starts a GetDataTask. The task
 * sends the id and page number to the server, parses business rows in the background, and appends
 * them to list_data on the main thread in onPostExecute. Three fields are shared by every path:
 * pageCount, canload and getDataTask, which is non-null only while a request is running. A
 * pull-down refresh restarts at page 1, and scrolling to the bottom asks for the next page.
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
import com.telbetro.yinongbao.activity.business.ExhibitionCompanyActivity;
import com.telbetro.yinongbao.adapter.business.BusiAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.business.BusinessUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 专家-相关企业
 */
public class ExperCompanyActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener{

	private RelativeLayout rl_back;
	private TextView tv_title,tv_load_all;
	private PullToRefreshView pullview;
	private ListView listview;
	private List<BusinessUnit> list_data; 
	private BusiAdapter adapter;
	private DialogWait pd;
	private String id;
	private DisplayMetrics dm; //需要传递参数，用于显示图片大小
	/**
	 * Set in getData and cleared in onPostExecute; getData, loadMore and onHeaderRefresh all check
	 * it, so only one request runs at a time.
	 */
	private GetDataTask getDataTask;
	/**
	 * Page sent with the next request; page 1 also makes onPreExecute empty the list first.
	 */
	private int pageCount=1;
	/**
	 * Index just past the last visible row, footer included; onScrollStateChanged compares it with
	 * itemCount.
	 */
	private int lastVisibility;
	private int itemCount;
	/**
	 * Set false when the server answers with a non-success code, which blocks loadMore until a
	 * later success sets it true again.
	 */
	private boolean canload;
	private View footView,progress;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_data = new ArrayList<BusinessUnit>();
		pd = new DialogWait(this);
		try {
			// If the extra is absent, id stays null and is still sent as the "Id" parameter.
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}
		initHeader();
		initBorder();
		getData();
	}
	
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.label_exper_detail_relate));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExperCompanyActivity.this.finish();
			}
		});
				
	}
	
	private void initBorder(){
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listview = (ListView)findViewById(R.id.listview);
		
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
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
		// The footer is added before setAdapter, which ListView on older Android versions
		// requires.
		listview.addFooterView(footView);
		adapter = new BusiAdapter(ExperCompanyActivity.this, list_data, dm.widthPixels);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes list_data directly, so a tap on the footer (position == size)
				// throws and is silently ignored.
				try {
					Bundle bundle = new Bundle();
					bundle.putString("company", list_data.get(position).getName());
					bundle.putString("id", list_data.get(position).getCid());
					// 跳到展会详情页
					new IntentToOther(ExperCompanyActivity.this,
							ExhibitionCompanyActivity.class, bundle);
				} catch (Exception e) {
				}
			}
		});
		pullview.setOnHeaderRefreshListener(this);
	}
	
	private void getData() {
		if (comFunction.isWiFi_3G(this) == true) {
			// While a request is in flight this call does nothing.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// Offline, no task starts; the refresh header is closed here and a network toast is
			// shown.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}	
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Page 1 makes onPreExecute clear the list and show the wait dialog.
		// A pending request finishes the header itself when it returns.
		if (getDataTask != null) {
			return;
		}
		pageCount=1;
		getData();
	}
	
	
	private void loadMore(){
		if(canload && getDataTask == null){
			// The page is raised before getData so that onPreExecute reads the new number. If no
			// task started (offline), the increment is undone, e.g. page 3 goes back to 2.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if(getDataTask == null){
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Void>{
		
		private JSONObject jobj;
		private List<HttpPostUnit>paramsList;
		/**
		 * message stays null unless the reply parses at least as far as "message"; onPostExecute
		 * treats null as a network failure.
		 */
		private String message = null,code;
		private List<BusinessUnit> rows = new ArrayList<BusinessUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(pageCount==1){
				list_data.clear();
				adapter.notifyDataSetChanged();
				pd.setType(1144);
				pd.show();
			}
			// Parameters are built on the main thread, so they hold pageCount as it was when the
			// task started.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("page", pageCount+""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Expert/get_wen_expert_companylist",
					paramsList,ExperCompanyActivity.this);	
			System.out.println("requery: "+requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
			
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson tj = new ToJson();
					// Rows are parsed only on a success code; a null parse result leaves rows
					// empty, and an empty append follows.
					if(tj.toBusinessJson(jobj.getString("data"))!=null){
						rows = tj.toBusinessJson(jobj.getString("data"));
					}else{
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The guard is cleared first so that later refreshes or load-more calls can start a
			// new task.
			getDataTask = null;
			progress.setVisibility(View.GONE); //关闭加载更多进度条
			if(message!=null){
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The rows are appended here, on the main thread, where the list reads them.
					list_data.addAll(rows);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				}else {
					// Non-success code: load-more stops and the footer's "all loaded" text
					// appears; pageCount keeps the failed page until a refresh resets it to 1.
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, ExperCompanyActivity.this);
				}
			}else {
				// Network failure: roll back the page so the next scroll retries it; page 1 is
				// never lowered to 0.
				if(pageCount>1) pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link), ExperCompanyActivity.this);
			}
			
			if(pd.isShowing())
				pd.dismiss();
			// Runs on every outcome, so the refresh header never stays open after a reply.
			pullview.onHeaderRefreshComplete();
			super.onPostExecute(result);
		}
		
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
