/*
 * Shows a paged list of knowledge questions loaded from the server, filtered by area, crop type
 * and an order tag chosen in three tab pop-ups. onCreate builds the header, list and tabs, then
 * starts three background tasks: GetTypeTask, GetCityTask and GetOrdertagTask, each of which
 * builds its pop-up when the server returns success. When GetTypeTask finishes, it calls getData
 * to load the first page. Filter picks and pull-to-refresh set pageCount to 1 and getType to 1
 * before calling getData, while scrolling to the bottom calls loadMore. GetDataTask builds its
 * request from these shared fields and appends each page to list_data. Each task field is null
 * while idle and is set back to null in onPostExecute, and the callers use that as their busy
 * check.
 */
package com.telbetro.yinongbao.activity.knowledge;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.crops.Crops;
import com.telbetro.yinongbao.popup.crops.PopCroupTypes;
import com.telbetro.yinongbao.popup.tab.PopForThree;
import com.telbetro.yinongbao.popup.tab.PopForTwo;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.header.CityListUtil;
import com.telbetro.yinongbao.unit.header.GalleryMenu;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.unit.tab.TabEntry;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 知识主页面
 */
public class KnowledgeActivity extends Activity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Filled in onCreate. The width goes to the adapter and pop-ups, and the height is divided for
	 * pop-up heights: half for area, a third for order, two-thirds for crops.
	 */
	private DisplayMetrics dm;

	/**
	 * Shown by GetTypeTask and by GetDataTask, except when loading more; dismissed in
	 * GetDataTask.onPostExecute and in onDestroy.
	 */
	private DialogWait pd;
	/**
	 * Non-null only while a list request runs; getData, loadMore and onHeaderRefresh test it for
	 * null to decide whether a request started.
	 */
	private GetDataTask getDataTask;// 获取数据
	private GetTypeTask getTypeTask;

	private LinearLayout lin_view_tab;

	private ImageView img_search;
	private TextView tv_title;
	private TextView tv_load_all;
	private RelativeLayout rl_back;

	private PullToRefreshView pullview;
	private ListView listView;
	private KnowledgeAdapter adapter;

	/**
	 * Filled by initTab in the order area (0), crop (1), order (2); the pop-ups are anchored to
	 * these indexes, so initTab must run before any task finishes.
	 */
	private List<TabEntry> listTab = new ArrayList<TabEntry>();// 分类

	private GetCityTask getCityTask;
	private GetOrdertagTask getOrdertagTask;
	private List<GalleryMenu> galleryMenus;

	/**
	 * Cleared when the server reports SERVICE_NULL and set again on success; loadMore does nothing
	 * while it is false.
	 */
	private boolean canload;

	/**
	 * list_bak is the empty list the adapter starts with; list_data gathers every page loaded
	 * since the last page-1 request.
	 */
	private List<KnowledgeUnit> list_bak;
	private List<KnowledgeUnit> list_data;

	private PopForThree popCity;
	private CityListUtil cityListUtil;
	private List<MenuTypes> listOrdertag;
	private PopForTwo popOrdertag;

	/**
	 * Both are filled by GetTypeTask: hot crops from the first group, the rest in list_type. They
	 * are only ever appended to.
	 */
	private List<Crops> list_type;
	private List<Crops> hotCrops;

	private PopCroupTypes popCroupTypes;// 作物分类

	/**
	 * Page number sent to the server. Every filter change, and every refresh made with a network,
	 * resets it to 1, and loadMore increments it.
	 */
	private int pageCount = 1;// 分页
	/**
	 * Set to 1 for refresh and filter changes and to 2 for load more; it stays 0 for the first
	 * load. Only 2 keeps the wait dialog hidden.
	 */
	private int getType = 0;
	/**
	 * Stays "" when the activity is started without extras; it is sent as the typeId request
	 * parameter.
	 */
	private String typeId = "";

	/**
	 * Both start from MainActivity's province and city and are replaced by picks in the area
	 * pop-up. A null areaname leaves the areaname parameter out of the request.
	 */
	private String areacity = "";
	private String areaname = null;
	/**
	 * Empty except after a logged-in user picks order tag "99", when it holds the stored memberId.
	 * Other picks, area changes, SERVICE_NULL and error replies reset it to "".
	 */
	private String userId = "";

	/**
	 * Sent as the ordertag parameter; "1" is also the value restored when tag "99" is picked
	 * without a login.
	 */
	private String ordertag = "1";

	/**
	 * itemCount and lastVisibility are written by onScroll and compared when scrolling stops to
	 * detect that the end of the list is showing.
	 */
	private View footView;
	private int itemCount;
	private int lastVisibility;
	private View progress;

	private SPreferences sp;

	/**
	 * Static, so its value outlives the activity until onDestroy resets it to empty; every list
	 * request sends it.
	 */
	public static String keyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_tab);

		// getExtras returns null when the intent has no extras, and typeId then keeps "".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			typeId = extras.getString("type");
		}

		list_bak = new ArrayList<KnowledgeUnit>();
		list_data = new ArrayList<KnowledgeUnit>();
		hotCrops = new ArrayList<Crops>();
		list_type = new ArrayList<Crops>();
		dm = new DisplayMetrics();
		KnowledgeActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		pd = new DialogWait(KnowledgeActivity.this);

		// Copied before initTab, which shows them on the area tab.
		areacity = MainActivity.province;
		areaname = MainActivity.city;
		sp = new SPreferences(KnowledgeActivity.this);
		// Order matters: views and the adapter must exist, and listTab must be filled, before the
		// tasks whose onPostExecute uses them. getType's completion also triggers the first
		// getData.
		initHeader();
		initBodyer();
		initTab();
		getType();
		getCity();
		getOrdertag();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_konwledge));

		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {

		img_search = (ImageView) findViewById(R.id.img_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);

		listView = (ListView) findViewById(R.id.listview);

		// Inflated without a parent; it holds the load-more spinner and the "all loaded" text. It
		// is added before setAdapter, as older ListView versions require.
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// totalItemCount counts the footer. Example: with 10 rows plus the footer, total
				// is 11, and first visible 5 with 6 visible gives 11, so loadMore runs once
				// scrolling stops.
				if (itemCount == lastVisibility
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
		listView.addFooterView(footView);

		// Starts on the empty list_bak; GetDataTask later replaces its content through clearList
		// and setList.
		adapter = new KnowledgeAdapter(KnowledgeActivity.this, list_bak,
				dm.widthPixels);
		listView.setAdapter(adapter);

		pullview.setOnHeaderRefreshListener(this);
		img_search.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the search icon is registered with this listener; it opens SearchActivity tagged
		// FROM_KNOWLEDGE.
		switch (v.getId()) {
		case R.id.img_search:
			Bundle bundle = new Bundle();
			bundle.putInt("type", SearchActivity.FROM_KNOWLEDGE);
			new IntentToOther(this, SearchActivity.class, bundle);
			break;

		default:
			break;
		}
	}

	// 获取城市
	private void getCity() {
		// Starts a request only when online and none is running; offline it only shows a toast.
		if (comFunction.isWiFi_3G(KnowledgeActivity.this)) {
			if (getCityTask == null) {
				getCityTask = new GetCityTask();
				getCityTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					KnowledgeActivity.this);
		}
	}

	// 获取全部属性
	private void getOrdertag() {
		if (comFunction.isWiFi_3G(KnowledgeActivity.this)) {
			if (getOrdertagTask == null) {
				getOrdertagTask = new GetOrdertagTask();
				getOrdertagTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					KnowledgeActivity.this);
		}
	}

	/**
	 * Calls showPopupWindow on the crop pop-up, then opens the crop's page through chooseType
	 * using its fid and name.
	 */
	private void cropClick(Crops crops) {
		popCroupTypes.showPopupWindow();
		chooseType(crops.getFid(), crops.getName());

	}

	// 获取城市
	private class GetCityTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * code and message are written on the background thread and read in onPostExecute. message
		 * stays null when there is no response or parsing fails early, which onPostExecute reports
		 * as a network error.
		 */
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String content = comFunction.getDataFromServer(
					"Public/get_area_menu", paramsList, KnowledgeActivity.this);
			System.out.println("requery: ==>+city:" + content);
			if (content == null) {
				return null;
			}
			try {
				jobj = new JSONObject(content);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson json = new ToJson();
					// The data is parsed once to test for null and again to keep the result in
					// cityListUtil.
					if (null == json.toCityJson(jobj.getString("data"))) {
						return null;
					}
					cityListUtil = json.toCityJson(jobj.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Cleared first so getCity can start a new request.
			getCityTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The pop-up is anchored to the area tab and is half the screen high.
					popCity = new PopForThree(KnowledgeActivity.this,
							cityListUtil, listTab.get(0), lin_view_tab,
							dm.widthPixels, dm.heightPixels / 2);
					popCity.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

						@Override
						public void onItemClick(View view, int position) {
							// An area pick drops the user filter and restarts at page 1; areaname
							// comes from the clicked row's "title" entry.
							userId = "";
							pageCount = 1;
							areacity = popCity.getProvince();
							areaname = (String) ((HashMap) popCity.getCurList()
									.get(position)).get("title");
							getType = 1;

							// Tab label rule: if the province is the "all" string, show the
							// generic area label; if only the city is "all", show the province;
							// otherwise show the city.
							if (getResources().getString(R.string.all)
									.equals(areacity)) {
								listTab.get(0)
										.getTextView()
										.setText(
												getString(R.string.label_tab_area));
							} else if (getResources().getString(R.string.all)
									.equals(areaname)) {
								listTab.get(0).getTextView().setText(areacity);
							} else {
								listTab.get(0).getTextView().setText(areaname);
							}
							popCity.showPopupWindow();
							getData();
						}
					});
				} else {
					comFunction.toastMsg(message, KnowledgeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeActivity.this);
			}

		}
	}

	// 获取全部属性
	private class GetOrdertagTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
			// The "wen" module selects which set of options the server returns.
			paramsList.add(new HttpPostUnit("module", "wen"));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String content = comFunction.getDataFromServer(
					"Public/get_public_select", paramsList,
					KnowledgeActivity.this);
			System.out.println("requery: ==>+city:" + content);
			if (content == null) {
				return null;
			}
			try {
				jobj = new JSONObject(content);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson json = new ToJson();
					if (null == json.toOrdertagJson(jobj.getString("data"))) {
						return null;
					}
					listOrdertag = json.toOrdertagJson(jobj.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			getOrdertagTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Anchored to the order tab, with a third of the screen height.
					popOrdertag = new PopForTwo(KnowledgeActivity.this,
							listOrdertag, listTab.get(2), lin_view_tab,
							dm.widthPixels, dm.heightPixels / 3);
					popOrdertag.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(View view, int position) {
							// The clicked row's "id"; the value "99" is only applied for a
							// logged-in user.
							ordertag = (String) ((HashMap) popOrdertag
									.getCurList().get(position)).get("id");
							if (ordertag.equals("99")) {
								// 登入验证
								if (LoginCheck.isLogin(KnowledgeActivity.this)) {
									// Logged in: requests are limited to this memberId, and the
									// list restarts at page 1 with the new tab title.
									userId = sp.getSp().getString("memberId",
											"");
									pageCount = 1;
									getType = 1;
									listTab.get(2).getTextView()
											.setText(
													(CharSequence) ((HashMap) popOrdertag
															.getCurList()
															.get(position))
															.get("title"));
									getData();
								} else {
									// Not logged in: the tag goes back to "1", and no reload or
									// label change happens.
									ordertag = "1";
								}

							} else {
								// Any other tag clears the user filter and reloads from page 1.
								userId = "";
								getType = 1;
								pageCount = 1;
								listTab.get(2).getTextView()
										.setText(
												(CharSequence) ((HashMap) popOrdertag
														.getCurList()
														.get(position))
														.get("title"));
								getData();
							}

							popOrdertag.showPopupWindow();
						}
					});
				} else {
					comFunction.toastMsg(message, KnowledgeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeActivity.this);
			}

		}
	}

	// 刷新获取数据
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pull-to-refresh reloads from page 1 with the current filters. Offline, nothing is reset
		// and the header is closed at once.
		if (comFunction.isWiFi_3G(KnowledgeActivity.this)) {
			getType = 1;
			pageCount = 1;
		}
		getData();
		// getDataTask is still null only when getData started nothing (offline), so the header is
		// closed here; otherwise GetDataTask.onPostExecute closes it.
		if (getDataTask == null) {
			pullview.onHeaderRefreshComplete();
		}
	}

	// 加载更多
	private void loadMore() {
		// Runs only when more data may exist and no request is running.
		if (canload && getDataTask == null) {
			getType = 2;
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			// getData started nothing because the device is offline, so the increment is undone.
			// Example: page 3 goes to 4 and back to 3, and the spinner is hidden.
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Resets the shared keyword and cancels running type and list tasks. A cancelled AsyncTask
		// runs onCancelled rather than onPostExecute, so it no longer touches the views.
		keyword = "";
		if (getTypeTask != null) {
			getTypeTask.cancel(true);
			getTypeTask = null;
		}
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		// Dismissed here so the dialog does not stay attached to a finishing activity.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	private void getData() {
		if (comFunction.isWiFi_3G(KnowledgeActivity.this)) {
			// Single-flight: a page-1 call (refresh or a new filter) replaces a running list
			// request; any other call made meanwhile is dropped, not queued.
			if (pageCount == 1 && getDataTask != null) {
				// The cancelled task's onPostExecute will not run, so it cannot append stale
				// results after the new task clears list_data.
				getDataTask.cancel(true);
				getDataTask = null;
			}
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					KnowledgeActivity.this);
		}
	}

	// 获取数据
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj;
		private String message = null;
		/**
		 * The parsed page, kept here until onPostExecute adds it on the UI thread.
		 */
		private List<KnowledgeUnit> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A page-1 request empties list_data first, so its results replace the old list
			// instead of adding to it.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			// The dialog is shown for the first load (0) and for refreshes and filters (1), not
			// for load more (2).
			if (getType != 2) {
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();

			// Every current filter is sent on each request; token is read from preferences at
			// request time.
			paramsList.add(new HttpPostUnit("keyword", keyword));
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
			paramsList.add(new HttpPostUnit("typeId", typeId));
			paramsList.add(new HttpPostUnit("ordertag", ordertag));

			if (areaname != null) {
				paramsList.add(new HttpPostUnit("areaname", areaname));
			}
			paramsList.add(new HttpPostUnit("areacity", areacity));
			paramsList.add(new HttpPostUnit("userId", userId));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("mpublic", "mpublic"));

		}

		@Override
		protected Void doInBackground(Void... params) {
			String content = comFunction.getDataFromServer(
					"Wen/get_wen_question_list", paramsList,
					KnowledgeActivity.this);
			System.out.println("==>requery: " + content);
			if (content == null) {
				return null;
			}
			try {
				jobj = new JSONObject(content);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson json = new ToJson();
					// A null parse sets message to null, so onPostExecute treats it like a failed
					// connection; the catch block does the same.
					if (null == json.toKnowledgeJson(jobj.getString("data"))) {
						message = null;
						return null;
					}
					// Added to list_data, which holds every page loaded so far, in onPostExecute.
					loaded = json.toKnowledgeJson(jobj
							.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so the next getData or loadMore can start.
			getDataTask = null;
			progress.setVisibility(View.GONE);

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Adds the new page and hands the whole accumulated list to the adapter, then
					// allows further loading.
					list_data.addAll(loaded);
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					userId = "";
					comFunction.toastMsg(message, KnowledgeActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// The server says the login is no longer valid.
					outLogin();
				} else {
					// Any other code rolls the page back. Example: a failed load of page 4 leaves
					// pageCount at 3, so the next scroll asks for page 4 again.
					if (pageCount > 1) {
						pageCount--;
					}
					userId = "";
					comFunction.toastMsg(message, KnowledgeActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeActivity.this);
			}
			// Runs on every outcome, so the pull header never stays open after a request.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Passes the crop's id and name to KnowledgeTypeActivity as "typeId" and "typeName".
	 */
	private void chooseType(String typeid, String name) {
		Bundle bundle = new Bundle();
		bundle.putString("typeId", typeid);
		bundle.putString("typeName", name);
		new IntentToOther(KnowledgeActivity.this, KnowledgeTypeActivity.class,
				bundle);
	}

	/**
	 * Same guard as getCity; when it starts a task, that task's onPreExecute shows the wait
	 * dialog.
	 */
	private void getType() {
		if (comFunction.isWiFi_3G(KnowledgeActivity.this)) {
			if (getTypeTask == null) {
				getTypeTask = new GetTypeTask();
				getTypeTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					KnowledgeActivity.this);
		}
	}

	// 获取类型数据
	private class GetTypeTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj;
		private JSONArray jobj_data;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// Asks the server to include the hot group.
			paramsList.add(new HttpPostUnit("ishot", "hot"));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String content = comFunction.getDataFromServer(
					"Public/get_wen_menu", paramsList, KnowledgeActivity.this);
			System.out.println("requery: " + content);
			if (content == null) {
				return null;
			}
			try {
				jobj = new JSONObject(content);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// data is an array of groups, each with a "letter" and a "letterlist" of
					// items; each item becomes a Crops built from its name, the group letter and
					// its fid.
					jobj_data = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jobj_data.length(); i++) {
						JSONArray jobj_data1 = new JSONArray(jobj_data
								.getJSONObject(i).getString("letterlist"));
						for (int j = 0; j < jobj_data1.length(); j++) {
							Crops crops = new Crops(jobj_data1.getJSONObject(j)
									.getString("name"), jobj_data
									.getJSONObject(i).getString("letter"),
									jobj_data1.getJSONObject(j)
											.getString("fid"));
							// 第一组为热门分类
							if (i == 0) {
								hotCrops.add(crops);
							} else {
								list_type.add(crops);
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The pop-up is created only on success, anchored to the crop tab, and is two-thirds
			// of the screen high.
			getTypeTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {

					popCroupTypes = new PopCroupTypes(KnowledgeActivity.this,
							hotCrops, list_type, lin_view_tab, dm.widthPixels,
							dm.heightPixels / 3 * 2, listTab.get(1));
					popCroupTypes
							.setOnMyGradeItemClickListener(new PopCroupTypes.OnMyGradeItemClickListener() {

								@Override
								public void onMyGradeItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// Grid positions index hotCrops directly. List positions come
									// from the pop-up's own combined list.
									cropClick(hotCrops.get(position));
								}
							});
					popCroupTypes
							.setOnMyListItemClickListener(new PopCroupTypes.OnMyListItemClickListener() {

								@Override
								public void onMyListItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// Positions here index the pop-up's combined list, not
									// hotCrops or list_type.
									cropClick(popCroupTypes.getAllCrops()
											.get(position));

								}
							});
				} else {
					comFunction.toastMsg(message, KnowledgeActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeActivity.this);
			}
			// Runs on every outcome, so the first list load waits for this task. At that point
			// getType is 0 and pageCount is 1, so the wait dialog shows.
			getData();
			super.onPostExecute(result);
		}
	}

	// 登入用户状态丢失
	private void outLogin() {
		// Clears the stored user before handing over to LoginCheck.outLogin.
		sp.clearUser();
		LoginCheck.outLogin(KnowledgeActivity.this);
	}

	// 初始化tab
	private void initTab() {
		// Three tabs in fixed order: area, crop, order. Their indexes are the pos values used in
		// the click switch and in listTab.
		galleryMenus = new ArrayList<GalleryMenu>();
		GalleryMenu menu1 = new GalleryMenu();
		menu1.setName(getResources().getString(R.string.label_tab_area));
		galleryMenus.add(menu1);
		GalleryMenu menu2 = new GalleryMenu();
		menu2.setName(getResources().getString(R.string.label_tab_crop));
		galleryMenus.add(menu2);
		GalleryMenu menu3 = new GalleryMenu();
		menu3.setName(getResources().getString(R.string.label_tab_right));
		galleryMenus.add(menu3);

		lin_view_tab = (LinearLayout) findViewById(R.id.lin_view_tab);
		for (int index = 0; index < galleryMenus.size(); ++index) {
			final int pos = index;
			View view = getLayoutInflater().inflate(R.layout.view_tab_center,
					null);
			// Width 0 with weight 1 gives the three tabs equal widths.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			TabEntry tabEntry = new TabEntry(this, view, (TextView) view
					.findViewById(R.id.txt_tab), (ImageView) view
					.findViewById(R.id.img_tab));
			tabEntry.getTextView().setText(galleryMenus.get(pos).getName());
			lin_view_tab.addView(view, lp);
			listTab.add(tabEntry);

			// Each pop-up stays null until its task succeeds, so taps on its tab do nothing until
			// then.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (pos) {
					case 0:// 地区
						if (popCity != null) {
							popCity.showPopupWindow();
						}
						break;
					case 1:// 分类
						if (popCroupTypes != null) {
							popCroupTypes.showPopupWindow();
						}
						break;
					case 2:// 排序
						if (popOrdertag != null) {
							popOrdertag.showPopupWindow();
						}
						break;
					}
				}
			});
		}
		// The initial area label prefers the city, then the province, and otherwise keeps the
		// generic label.
		if (!"".equals(areaname)) {
			listTab.get(0).getTextView().setText(areaname);
		} else {
			if (!"".equals(areacity)) {
				listTab.get(0).getTextView().setText(areacity);
			}

		}

	}

	/**
	 * 友盟统计
	 */
	@Override
	public void onResume() {
		// Each resume and the matching pause below are reported to MobclickAgent so page sessions
		// are counted.
		super.onResume();
		MobclickAgent.onResume(KnowledgeActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(KnowledgeActivity.this);
	}
}
