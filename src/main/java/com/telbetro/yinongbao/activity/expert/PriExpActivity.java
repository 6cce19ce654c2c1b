/*
 * Loads the user's favourite experts from the server one page at a time, lets the user tick any of
 * them, and returns the ticked ones to the caller. onCreate splits the incoming ids once, and
 * GetDataTask uses them to pre-tick matching rows. The field getDataTask is non-null while a
 * request runs, so getData starts at most one task at a time. Pull refresh, scroll-to-end paging
 * and onPostExecute all coordinate through getDataTask, pageCount, getType and canload. The
 * confirm button reads the ticks from the adapter and finishes with result code 233.
 */
package com.telbetro.yinongbao.activity.expert;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.expert.PriExpAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.PriExp;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**私人专家
 */
public class PriExpActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener{
	
	private RelativeLayout rl_back;
	private TextView tv_title;
	private Button but_pri_exp_comfrm;	//选择专家这里
	private PullToRefreshView pullview;
	private ListView listView;
	private PriExpAdapter adapter;
	private View footView;
	private View progress;
	private TextView tv_load_all;
	private DialogWait pd;
	
	/**
	 * itemCount and lastVisibility are refreshed on every scroll, and they are equal when the last
	 * row is on screen; the footer is one of the counted rows.
	 */
	private int itemCount;
	private int lastVisibility;
	/**
	 * 1-based page number sent to the server; page 1 starts a fresh list, and each higher page
	 * adds its rows to list_data.
	 */
	private int pageCount = 1;
	/**
	 * Set false when the server answers SERVICE_NULL, which stops loadMore until a later
	 * successful page sets it true again.
	 */
	private boolean canload;//can load more item
	/**
	 * loadMore sets this to 2, which shows the footer progress instead of the wait dialog; the
	 * first load and pull refresh use 0.
	 */
	private int getType = 0;
	
	private DisplayMetrics dm;
	private SPreferences sp;
	
	private GetDataTask getDataTask;		//get data
	
	private List<PriExp> list_data;
	private List<PriExp> list_bak;
	
