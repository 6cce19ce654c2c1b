/*
 * Shows the user's favorited knowledge items in a paged, searchable list and lets the user select
 * rows and remove them from favorites. GetDataTask posts the keyword and page number to the server
 * and appends the parsed id/title rows to list_data, and the adapter is reset to that list after
 * each load. pageCount, canload and the scroll counters decide when the next page is requested.
 * The edit header toggles a selection mode in the adapter. In that mode, row taps flip check
 * state, and the cancel button joins the checked rows' ids and runs FocusTask, which on success
 * drops those rows locally.
 */
package com.telbetro.yinongbao.activity.collect;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectKnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.collect.CollectUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	[我的知识收藏] 
 */
public class MyCollectKnowledgeActivity extends Activity implements AdapterView.OnItemClickListener,PullToRefreshView.OnHeaderRefreshListener{
	
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView txt_edit;
	
	private ImageView iv_search;
	private ContainsEmojiEditText edt_search;
	private View progress;
	private View footView;
	private TextView tv_load_all;

	private DialogWait pd;
	private DisplayMetrics dm;
	private SPreferences sp;
	private PullToRefreshView pullview;
	private ListView listView;
	/**
	 * Each task field is non-null only while its task is pending; getData, loadMore, focus and
	 * onHeaderRefresh test it to avoid starting a second request.
	 */
	private FocusTask focusTask;
	private GetDataTask getDataTask;

	private MyCollectKnowledgeAdapter adapter;
	private ArrayList<CollectUnit> list_data;
	
	/**
	 * Next page to request, starting at 1; any reload resets it to 1, loadMore raises it before
	 * requesting, and failures roll it back.
	 */
	private int pageCount = 1;
	/**
	 * Set in onScroll to one past the last visible row; compared with itemCount to detect that the
	 * list bottom is reached.
	 */
	private int lastVisibility;
	private int itemCount;
	/**
	 * Cleared when the server reports no more rows, and set again after any successful page, so
	 * scrolling to the end stops requesting pages once the data runs out.
	 */
	private boolean canload;
	
	private LinearLayout rl_bottom;
	private Button btn_all;
	private Button btn_cancel;
	
