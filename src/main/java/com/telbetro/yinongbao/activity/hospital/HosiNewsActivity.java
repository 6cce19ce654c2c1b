/*
 * Shows a paged list of message items fetched from the "Mpublic/mpublic_module_list" endpoint,
 * using the id, catid and module from the launching intent and its "name" extra as the title.
 * onCreate reads the extras, builds the list with its footer and adapter, then starts the first
 * fetch. Pulling the header reloads page 1, and letting the list come to rest at the bottom
 * requests the next page. The getDataTask field is null when idle and keeps at most one
 * GetDataTask running. That task appends parsed items to the shared list_data off the main thread,
 * and onPostExecute hands the list to the adapter, updates canload and the footer, and rolls
 * pageCount back when a later page fails.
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
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.telbetro.yinongbao.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HosiNewsActivity extends Activity implements OnHeaderRefreshListener,OnItemClickListener{
	private TextView tv_title;
	private RelativeLayout rl_back;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;
	/**
	 * True while more pages may exist; a SERVICE_NULL answer sets it false so loadMore stops, and
	 * a SERVICE_SUCCESS answer sets it true again.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	/**
	 * Non-null only while a fetch runs, since onPostExecute clears it; getData, loadMore and
	 * onHeaderRefresh check it so requests never overlap.
	 */
	private GetDataTask getDataTask;
	/**
	 * Items from every loaded page; onPreExecute clears it only when pageCount is 1, so later
	 * pages append.
	 */
	private List<MessageUnit> list_data;
	private MessageAdapter adapter;
	private String catid,module;
	private String mId;
	private DialogWait pd;
	 /**
	  * Set by onScroll: the total row count including the footer, and the index just past the last
	  * visible row.
	  */
	 private int itemCount;
	 private int lastVisibility;
	/**
	 * 1-based page number sent as "page".
	 */
	private int pageCount=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		initHeader();
		// initData must run before getData, because the task reads catid, module, mId, list_data
		// and pd.
		initData();
		initBorder();
		 getData(); 
	}
	
	private void initData(){
		mId=getIntent().getStringExtra("id");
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
		// The footer is added before setAdapter, the order older Android versions require.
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
		// pageCount is raised before getData so onPreExecute sends the next page; if no task
		// started (offline), the raise is undone, e.g. 2 becomes 3 and goes back to 2.
		if (canload && getDataTask == null) {
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount--;
			}
		}
	}
	
	/**
	 * 获取信息列表
	 */
	private void getData() {
		// Offline: hides the footer progress and ends any header refresh, so neither stays in its
		// loading state.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
			progress.setVisibility(View.GONE);
			pullview.onHeaderRefreshComplete();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
		try{
			Bundle bundle=new Bundle();
			bundle.putString("module", module);
		   // pos indexes list_data directly; a tap on the footer row lands past its end, get
		   // throws and the empty catch drops the tap.
		   bundle.putString("id", list_data.get(pos).getId());
		   @SuppressWarnings("unused")
		   IntentToOther intent=new IntentToOther(this , MessageDetailActivity.class, bundle);
		   
		  }catch(Exception e){
			   
		   } 
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A refresh during a running fetch only ends the header animation and leaves that fetch
		// alone.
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
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
			paramsList.add(new HttpPostUnit("catId", catid));
			paramsList.add(new HttpPostUnit("mId", mId));
			paramsList.add(new HttpPostUnit("module", module));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String rqcontent = comFunction.getDataFromServer(
					"Mpublic/mpublic_module_list", paramsList, HosiNewsActivity.this);
			System.out.println("==>mu+requery: "+rqcontent);
			// A null response leaves message null, and onPostExecute reports that as a network
			// failure.
			if (rqcontent == null) {
				return null;
			}
			try {
				jobj = new JSONObject(rqcontent);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Items are parsed only for SERVICE_SUCCESS; for other codes only the server
				// message is kept.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson stj = new ToJson();
					// If parsing yields null, message is cleared, so onPostExecute reports the
					// failure.
					if(stj.toHosiMessageJson(jobj.getString("data"))==null){
						message = null;
						return null;
					}
					list_data.addAll(stj.toHosiMessageJson(jobj
							.getString("data")));
				}
			} catch (Exception e) {
				// A failure before message is read leaves it null and gives the network toast;
				// otherwise code picks the branch.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first, so the next scroll or refresh can start a new task.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				// Success: the adapter gets the whole accumulated list, loading is enabled again,
				// and the "all loaded" footer is hidden.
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
					comFunction.toastMsg(message, HosiNewsActivity.this);
				}else{
					// Other codes undo the page step, so the next scroll asks for the same page
					// again; for example, a failed page 3 leaves pageCount at 2.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, HosiNewsActivity.this);
				}
			}else{
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), HosiNewsActivity.this);
			}
			pullview.onHeaderRefreshComplete();
			// Only page 1 shows the dialog, hence the check.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Umeng analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
