/*
 * Lists the user's help requests from "User/get_buy_my" in pages, filtered by a tab id (tId, "1"
 * or "2") and a search keyword. Page-1 loads come from onResume, tab clicks, the search button or
 * keyboard action, and pull-to-refresh; each one resets pageCount and replaces any running fetch.
 * Scrolling to the end while idle instead increments pageCount and appends the next page. Each
 * GetDataTask reads the shared pageCount, tId and search text when it starts, collects its items
 * in its own list, and adds them to list_data on the UI thread. canload stops further paging once
 * a page comes back empty. A touch outside the search box hides the soft keyboard.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.person.PersonHelpAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的 - 我的求购 - 农医生求助
 */
public class PersonUserHelpActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,View.OnClickListener {

	private RelativeLayout rl_back, rl_search;
	private TextView tv_title, tv_load_all;
	
	private GetDataTask getDataTask;
	private DialogWait pd;
	private SPreferences sp;
	
	private ListView listView;
	private PersonHelpAdapter adapter;
	private PullToRefreshView pullview;
	private View footView;
	/**
	 * Set by onScroll; when the two are equal, the last row, including the footer, is on screen.
	 */
	private int itemCount, lastVisibility;
	/**
	 * Set false after an empty page or the empty-result code, and true again after any non-empty
	 * page.
	 */
	private boolean canload;
	private View progress;
	
	private List<MessageUnit> list_data;
	
	/**
	 * 1-based page number; it is rolled back by one when a load-more fails.
	 */
	private int pageCount = 1;
	
	private Button btn_submit;
	private TextView txt_hosi_event_01, txt_hosi_event_02;
	
	private int color_blue, color_gray;
	
	/**
	 * The selected tab. It is sent with each request and stored on every loaded item.
	 */
	private String tId = "1";
	