	/**
	 * IS_UPDATE mirrors the adapter's selection mode; IS_ALL records whether the select-all button
	 * last checked every row.
	 */
	private boolean IS_UPDATE = false;
	private boolean IS_ALL = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_collect_list);
		
		sp = new SPreferences(this);
		pd = new DialogWait(this);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_data= new ArrayList<CollectUnit>();
		
		initHeader();
		initView();
		initBottom();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground, including coming back from the detail screen,
		// and reloads the list from page 1. A load still running is left to finish.
		if (getDataTask == null) {
			pageCount = 1;
			getData();
		}
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		txt_edit = (TextView) findViewById(R.id.txt_edit);

		tv_title.setText(getString(R.string.tv_header_collect_knowledge));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt_edit.setText(getString(R.string.edit));
		txt_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection the edit toggle does nothing.
				if (!comFunction.isWiFi_3G(MyCollectKnowledgeActivity.this)) {
					return;
				}
				IS_UPDATE = !IS_UPDATE;
				adapter.setIS_UPDATE(IS_UPDATE);
				// Entering or leaving edit mode resets IS_ALL, so the next select-all press checks
				// every row.
				IS_ALL = false;
				if (IS_UPDATE) {
					rl_bottom.setVisibility(View.VISIBLE);
					txt_edit.setText(getString(R.string.cancle));
				} else {
					// Leaving edit mode drops all checks so no stale selection survives into the
					// next edit session.
					adapter.clearCheck();
					rl_bottom.setVisibility(View.GONE);
					txt_edit.setText(getString(R.string.edit));
				}
			}
		});

	}
	
	private void initView() {
		iv_search = (ImageView) findViewById(R.id.iv_icon);
		edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);

		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 视图已经滚动到最后且不再滚动时
				if (itemCount == lastVisibility && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 10 and visibleItemCount 6 give 16; with 15 data rows
				// plus the footer, totalItemCount is 16, so they match and an idle scroll triggers
				// loadMore.
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		
		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		// 加载更多，就运用footView的效果
		listView.addFooterView(footView);
		  
		// The adapter is attached to listView only when the first load returns a success or
		// empty-result code, not here.
		adapter = new MyCollectKnowledgeAdapter(this);
		
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Starts a fresh search from page 1 with the current box text; returning false
				// leaves the key to its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageCount = 1;
					getData();
				}
				return false;
			}
		});
		
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageCount = 1;
				getData();
			}
		});
	}
	
	private void loadMore() {
		// Nothing happens while a load is pending or after the last page was reached.
		if (canload && getDataTask == null) {
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			// getData starts no task when offline, so the page increment and footer spinner are
			// undone to keep pageCount pointing at the last loaded page.
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 *  全选、取消全选，取消收藏 
	 */
	private void initBottom() {
		rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		btn_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IS_ALL = !IS_ALL;
				if (IS_ALL) {
					adapter.checkAll();
				}else {
					adapter.clearCheck();
				}
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ids = "";
				// indexList holds the checked rows' positions in list_data; ids become
				// comma-joined with a trailing comma, e.g. positions 0 and 2 with ids 12 and 15
				// give "12,15,".
				for(int i=0;i<adapter.indexList.size();i++){
					ids +=list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId()+",";
				}
				// With nothing checked no request is sent.
				if(ids.length() > 0){
					focus(ids);
					System.out.println("ids: " + ids.substring(0, ids.length() - 1));
				}
			}
		});
	}
	
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// A request made while another load is pending is dropped.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// Offline, the pull header is closed here because no task will close it.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectKnowledgeActivity.this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode a tap toggles the row's check instead of opening the item.
		if (adapter.getIS_UPDATE()){
			adapter.changeState(position);
		}else{
			try {
				Bundle params = new Bundle();
				// The item id is passed to the detail screen under "id"; any exception, such as a
				// tap on the footer whose position is past the end of list_data, is swallowed.
				params.putString("id", list_data.get(position).getId());
				new IntentToOther(this, KnowledgeDetailActivity.class, params);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pending request finishes the header itself when it returns.
		if (getDataTask != null) {
			return;
		}
		pageCount = 1;
		getData();
	}

	private void focus(String ids) {
		if (comFunction.isWiFi_3G(this)) {
			// Only one removal request runs at a time; presses while one is pending are ignored.
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute(ids);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectKnowledgeActivity.this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics needs onResume and onPause paired for each page session.
		MobclickAgent.onResume(this);
	}
 
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("module", "thread"));
			paramsList.add(new HttpPostUnit("action", "cancel"));
		}

		@Override
		protected Void doInBackground(String... params) {
			// The comma-joined id string is sent as a single "Id" parameter.
			paramsList.add(new HttpPostUnit("Id", params[0]));
			String response = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList, MyCollectKnowledgeActivity.this);
			
			System.out.println("==>+coll+requery: " + response);
			// A null response leaves message null, which onPostExecute reports as a network error.
			if (response == null) {
				return null;
			}

			try {
				jobj = new JSONObject(response);
				// If parsing fails before message is read, message stays null and the network
				// toast is shown.
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Only a success reply is treated as done, and the checked rows are
			// removed locally without reloading.
			if (message != null && HttpCode.SERVICE_SUCCESS.equals(jobj.optString("code"))) {
				//取到已经选中的
				List<CollectUnit> listTemp = new  ArrayList<CollectUnit>();
				for(int i=0;i<adapter.indexList.size();i++){
					listTemp.add(list_data.get(Integer.valueOf(adapter.indexList.get(i)).intValue()));
				}
				// Rows are collected first and removed afterwards because removing by position
				// inside the first loop would shift the positions still to be read.
				for(CollectUnit liktUnit: listTemp){
					list_data.remove(liktUnit);
				  }
				
				adapter.clearList();
				adapter.setList(list_data);
				adapter.indexList.clear();
				// The selection is gone, so the next select-all press starts by checking all rows.
				IS_ALL = false;
				adapter.notifyDataSetChanged();
				comFunction.toastMsg(message, MyCollectKnowledgeActivity.this);
			} else if (message != null) {
				comFunction.toastMsg(message, MyCollectKnowledgeActivity.this);
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectKnowledgeActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private JSONObject jobj;
		private String code;
		private JSONArray jArray_questions;
		private ArrayList<CollectUnit> pageItems = new ArrayList<CollectUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A first-page load empties list_data before sending and shows the wait dialog; later
			// pages show only the footer spinner.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("module", "thread"));
			
			System.out.println(sp.getStringValues("memberId")+" "+pageCount);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String response = comFunction.getDataFromServer("Favorite/get_user_favorite_lists", paramsList, MyCollectKnowledgeActivity.this);
			System.out.println("==>coll+requery: " + response);
			if (response == null) {
				return null;
			}

			try {
				
				jobj = new JSONObject(response);
				// A reply missing "code" or "message" throws here, leaving message null, so the
				// result is treated as a network error.
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_questions = jobj.optJSONArray("data");
					if (jArray_questions == null) {
						// A success reply without a data array ends with pageItems empty;
						// onPostExecute then appends nothing and still reenables paging.
						return null;
					}
					CollectUnit itemRaw;
					JSONObject agent;
					for (int i = 0; i < jArray_questions.length(); i++) {
						itemRaw = new CollectUnit();
						agent = jArray_questions.getJSONObject(i);
						itemRaw.setId(agent.getString("id"));
						itemRaw.setTitle(agent.getString("title"));
						// Rows are gathered in pageItems off the UI thread and merged into
						// list_data only in onPostExecute, since the adapter reads list_data.
						pageItems.add(itemRaw);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				// Three outcomes: success appends the page, the empty-result code stops paging,
				// and any other code keeps the current rows.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					list_data.addAll(pageItems);
					adapter.clearList();
					adapter.setList(list_data);
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else if(code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					// No more rows: paging stops and the "all loaded" footer text shows; on page 1
					// the list was cleared, so it redraws empty.
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, MyCollectKnowledgeActivity.this);
				}else{
					// The failed page is rolled back so the next scroll to the end requests it
					// again; page 1 stays at 1.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, MyCollectKnowledgeActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectKnowledgeActivity.this);
			}
			
			// The pull header and wait dialog are closed for every outcome, including failures.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			
			super.onPostExecute(result);
		}
	}
}
