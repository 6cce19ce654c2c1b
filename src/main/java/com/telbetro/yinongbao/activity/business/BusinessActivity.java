/*
 * Shows a paged list of businesses that can be filtered by area, type and industry, with
 * pull-to-refresh and load-more on scroll. onCreate builds the three tabs, the header and the
 * list, then starts one task for the area menu and another for the type and industry lists; when
 * the filter task finishes it starts the first page load. Every list load goes through getData,
 * and the getDataTask field lets only one GetDataTask run at a time. The popups' click handlers
 * change shared fields (filters, pageCount, getType) before calling getData, and the rows gathered
 * in list_data are handed to BusiAdapter after each load.
 */
package com.telbetro.yinongbao.activity.business;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.adapter.business.BusiAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.tab.PopForThree;
import com.telbetro.yinongbao.popup.tab.PopForTwo;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.business.BusinessUnit;
import com.telbetro.yinongbao.unit.header.CityListUtil;
import com.telbetro.yinongbao.unit.header.GalleryMenu;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.tab.TabEntry;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.telbetro.yinongbao.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles taps on the search icon, taps on list rows and the pull-to-refresh header, all through
 * the interfaces named here.
 */
public class BusinessActivity extends Activity implements OnClickListener,OnItemClickListener, OnHeaderRefreshListener{
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ListView listView;
	private PullToRefreshView pullview;
	private DisplayMetrics dm;
	private PopForThree popCity;
	private PopForTwo poptype;
	private PopForTwo pophange;
	private List<MenuTypes> list_hangye;
	private List<MenuTypes> list_type;
	private BusiAdapter adapter;
	/**
	 * list_bak is only the empty starting list for the adapter; list_data collects rows across
	 * pages and replaces the adapter's list after every load.
	 */
	private List<BusinessUnit> list_bak;
	private List<BusinessUnit> list_data;
	private GetDataTask getDataTask;
	private GetFiltrateTask getFiltrateTask;
	private View footView;
	private View progress;
	/**
	 * Set false when the server answers SERVICE_NULL, which is treated as "no more pages"; any
	 * SERVICE_SUCCESS sets it back to true, which allows loadMore again.
	 */
	private boolean canload;
	private CityListUtil cityListUtil;
	private TextView tv_load_all;
	/**
	 * Both are updated by onScroll and compared when scrolling stops. Example: 20 rows plus the
	 * footer give totalItemCount 21, and first visible 14 with 7 visible gives 21, so the bottom
	 * has been reached.
	 */
	private int itemCount;
	private int lastVisibility;
	// 企业事业的数据
	private String hangye = "";
	private String type = "";
	
	/**
	 * The 1-based page sent as "page". Filter changes and pull refresh reset it to 1, loadMore
	 * raises it, and failed loads move it back one.
	 */
	private int pageCount = 1;
	
	// 关于获取数据时界面上加载dialog的显示
	private int getType = 1;// 1时显示加载dialog,2时不显示
	private DialogWait pd;