	private ContainsEmojiEditText edt_search;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_help);
		
		// No fetch starts here; onResume runs after onCreate and starts the first page load once
		// the views exist.
		initHeader();
		initData();
		initBorder();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The fetch runs on every resume, restarting at page 1 with the current tab and keyword,
		// unless a fetch is still running.
		if (getDataTask == null) {
			pageCount = 1;
			getData();
		}
	}

	/**
	 * 初始化
	 */
	private void initData(){
		sp = new SPreferences(this);
		list_data = new ArrayList<MessageUnit>();
		pd = new DialogWait(this);
		
		color_blue = getResources().getColor(R.color.main_blue);
		color_gray = ColorHelper.getGrayNormal(this);
	}
	
	private void initBorder(){
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// itemCount includes the footer. For example, with 10 rows plus the footer,
				// totalItemCount is 11; with firstVisibleItem 5 and 6 visible rows, lastVisibility
				// is 11, so stopping the scroll calls loadMore.
				if(itemCount == lastVisibility){
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						loadMore();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		// The footer is added before setAdapter, which older platform versions require for
		// addFooterView.
		listView.addFooterView(footView);
		adapter = new PersonHelpAdapter(this);
		listView.setAdapter(adapter);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		// The submit button from the shared layout is hidden on this screen.
		btn_submit.setVisibility(View.GONE);
		
		pullview.setOnHeaderRefreshListener(this);
		
		listView.setClickable(false);
		
		rl_search = (RelativeLayout) findViewById(R.id.btn_search);
		edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the action unconsumed after the page-1 search starts.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					pageCount = 1;
					getData();
				}
					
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
	
	/**
	 * 点击垂直标题切换数据
	 * @param hId
	 */
	private void getTabData(String hId){
		// Clicking the tab that is already selected does nothing.
		if(!tId.equals(hId)){
			// Both tabs are reset to gray, and then only the chosen one is set to blue.
			txt_hosi_event_01.setTextColor(color_gray);
			txt_hosi_event_02.setTextColor(color_gray);
			
			// onClick only ever passes "1" or "2", so the parse always succeeds.
			switch (Integer.parseInt(hId)) {
			case 1:
				txt_hosi_event_01.setTextColor(color_blue);
				break;
			case 2:
				txt_hosi_event_02.setTextColor(color_blue);
				break;
			}
			
			tId = hId;
			
			pageCount = 1;
			getData();
		}
	}
	
	private void initHeader(){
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
	
	private void loadMore(){
		// Paging happens only while more data may exist, no fetch is running and a network is
		// available; otherwise pageCount is unchanged.
		if(canload && getDataTask == null && comFunction.isWiFi_3G(this)){
			// The page is advanced before the fetch; onPostExecute steps it back if the fetch
			// fails.
			pageCount ++;
			progress.setVisibility(View.VISIBLE);
			getData();
		}
	}

	private void getData(){
		if(comFunction.isWiFi_3G(this)){
			// A page-1 call (tab, search or refresh) replaces a running page fetch.
			if(pageCount == 1 && getDataTask != null){
				getDataTask.cancel(true);
				getDataTask = null;
			}
			if(getDataTask == null){
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else{
			// Without a network, the pull-to-refresh header is still completed so it does not stay
			// in its refreshing state.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer>{
		
		private String code, message = null;
		/**
		 * Each task collects its own items. A cancelled task never reaches onPostExecute, so its
		 * items never enter list_data.
		 */
		private List<MessageUnit> loaded = new ArrayList<MessageUnit>();
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private List<HttpPostUnit> paramsList;
		
		protected void onPreExecute(){
			super.onPreExecute();
			
			// Page 1 clears the shared list and shows the wait dialog; later pages rely on the
			// footer progress view set by loadMore.
			if(pageCount == 1){
				list_data.clear();
				
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount+""));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("tId", tId));
			// The keyword is trimmed, so an empty or blank search box sends an empty keyword.
			paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer("User/get_buy_my", paramsList, PersonUserHelpActivity.this);
			System.out.println("==>mu+requery: "+requery);
			if(requery == null)
				return null;
			
			int size = 0;
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					jArray_questions = jobj.optJSONArray("data");
					size = jArray_questions.length();
					
					MessageUnit unit;
					for(int i=0;i<size;i++){
						unit = new MessageUnit();
						unit.setId(jArray_questions.getJSONObject(i).getString("id"));
						unit.setTitle(jArray_questions.getJSONObject(i).getString("title"));
						unit.setThumb(jArray_questions.getJSONObject(i).getString("thumb"));
						unit.setDescription(jArray_questions.getJSONObject(i).getString("content"));
						unit.setAddtime(jArray_questions.getJSONObject(i).getString("addtime"));
						unit.setModule(jArray_questions.getJSONObject(i).getString("module"));
						
						// Each item is tagged with the tab id that was current while the response
						// was parsed.
						unit.settId(tId);
						
						loaded.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so loadMore and getData can start the next task.
			getDataTask = null;
			
			progress.setVisibility(View.GONE);
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					// New items are appended; for page 1, list_data was already emptied in
					// onPreExecute, so the list is replaced.
					list_data.addAll(loaded);
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					
					// An empty page marks the end of the data: paging stops and the "all loaded"
					// footer text is shown until a non-empty page arrives.
					if(result == 0){
						canload = false;
						tv_load_all.setVisibility(View.VISIBLE);
					}else{
						canload = true;
						tv_load_all.setVisibility(View.GONE);
					}
					listView.setVisibility(View.VISIBLE);
				}else if(code.equals(HttpCode.SERVICE_NULL)){
					if(pageCount == 1){
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					
					comFunction.toastMsg(message, PersonUserHelpActivity.this);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					// A failed load-more steps the page back, so the next scroll asks for the same
					// page again. For example, page 1 becomes 2 in loadMore, the fetch fails,
					// pageCount returns to 1, and the next scroll requests page 2 again.
					if(pageCount > 1) pageCount--;
					comFunction.toastMsg(message, PersonUserHelpActivity.this);
				}
			}else{
				if(pageCount > 1) pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link),PersonUserHelpActivity.this);
			}
			
			// The refresh header is completed after every fetch, whether it succeeded or not.
			pullview.onHeaderRefreshComplete();
			
			if(pd.isShowing())
				pd.dismiss();
		}
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
	}
	
	private void outLogin(){
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_hosi_event_01:
			getTabData("1");
			break;
		case R.id.txt_hosi_event_02:
			getTabData("2");
			break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press outside the focused search box the keyboard is hidden, and the event is still
		// dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other actions follow the platform default: the window first, then the activity's
		// onTouchEvent.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Only a focused ContainsEmojiEditText can trigger hiding; any other focused view, or
		// none, returns false.
		if ((v != null) && (v instanceof ContainsEmojiEditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			// The bounds are strict, so a touch on the edge counts as outside. For example, a box
			// at left 20 with width 300 has right 320, so a touch at x = 320 hides the keyboard.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the Umeng analytics session that onResume began.
		MobclickAgent.onPause(this);
	}
}
