/*
 * Shows a paged list of items for the current user under a row of category tabs, fetching one page
 * at a time from the server. A tab tap, the pull-down header refresh and scrolling to the end of
 * the list all go through getData, which starts a GetDataTask only when none is pending. That task
 * reads the shared fields action, pageCount and showType when it starts, clears list_data for page
 * 1, and on finishing appends to list_data and updates canload. A separate GetPointTask runs once
 * at startup, marks each tab model's red flag and then has the header adapter redraw.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.NewsHeaderAdapter;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.MenuNews;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.HorizontalListView;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyAskQuestionActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;

	private HorizontalListView list_news_header;
	private NewsHeaderAdapter newsHeaderAdapter;
	private List<MenuNews> newsList;

	private PullToRefreshView pullview;
	private View footView, progress;
	private ListView listView;

	private KnowledgeAdapter adapter;
	private List<KnowledgeUnit> list_data, list_bak;
	private SPreferences sp;
	/**
	 * Page requested by the next GetDataTask; starts at 1, raised by loadMore and reset to 1 by a
	 * tab switch or a header refresh.
	 */
	private int pageCount = 1;
	/**
	 * Server action keys, one per tab; initBorder adds tabs in this same order, and GetPointTask
	 * relies on that by reading actions[i] for newsList entry i.
	 */
	private String[] actions = { "ask", "answer", "tome", "addwen", "accepted" };
	private String action;

	/**
	 * Set false once the server reports no more items for the current list, which stops loadMore
	 * from asking for further pages until a later successful load sets it back to true.
	 */
	private boolean canload;
	private DisplayMetrics dm;
	private GetDataTask getDataTask;
	private GetPointTask getPointTask;

	private DialogWait pd;

	private TextView tv_load_all;

	/**
	 * Filled by the scroll listener: itemCount is the adapter total, footer included, and
	 * lastVisibility is one past the last visible position, so the two are equal when the end of
	 * the list is on screen.
	 */
	private int itemCount, lastVisibility;
	/**
	 * A value of 1 makes the next GetDataTask show the wait dialog; every finished load sets 2, so
	 * refresh and scroll loads stay quiet until a tab switch sets 1 again.
	 */
	private int showType = 1;

	/**
	 * Position of the selected tab in newsList; GetPointTask reapplies it to the header adapter
	 * after the red flags arrive.
	 */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_ask_question);
		pd = new DialogWait(this);
		action = actions[index];
		sp = new SPreferences(this);
		list_data = new ArrayList<KnowledgeUnit>();
		list_bak = new ArrayList<KnowledgeUnit>();
		newsList = new ArrayList<MenuNews>();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Order matters here: initBorder reads sp and the screen width in dm, both set above, and
		// it also builds the list and starts the red-flag request.
		initHeader();
		initBorder();
	}

	private void initBorder() {
		newsList.add(setMenu(actions[0], getString(R.string.tv_person_myask)));
		newsList.add(setMenu(actions[1], getString(R.string.tv_person_myreplay)));
		// A stored identity of "0" gets only the first two tabs; any other value, including a
		// missing one read as an empty string, gets all five.
		if (!sp.getSp().getString("identity", "").equals("0")) {
			newsList.add(setMenu(actions[2], getString(R.string.tv_person_askme)));
			newsList.add(setMenu(actions[3], getString(R.string.tv_person_my_ask_replay)));
			newsList.add(setMenu(actions[4], getString(R.string.tv_person_my_access_replay)));
		}

		list_news_header = (HorizontalListView) findViewById(R.id.list_news_header);
		newsHeaderAdapter = new NewsHeaderAdapter(this, newsList, dm.widthPixels);
		newsHeaderAdapter.setSelectIndex(0);
		list_news_header.setAdapter(newsHeaderAdapter);
		list_news_header.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				try {
					// Tapping the tab that is already selected does nothing, so the same list is
					// never reloaded this way.
					if (pos != newsHeaderAdapter.getSelectIndex()) {
						index = pos;
						newsHeaderAdapter.setSelectIndex(index);
						newsHeaderAdapter.notifyDataSetChanged();
						action = newsList.get(index).getCatid();
						pageCount = 1;
						showType = 1;
						// The pending task is cancelled and cleared because getData starts a task
						// only when getDataTask is null; a cancelled AsyncTask skips
						// onPostExecute, so the old result cannot land in the new tab's list.
						if (getDataTask != null) {
							getDataTask.cancel(true);
							getDataTask = null;
						}
						getData();
					}
				} catch (Exception e) {}
			}
		});
		initView();
		getPoint();
	}

	private MenuNews setMenu(String catid, String catname) {
		MenuNews news = new MenuNews();
		news.setCatid(catid);
		news.setCatname(catname);
		return news;
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_my_ask));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initView() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		footView = this.getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state 0 is the idle state, so a page is requested only once scrolling
				// stops with the last row on screen; for example first 10, visible 6 and total 16
				// gives 16 == 16.
				if (itemCount == lastVisibility && scrollState == 0) {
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
		listView.addFooterView(footView);
		adapter = new KnowledgeAdapter(this, list_bak, dm.widthPixels);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		// onCreate never calls getData itself, so the first page comes only through
		// onHeaderRefresh, a tab tap or loadMore.
		pullview.headerRefreshing();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(MyAskQuestionActivity.this)) {
			// When a request is already in flight this call does nothing, which is why callers
			// cancel and clear getDataTask first when they need a fresh load.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// Without a network no task will run, so the pull header has to be released here.
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), MyAskQuestionActivity.this);
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(MyAskQuestionActivity.this);
	}

	private void getPoint() {
		if (comFunction.isWiFi_3G(this)) {
			if (getPointTask == null) {
				getPointTask = new GetPointTask();
				getPointTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A refresh replaces any pending request with a new page-1 request; page 1 makes
		// onPreExecute empty list_data.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		pageCount = 1;
		getData();
	}

	private void loadMore() {
		// Skipped while a request is pending or after the server has reported the list exhausted.
		if (canload && getDataTask == null) {
			showType = 2;
			// pageCount is raised before getData because GetDataTask.onPreExecute copies it into
			// the request.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			// A still-null getDataTask means getData found no network and started nothing, so the
			// page and footer spinner are rolled back; page 3, for example, returns to 2.
			if (getDataTask == null) {
				pageCount--;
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

	/**
	 * Loads the red-dot flags shown on the header tabs.
	 */
	private class GetPointTask extends AsyncTask<Void, Void, Integer> {
		private String code;
		private String message = null;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String requesult = comFunction.getDataFromServer("User/get_user_redpoint", paramsList, MyAskQuestionActivity.this);
			Log.i("ask", "==>" + action + ":" + requesult);
			if (requesult == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(requesult);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// getJSONObject throws if data is missing or not an object; message is already
					// set by then, so onPostExecute still takes the branch for the returned code.
					JSONObject jobj_data = jobj.getJSONObject("data");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// Tab i reads the flag stored under actions[i]: "0" clears the red mark
						// and any other value sets it. A missing key throws, and the catch leaves
						// the remaining tabs unchanged.
						for (int i = 0; i < newsList.size(); i++) {
							if ("0".equals(jobj_data.getString(actions[i]))) {
								newsList.get(i).setRed(false);
							} else {
								newsList.get(i).setRed(true);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so a later getPoint call can start a new request.
			getPointTask = null;
			// message is non-null only when the reply parsed far enough to read both fields, and
			// code is read before message, so code is set here.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Reapplying the selected index and notifying redraws the tabs with the red
					// flags set in the background.
					newsHeaderAdapter.setSelectIndex(index);
					newsHeaderAdapter.notifyDataSetChanged();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, MyAskQuestionActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), MyAskQuestionActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Requests one page for the current action, appends it to list_data, then updates the list,
	 * the footer and the load-more state.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private String code;
		private List<KnowledgeUnit> loaded;
		private String message = null;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 starts a new list, so list_data is emptied before the request; later pages
			// append to it.
			if (pageCount == 1) {
				list_data.clear();
				// The wait dialog gets one type for a first-page load and another for a next-page
				// load.
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			if (showType == 1) {
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			// Parameters are captured on the UI thread, so later changes to pageCount or action do
			// not affect this request.
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("action", action));
			paramsList.add(new HttpPostUnit("mpublic", "mpublic"));
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String requesult = comFunction.getDataFromServer("User/get_int_my_center", paramsList, MyAskQuestionActivity.this);
			Log.i("ask", "==>" + action + ":" + requesult);
			if (requesult == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(requesult);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						ToJson tj = new ToJson();
						// A null parse result leaves loaded null; onPostExecute then adds nothing
						// but still redraws the current list_data.
						if (tj.toKnowledgeJson(jobj.getString("data")) == null) {
							return null;
						} else {
							loaded = tj.toKnowledgeJson(jobj.getString("data"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so loadMore and getData can start the next request.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					if (loaded != null) {
						list_data.addAll(loaded);
					}
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, MyAskQuestionActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					// A failed page rolls pageCount back so the next scroll retries the same page;
					// page 1 stays at 1.
					if (pageCount > 1) pageCount--;
					comFunction.toastMsg(message, MyAskQuestionActivity.this);
				}
			} else {
				if (pageCount > 1) pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link), MyAskQuestionActivity.this);
			}
			// The pull header is released on every outcome.
			pullview.onHeaderRefreshComplete();
			showType = 2;
			if (pd.isShowing()) pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
