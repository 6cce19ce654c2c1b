/*
 * Lists posts from the "Mpublic/mpublic_module_list" endpoint for the hospital, category and
 * module passed in the intent, filtered by the search box text and by one of two tab types. Every
 * load goes through getData, which starts at most one GetDataTask. The task builds its POST
 * parameters from the shared fields pageCount and tId and the search text, parses the reply into
 * list_data on a background thread, and in onPostExecute hands the whole accumulated list to the
 * adapter. Search, tab switches and pull-down refresh reset pageCount to 1, so onPreExecute clears
 * list_data. Scrolling to the bottom calls loadMore, which advances the page and appends.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.hospital.HosiHelpAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HosiHelpActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,View.OnClickListener {
	//获取的json变量
	private List<MessageUnit> list_data;		//获取数据
	/**
	 * One-based page number sent as "page". It is raised before a load-more request and lowered
	 * again when that request fails, so the same page is retried.
	 */
	private int pageCount = 1;
	//界面的对象
	private PullToRefreshView pullview;//自定义的ListView，带有上下拉刷新功能
	private ListView listView;//ListView控件
	private HosiHelpAdapter adapter;
	private View footView;//加载视图
	private View progress;//加载的组件视图
	private TextView tv_load_all;//已加载全部
    private Button btn_submit;
	private GetDataTask getDataTask;
	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private ContainsEmojiEditText edt_search;//搜索框
	private RelativeLayout rl_search;//搜索按钮
	private Hospital hospital;
	private String catid;
	private DialogWait pd;
	
	private TextView txt_hosi_event_01;
	private TextView txt_hosi_event_02;
	/**
	 * Selected tab, "1" or "2", sent as "tId"; it starts on the first tab.
	 */
	private String tId = "1";
	
	//listview滑到底部自动加载
	private int lastVisibility;
	private int itemCount;
	/**
	 * Set to false when a successful page comes back empty or the server reports no data. This
	 * stops loadMore until a later request returns rows.
	 */
	private boolean canload;
	private String module;
	
	private int color_gray;
	private int color_blue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_help);
		initHeader();
		initData();
		initBorder();
		// initData must run before initBorder and getData, because the task reads hospital, catid,
		// module and pd, which initData sets.
		getData();
	}
	
	private void initData() {
		hospital = (Hospital) getIntent().getSerializableExtra("hospital");
		catid = getIntent().getExtras().getString("catid");
		module = getIntent().getExtras().getString("module");
		list_data = new ArrayList<MessageUnit>();
		pd = new DialogWait(HosiHelpActivity.this);

		this.color_blue =getResources().getColor(R.color.main_blue);
		this.color_gray = ColorHelper.getGrayNormal(this);
	}

	private void initBorder() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		// The footer holds the load spinner and the "all loaded" text; it is added before
		// setAdapter so it sits below the rows.
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// totalItemCount includes the footer, so the test passes once the footer is on
				// screen. With 10 rows plus the footer (11 items), showing items 5 to 10 gives 5 +
				// 6 = 11, which equals itemCount.
				if (itemCount == lastVisibility && scrollState == SCROLL_STATE_IDLE) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Index one past the last visible item, compared with itemCount when scrolling
				// stops.
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		adapter = new HosiHelpAdapter(HosiHelpActivity.this);
		listView.setAdapter(adapter);
		
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		// 设置监听事件
		pullview.setOnHeaderRefreshListener(this);
		
		// 取消listview的点击效果
		listView.setClickable(false);
		
		rl_search = (RelativeLayout) findViewById(R.id.btn_search);
		edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
		
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					pageCount = 1;
					getData();
				}
				// Returning false leaves the action to the text view's default handling as well.
				return false;
			}
		});
		rl_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pageCount = 1;
				getData();
			}
		});
		txt_hosi_event_01 = (TextView) findViewById(R.id.txt_hosi_event_01);
		txt_hosi_event_01.setOnClickListener(this);
		txt_hosi_event_02 = (TextView) findViewById(R.id.txt_hosi_event_02);
		txt_hosi_event_02.setOnClickListener(this);
	}
	
	private void getTabData(String typeId){
		// Tapping the tab that is already selected does nothing, so no duplicate request is sent.
		// Otherwise both labels turn gray, the chosen one turns blue, and the list reloads from
		// page 1.
		if(!this.tId.equals(typeId)){
			
			txt_hosi_event_01.setTextColor(this.color_gray);
			txt_hosi_event_02.setTextColor(this.color_gray);
			
			switch (Integer.parseInt(typeId)) {
			case 1:
				txt_hosi_event_01.setTextColor(this.color_blue);
				break;

			case 2:
				txt_hosi_event_02.setTextColor(this.color_blue);
				break;
			}
			this.tId = typeId;
			pageCount = 1;
			getData();
		}
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.hosi_detail_txt_tytle_help));
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void loadMore() {
		// Runs only while more pages may exist and no request is in flight.
		if (canload && getDataTask == null) {
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();	
			// getData starts no task when there is no network, so the page increment and the
			// spinner are undone here. When a task did start, onPostExecute handles both.
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only one request runs at a time. Calls made while getDataTask is non-null are dropped, and
	 * onPostExecute clears the field so the next one can start. Without a network connection the
	 * pull header is closed and a toast is shown.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(HosiHelpActivity.this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link),
					HosiHelpActivity.this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String message = null;
		private String code;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 means a fresh list: old rows are dropped and the wait dialog is shown. Later
			// pages rely on the footer spinner instead.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("catId", catid));
			paramsList.add(new HttpPostUnit("mId", hospital.getMid()));
			paramsList.add(new HttpPostUnit("module", module));
			paramsList.add(new HttpPostUnit("tId", tId));
			paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int requery = 0;
			String json = comFunction.getDataFromServer(
					"Mpublic/mpublic_module_list", paramsList,HosiHelpActivity.this);
			System.out.println("==>mu+requery: "+json);
			// A null reply leaves message null, so onPostExecute takes the network-error branch
			// and never unboxes the null result.
			if (json == null) {
				return null;
			}
			try {
				jobj = new JSONObject(json);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					jArray_questions = jobj.optJSONArray("data");
					int len = jArray_questions.length();
					// The result is the number of rows on this page; onPostExecute treats 0 as the
					// end of the list.
					requery = len;
					for (int i = 0; i < len; i++) {
						MessageUnit unit = new MessageUnit();
						unit.setId(jArray_questions.getJSONObject(i).getString("id"));
						unit.setTitle(jArray_questions.getJSONObject(i).getString("title"));
						unit.setThumb(jArray_questions.getJSONObject(i).getString("thumb"));
						unit.setDescription(jArray_questions.getJSONObject(i).getString("description"));
						unit.setAddtime(jArray_questions.getJSONObject(i).getString("addtime"));
						unit.setModule(jArray_questions.getJSONObject(i).getString("module"));
						list_data.add(unit);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return requery;
		}

		@Override
		protected void onPostExecute(Integer requery) {
			// Cleared first, so the next request can start whatever the outcome of this one.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if(message!=null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					adapter.clearList();
					// The adapter is emptied and refilled with the full list_data, which already
					// includes the earlier pages.
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					if (requery == 0) {
						canload = false;
						tv_load_all.setVisibility(View.VISIBLE);
					} else {
						canload = true;
						tv_load_all.setVisibility(View.GONE);
					}
					listView.setVisibility(View.VISIBLE);
				}else if(code.equals(HttpCode.SERVICE_NULL)){
					// An empty result on page 1 still refreshes the adapter, so rows from the
					// previous search or tab disappear. On later pages the rows already shown
					// stay.
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, HosiHelpActivity.this);
				}else{
					// Any other code, and the network error below, undoes the load-more increment,
					// so the next scroll retries the same page; page 1 is never lowered.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, HosiHelpActivity.this);
				}
			}else{
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), HosiHelpActivity.this);
			}
			// The pull header and the wait dialog are closed on every outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A refresh started while a request is running is ended at once instead of being queued.
		if (getDataTask != null) {
			pullview.onHeaderRefreshComplete();
			return;
		}
		pageCount = 1;
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// The add screen opens only when LoginCheck.isLogin is true, and it receives this
			// hospital's mId.
			if(LoginCheck.isLogin(HosiHelpActivity.this)){
				Bundle bundle = new Bundle();
				bundle.putString("mId", hospital.getMid());
				new IntentToOther(HosiHelpActivity.this, HosiHelpAddActivity.class,bundle);
			}
			break;
		case R.id.txt_hosi_event_01:
			getTabData("1");
			break;
		case R.id.txt_hosi_event_02:
			getTabData("2");
			break;	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, so the analytics session for this screen is
		// tracked.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