	private String expertId;	//从上一个页面帶過來的，已選中的专家id
	private String expertIds[];	//选中的专家id----用来和list_data匹配一下选中哪个
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_pri_exp);
		
		sp = new SPreferences(this);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		
		list_bak = new ArrayList<PriExp>();
		list_data = new ArrayList<PriExp>();
		
		// getExtras() returns null when the starting intent has no extras, so callers must always
		// attach a bundle. A missing or empty value leaves expertIds null and nothing is
		// pre-ticked; for example, "3,7" becomes {"3","7"}.
		expertId = this.getIntent().getExtras().getString("expertId");
		if (Regular.stringIsNotEmpty(expertId)) {
			expertIds = expertId.split(",");
		}
		
		initHeader();		//初始化组件
		initBodyer();
	}

	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.header_pri_exp));
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PriExpActivity.this.finish();
			}
		});
	}
	
	private void initBodyer(){
		but_pri_exp_comfrm = (Button) findViewById(R.id.but_pri_exp_comfrm);
		but_pri_exp_comfrm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds two parallel strings from the ticked rows in list order; for ticked ids 3
				// and 7 named A and B, expid becomes "3,7" and expname "@A,@B". place only records
				// that the first ticked row has been written, so each later row gets a comma
				// prefix.
				StringBuilder b = null;		//选中的专家id
				StringBuilder b2 = null;	//选中的专家名字
				if (adapter != null) {
					list_data = adapter.getList();
					int place = 0;
					for (int i = 0; i < list_data.size(); i++) {
						if (list_data.get(i).isChoose()) {
							if (place == 0) {
								b = new StringBuilder();
								b2 = new StringBuilder();
								b.append(list_data.get(i).getExpertid());
								b2.append("@"+list_data.get(i).getRealname());
								place += 1;
							}else{
								b.append(",").append(list_data.get(i).getExpertid());
								b2.append(",@").append(list_data.get(i).getRealname());
							}
						}
					}
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// With nothing ticked, b stays null and both extras are stored as null, so the
				// caller still receives result 233 and must handle null values.
				if (b != null) {
					bundle.putString("expid", b.toString());
					bundle.putString("expname", b2.toString());
				}else{
					bundle.putString("expid", null);
					bundle.putString("expname", null);
				}
				intent.putExtras(bundle);
				PriExpActivity.this.setResult(233, intent);
				PriExpActivity.this.finish();
			}
		});
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_pri_exp);
		adapter = new PriExpAdapter(this, list_bak, dm.widthPixels);
		footView = this.getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging fires only after scrolling stops with the last row visible; for example,
				// first 5 plus 6 visible gives 11, which equals a total of 11.
				if (itemCount == lastVisibility && scrollState == SCROLL_STATE_IDLE) {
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
		// loadMore and onPostExecute toggle the footer's progress view and its all-loaded text.
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		getData();
	}

	//get data from server
	private void getData(){
		// Without a network, no task is created, the pull header closes at once and a toast
		// appears; loadMore detects this because getDataTask is still null afterwards. A call made
		// while a task is running does nothing.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else {
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	private void outLogin(){
		sp.clearUser();
		LoginCheck.outLogin(this);
	}
	
	//获取数据类
	private class GetDataTask extends AsyncTask<Void, Void, Void>{
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		private JSONObject jobj;
		private JSONArray jArray_exper;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 starts from an empty list_data, while later pages keep the earlier rows, so
			// the adapter always receives the whole accumulated list.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			}else {
				pd.setType(3344);
			}
			if (getType != 2) {
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("module", "expert"));
			paramsList.add(new HttpPostUnit("action", "all"));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread; a null reply leaves message null, which onPostExecute treats
			// as a network failure.
			String data = comFunction.getDataFromServer("Favorite/get_user_favorite_lists", paramsList, PriExpActivity.this);
			System.out.println("==>coll+requery: " + data);
			if (data == null) {
				return null;
			}
			try {
				jobj = new JSONObject(data);
				code = jobj.getString("code");
				// code is read before message, so a non-null message means code is set; a parse
				// error inside the loop still keeps both values and the rows added so far.
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_exper = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray_exper.length(); i++) {
						PriExp unit = new PriExp();
						unit.setAvatar(jArray_exper.getJSONObject(i).getString("avatar"));
						unit.setChoose(false);
						if (expertIds != null) {
							for (int j = 0; j < expertIds.length; j++) {
								// Compares each row id with the pre-selected ids by exact string
								// equality; the loop stops at the first hit, so a duplicate id has
								// no extra effect.
								if (expertIds[j].equals(jArray_exper.getJSONObject(i).getString("id"))) {
									unit.setChoose(true);
									break;
								}
							}
						}else {
							unit.setChoose(false);
						}
						unit.setExpertid(jArray_exper.getJSONObject(i).getString("id"));
						unit.setGroupname(jArray_exper.getJSONObject(i).getString("company"));
						unit.setRealname(jArray_exper.getJSONObject(i).getString("realname"));
						unit.setSkill(jArray_exper.getJSONObject(i).getString("position"));
						list_data.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that getData and loadMore can start a new task from this point on.
			getDataTask = null;			//get data task is complete
			progress.setVisibility(View.GONE);
			// A null message means no reply or unparsable JSON; for a later page, pageCount steps
			// back so the next scroll asks for the same page again.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter receives the full list_data rather than just this page, so its
					// list is replaced, not appended to.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				}else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					// SERVICE_NULL means the server has no more rows, so paging stops and the
					// all-loaded footer text is shown.
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, PriExpActivity.this);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					// Clears the stored user data before LoginCheck handles the sign-out.
					outLogin();
				}else {
					comFunction.toastMsg(message, PriExpActivity.this);
				}
			}else {
				if (pageCount > 1) {
					pageCount -= 1;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), PriExpActivity.this);
			}
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull refresh resets to page 1 with getType 0, so the wait dialog shows again.
		// A pending request finishes the header itself when it returns.
		if (getDataTask != null) {
			return;
		}
		pageCount = 1;
		getType = 0;
		getData();
	}
		
	private void loadMore(){
		if (canload && getDataTask == null) {
			// pageCount is raised before getData so onPreExecute sends the next page; if no task
			// started because there is no network, the increment and the footer progress are
			// undone.
			getType = 2;
			pageCount += 1;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount -= 1;
				progress.setVisibility(View.GONE);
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