	// -------------Tab-------------------------
	private LinearLayout lin_view_tab;
	private List<GalleryMenu> galleryMenus;
	/**
	 * Index 0 is area, 1 is type and 2 is industry. The popup constructors and click handlers pick
	 * tabs by these positions, so initTab must fill this list before any popup is built.
	 */
	private List<TabEntry> listTab = new ArrayList<TabEntry>();
	private String areacity = "";
	private String areaname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_tab);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		list_hangye = new ArrayList<>();
		list_type = new ArrayList<>();
		list_bak = new ArrayList<>();
		list_data = new ArrayList<>();
		
		// The location is copied before initTab, which uses it to label the area tab.
		areacity = MainActivity.province;
		areaname = MainActivity.city;
		initTab();
		initHeader();
		initBorder();
		// The area menu and the filter lists are requested in parallel. Until each one finishes,
		// its popup is null and its tab does nothing when tapped.
		new GetCityTask().execute();

		getFiltrate();
	}

	/** 初始化头文件 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.tv_main_btn_busi));

		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化弹窗_行业
	 */
	private void initHangye() {
		// The popup is tied to the industry tab (index 2) and uses a third of the screen height.
		pophange = new PopForTwo(this, list_hangye, listTab.get(2),lin_view_tab, dm.widthPixels, dm.heightPixels / 3);
		pophange.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// The "id" of the clicked row becomes the industry filter. Choosing the "all" row
				// puts back the default tab label instead of showing that row's title. The new
				// filter is then loaded from page 1 with the wait dialog.
				hangye = pophange.getCurList().get(position).get("id");
				getType = 1;
				pageCount = 1;
				if (getString(R.string.all).equals(pophange.getCurList().get(position).get("title"))) {
					listTab.get(2).getTextView().setText(getString(R.string.label_tab_industry));
				} else {
					listTab.get(2).getTextView().setText(pophange.getCurList().get(position).get("title"));
				}
				getData();
				pophange.showPopupWindow();
			}
		});
	}

	/**
	 * 初始化弹窗_类型
	 */
	private void initType() {
		poptype = new PopForTwo(this, list_type, listTab.get(1),lin_view_tab, dm.widthPixels, dm.heightPixels / 3);
		poptype.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Same pattern as the industry popup, but it sets the type filter and relabels tab
				// 1.
				type = poptype.getCurList().get(position).get("id");
				getType = 1;
				pageCount = 1;
				if (getString(R.string.all).equals(poptype.getCurList().get(position).get("title"))) {
					listTab.get(1).getTextView().setText(getString(R.string.label_tab_type));
				} else {
					listTab.get(1).getTextView().setText(poptype.getCurList().get(position).get("title"));
				}
				getData();
				poptype.showPopupWindow();
			}
		});
	}

	/**
	 * 获取筛选条件
	 */
	private void getFiltrate() {
		if (comFunction.isWiFi_3G(this)) {
			// getFiltrateTask is cleared when the request finishes; only onCreate calls this, so the
			// filters are fetched once per activity instance.
			if (getFiltrateTask == null) {
				getFiltrateTask = new GetFiltrateTask();
				getFiltrateTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/** 初始化listview */
	private void initBorder() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);

		// The adapter starts on an empty list. Rows appear only after the first GetDataTask
		// succeeds.
		adapter = new BusiAdapter(this, list_bak, dm.widthPixels);

		// The footer holds the spinner shown while loading more and the text shown once every page
		// has loaded.
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);

		/**
		 * 滚动到底部时加载更多
		 */
		OnScrollListener listener = new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when the last row, counting the footer, is on screen and
				// scrolling has stopped, so a fling triggers one load and not one per frame.
				if (itemCount == lastVisibility && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The end position is exclusive, so it equals totalItemCount exactly when the last
				// item is visible.
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		};

		listView.setOnScrollListener(listener);

		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);

		listView.addFooterView(footView);
		listView.setAdapter(adapter);

		pullview.setOnHeaderRefreshListener(this);

		listView.setOnItemClickListener(this);

		findViewById(R.id.img_search).setOnClickListener(this);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) { // 下拉刷新
		// A pull while a page is loading is left to that load, which ends the header.
		if (getDataTask != null) {
			return;
		}
		// A refresh restarts at page 1 without the dialog, because the pull header already shows
		// progress. onPreExecute clears list_data when the page is 1.
		pageCount = 1;
		getType = 2;
		getData();
	}

	/** listview 的item点击事件 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes list_data. The footer's position equals the list size, so get
		// throws there and the empty catch turns a tap on the footer into nothing.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("id", list_data.get(position).getCid());
			bundle.putString("company", list_data.get(position).getName());
			new IntentToOther(this, ExhibitionCompanyActivity.class, bundle);

		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_search:
			Bundle bundle = new Bundle();
			bundle.putInt("type", SearchActivity.FROM_BUSINESS);
			new IntentToOther(this, SearchActivity.class, bundle);
			break;

		default:
			break;
		}
	}

	/** 滚动条滚动加载数据 */
	private void loadMore() {
		// Blocked after the last page, and while another load is running.
		if (canload && getDataTask == null) {
			getType = 2;
			// pageCount is raised before getData because onPreExecute reads it. If no task started
			// (no network), the page and spinner are rolled back; for example, page 3 becomes 4
			// and then 3 again.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	/** 获取数据 */
	private void getData() {
		// With no network it shows a toast and ends the pull header, so the header does not keep
		// spinning without a task to end it.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
			pullview.onHeaderRefreshComplete();
		}
	}

	/**
	 * 初始化tab
	 */
	private void initTab() {
		// The order here fixes the tab indexes used everywhere else: area, type, industry.
		galleryMenus = new ArrayList<GalleryMenu>();
		GalleryMenu gm = new GalleryMenu();
		gm.setName(getResources().getString(R.string.label_tab_area));
		galleryMenus.add(gm);

		gm = new GalleryMenu();
		gm.setName(getResources().getString(R.string.label_tab_type));
		galleryMenus.add(gm);
		gm = new GalleryMenu();
		gm.setName(getResources().getString(R.string.label_tab_industry));
		galleryMenus.add(gm);

		lin_view_tab = (LinearLayout) findViewById(R.id.lin_view_tab);
		for (int i = 0; i < galleryMenus.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.view_tab_center, null);
			// Zero width with weight 1 splits the bar evenly among the three tabs.
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT,1);
			TabEntry te = new TabEntry(this, view, (TextView) view.findViewById(R.id.txt_tab),(ImageView) view.findViewById(R.id.img_tab));
			te.getTextView().setText(galleryMenus.get(i).getName());
			lin_view_tab.addView(view, params);
			listTab.add(te);
			// The loop index is captured so each tab opens its own popup. A null popup means its
			// data has not arrived or failed, and the tap is ignored.
			final int pos = i;
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (pos) {
					case 0:
						if (popCity != null) {
							popCity.showPopupWindow();
						}
						break;
					case 1:
						if (poptype != null) {
							poptype.showPopupWindow();
						}
						break;
					case 2:
						if (pophange != null) {
							pophange.showPopupWindow();
						}
						break;
					}
				}
			});
		}
		// The area tab shows the city if there is one, otherwise the province, otherwise it keeps
		// the default label.
		if(!"".equals(areaname)){
			listTab.get(0).getTextView().setText(areaname);
		}else if(!"".equals(areacity)){
			listTab.get(0).getTextView().setText(areacity);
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
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The first page drops earlier rows so a new filter or refresh starts a fresh list.
			// Later pages append. The dialog type differs between the two cases.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			// getType 2 (pull refresh or load-more) skips the dialog. The footer spinner or the
			// header shows progress instead.
			if (getType != 2) {
				pd.show();
			}

			paramsList = new ArrayList<>();
			// The request sends page, areacity, hangye and type, plus areaname when it is
			// non-null. Each value is read from the shared fields at the moment the task starts.
			paramsList.add(new HttpPostUnit("page", pageCount + ""));

			if(areaname != null){
				paramsList.add(new HttpPostUnit("areaname", areaname));
			}
			paramsList.add(new HttpPostUnit("areacity", areacity));
			paramsList.add(new HttpPostUnit("hangye", hangye));
			paramsList.add(new HttpPostUnit("type", type));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and appends straight to list_data. A null response leaves
			// message null, which onPostExecute treats as a network failure.
			String jsonjson = comFunction.getDataFromServer("Company/get_company_lists", paramsList, BusinessActivity.this);
			Log.i("jsonjson", "==>" + jsonjson);
			if (jsonjson == null)
				return null;
			try {
				jobj = new JSONObject(jsonjson);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson tj = new ToJson();

					// A null parse result returns early and leaves list_data unchanged.
					if (tj.toBusinessJson(jobj.getString("data")) == null) {
						return null;
					}
					List<BusinessUnit> list = tj.toBusinessJson(jobj.getString("data"));
					list_data.addAll(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so the next getData, from scrolling or a filter, can start a new task.
			getDataTask = null;
			progress.setVisibility(View.GONE);

			// message is non-null only if the response parsed that far. On success the rows are
			// shown and more may load. SERVICE_NULL shows what was collected, marks the end and
			// reveals the "loaded all" text. Any other code or a failure moves the page back, so a
			// failed page 4 leaves pageCount at 3 and the next scroll asks for 4 again.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, BusinessActivity.this);
				} else {
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, BusinessActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),BusinessActivity.this);
			}
			// Runs on every outcome, so neither the pull header nor the dialog stays on screen.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	private class GetFiltrateTask extends AsyncTask<Void, Void, Void> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code;
		private String message = null;
		private JSONObject jobj_data;
		private JSONArray jArray_flag;// 行业
		private JSONArray jArray_type;// 类型

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This request sends no parameters.
			paramsList = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String jsonjson = comFunction.getDataFromServer("Company/company_search_suoyin", paramsList, BusinessActivity.this);
			if (jsonjson == null)
				return null;
			try {
				jobj = new JSONObject(jsonjson);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jobj_data = new JSONObject(jobj.getString("data"));

					// Industry entries carry "hid" and "name", and type entries carry "tid" and
					// "name". Both are stored as MenuTypes for the popups. The lists are appended
					// to and never cleared.
					jArray_flag = new JSONArray(jobj_data.getString("hangye"));
					for (int i = 0; i < jArray_flag.length(); i++) {
						MenuTypes unit = new MenuTypes();
						unit.setCatid(jArray_flag.getJSONObject(i).getString("hid"));
						unit.setCatname(jArray_flag.getJSONObject(i).getString("name"));
						list_hangye.add(unit);
					}

					jArray_type = new JSONArray(jobj_data.getString("type"));
					for (int i = 0; i < jArray_type.length(); i++) {
						MenuTypes unit = new MenuTypes();
						unit.setCatid(jArray_type.getJSONObject(i).getString("tid"));
						unit.setCatname(jArray_type.getJSONObject(i).getString("name"));
						list_type.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getFiltrateTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Both popups are built only on success. Otherwise the type and industry tabs
					// stay unresponsive.
					initHangye();
					initType();
				} else {
					comFunction.toastMsg(message, BusinessActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),BusinessActivity.this);
			}
			// Called on every outcome, so the first page of businesses loads even when the filter
			// lists fail.
			getData();
			super.onPostExecute(result);
		}
	}

	private class GetCityTask extends AsyncTask<Void, Void, Integer> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<>();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The result is only used to build popCity. The Integer return value is not read in
			// onPostExecute.
			String jsonjson = comFunction.getDataFromServer("Public/get_area_menu", paramsList, BusinessActivity.this);
			System.out.println("requery: ==>+city:" + jsonjson);
			if (jsonjson == null)
				return null;
			try {
				jobj = new JSONObject(jsonjson);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson tj = new ToJson();
					if (tj.toCityJson(jobj.getString("data")) == null) {
						return null;
					}
					cityListUtil = tj.toCityJson(jobj.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The area popup is tied to tab 0 and uses half the screen height.
					popCity = new PopForThree(BusinessActivity.this,cityListUtil, listTab.get(0), lin_view_tab,dm.widthPixels, dm.heightPixels / 2);
					popCity.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

						@Override
						public void onItemClick(View view, int position) {
							pageCount = 1;
							// The province chosen in the popup and the clicked row's title go
							// straight into areacity and areaname, so an "all" choice is sent to
							// the server as that text. The tab shows the default label for a
							// nationwide choice, the province when its whole area is chosen, and
							// otherwise the chosen sub-area.
							areacity = popCity.getProvince();
							areaname = popCity.getCurList().get(position).get("title");
							getType = 1;
							if (getResources().getString(R.string.all).equals(areacity)) {
								// 选择到全国
								listTab.get(0).getTextView().setText(getString(R.string.label_tab_area));
							} else if(getResources().getString(R.string.all).equals(areaname)){
								// 选择到地级市
								listTab.get(0).getTextView().setText(areacity);
							}else{
								// 选择到区县
								listTab.get(0).getTextView().setText(areaname);
							}
							
							popCity.showPopupWindow();
							getData();
						}
					});
				} else {
					comFunction.toastMsg(message, BusinessActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),BusinessActivity.this);
			}
		}
	}
}
