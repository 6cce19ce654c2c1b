/*
 * Shows a paged list of a hospital's message items fetched from "Mpublic/mpublic_module_list",
 * keyed by the Hospital object, catid and module passed in the launching intent. onCreate reads
 * the extras, builds the list, footer and adapter, then starts the first fetch. A pull on the
 * header reloads page 1, and coming to rest at the list bottom requests the next page. The
 * getDataTask field is null when idle and is the lock that allows one GetDataTask at a time. The
 * task appends to the shared list_data in the background, and onPostExecute publishes that list to
 * the adapter, sets canload and the footer, and steps pageCount back after a failed later page.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.telbetro.yinongbao.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HosiTeachActivity extends Activity implements OnHeaderRefreshListener,OnItemClickListener{
	private TextView tv_title;
	private RelativeLayout rl_back;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;
	/**
	 * Cleared by a SERVICE_NULL answer to stop paging, and set again by SERVICE_SUCCESS.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	/**
	 * Non-null only between execute and onPostExecute; every path that starts a fetch checks it
	 * first.
	 */
	private GetDataTask getDataTask;
	/**
	 * Accumulates all loaded pages; cleared only when a page-1 fetch starts.
	 */
	private List<MessageUnit> list_data;
	private MessageAdapter adapter;
	private DialogWait pd;
	 private int itemCount;
	 private int lastVisibility;
	 /**
	  * Read from the "hospital" serializable extra; onPreExecute sends its getMid as "mId", so the
	  * extra must be present.
	  */
	 private  Hospital hospital;
	private String catid,module;
	/**
	 * 1-based page sent to the server.
	 */
	private int pageCount=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		initHeader();
		// Must come before getData, since the task reads hospital, catid, module, list_data and
		// pd.
		initData();
		initBorder();
		 getData(); 
	}
	
	private void initData(){
		hospital=(Hospital)getIntent().getSerializableExtra("hospital");
		catid=getIntent().getExtras().getString("catid");
		module=getIntent().getExtras().getString("module");
		list_data=new ArrayList<MessageUnit>();
		pd = new DialogWait(this);
	}
	private void initBorder(){
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater()
				.inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// 当到了最底部，并且最底部不为空
				if (itemCount == lastVisibility
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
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
		// The footer goes in before setAdapter, as older Android versions require.
		listView.addFooterView(footView);
		
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		
		pullview.setOnHeaderRefreshListener(this);
		
		listView.setOnItemClickListener(this);
	}
	
	
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getIntent().getExtras().getString("name"));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 加载更多
	 */
	private void loadMore() {
		if (canload && getDataTask == null) {
			// Raised ahead of getData so onPreExecute sends the next page, and lowered again when
			// no task started, e.g. 4 to 5 and back to 4.
			pageCount++;
			getData();
			if (getDataTask == null) {
				pageCount--;
			} else {
				// The footer spinner shows only once a task is actually running, so it never
				// lingers when offline.
				progress.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 获取信息列表
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// Offline: ends the header animation and toasts; the footer spinner was never shown on
			// this path.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
		try{
			Bundle bundle=new Bundle();
			bundle.putString("module", module);
		   // pos maps straight into list_data; the footer row's position is past its end, so get
		   // throws and the empty catch ignores the tap.
		   bundle.putString("id", list_data.get(pos).getId());
		   @SuppressWarnings("unused")
		   IntentToOther intent=new IntentToOther(this , MessageDetailActivity.class, bundle);
		   
		  }catch(Exception e){
			   
		   } 
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull during a running fetch is ended at once instead of starting a second request.
		if (getDataTask != null) {
			pullview.onHeaderRefreshComplete();
			return;
		}
		pageCount = 1;
		getData();
	}
	
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a page-1 fetch clears the list and shows the wait dialog.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
			paramsList.add(new HttpPostUnit("catId", catid));
			paramsList.add(new HttpPostUnit("mId", hospital.getMid()));
			paramsList.add(new HttpPostUnit("module", module));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String rqcontent = comFunction.getDataFromServer(
					"Mpublic/mpublic_module_list", paramsList, HosiTeachActivity.this);
			System.out.println("==>mu+requery: "+rqcontent);
			// A null response keeps message null, so onPostExecute shows the network toast.
			if (rqcontent == null) {
				return null;
			}
			try {
				jobj = new JSONObject(rqcontent);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Data is parsed only for SERVICE_SUCCESS; other codes leave message set for the
				// toast.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson stj = new ToJson();
					// A null result clears message, so onPostExecute reports the failure.
					if(stj.toHosiMessageJson(jobj.getString("data"))==null){
						message = null;
						return null;
					}
					list_data.addAll(stj.toHosiMessageJson(jobj
							.getString("data")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception clears message, so onPostExecute treats it like a network failure
				// and steps the page back, even when code was already read.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Released first, so scrolling or refreshing can start the next task.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				// Success: the adapter is reset to the full accumulated list, paging is
				// re-enabled, and the "all loaded" text is hidden.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}else if (code.equals(HttpCode.SERVICE_NULL)) {
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, HosiTeachActivity.this);
				}else{
					// Other codes restore the previous page so the same page is asked for next
					// time; for example, a failed page 3 leaves pageCount at 2.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, HosiTeachActivity.this);
				}
			}else{
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), HosiTeachActivity.this);
			}
			pullview.onHeaderRefreshComplete();
			// The dialog is only shown for page 1, hence the check.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Umeng analytics session start, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
