/*
 * Lists the user's favorite shops with search, paging and a bulk unfavorite mode. onStart and the
 * search box or icon reset pageCount to 1 and call getData, which starts GetDataTask only when
 * online and idle. Page 1 empties list_data first, and every reply appends its parsed page to
 * list_data, which the adapter then redisplays. Scrolling to the list end calls loadMore for the
 * next page until the server reports no more data. The edit toggle shows a bottom bar whose
 * buttons select all items or send the selected ids to FocusTask, which on success removes them
 * from list_data.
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
import com.telbetro.yinongbao.activity.business.ExhibitionCompanyActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectHospitalAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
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

public class MyCollectBusinessActivity extends Activity implements
		AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView txt_edit;

	//listview列表
	private ListView listView;
	//listview Foot
	private View footView;
	// 页码
	private int pageCount = 1;
	/**
	 * Set false once the server answers with its no-more-data code and back to true on a success,
	 * so scrolling to the end stops asking for pages past the last one.
	 */
	private boolean canload;
	private View progress;
	private TextView tv_load_all;
	// 共享首选项
	private SPreferences sp;

	// 数据获取线程
	private GetDataTask getDataTask;
	// 数据适配器
	private MyCollectHospitalAdapter adapter;
	// 数据源
	private ArrayList<CollectUnit> list_data;
	/*
	 * 屏幕同用一宽度值
	 */
	private DisplayMetrics dm;
	private DialogWait pd;

	/**
	 * True while edit mode is on; in that mode item taps toggle selection instead of opening the
	 * shop.
	 */
	private boolean IS_UPDATE = false;

	private PullToRefreshView pullview;

	private ImageView iv_search;
	private ContainsEmojiEditText edt_search;
	/**
	 * lastVisibility and itemCount are written by onScroll and compared in onScrollStateChanged to
	 * detect that the end of the list is on screen.
	 */
	private int lastVisibility;
	private int itemCount;
	private FocusTask focusTask;

	private LinearLayout rl_bottom;
	private Button btn_all;
	private Button btn_cancel;

	/**
	 * Tracks the select-all button's own toggle; it is reset whenever edit mode ends or a cancel
	 * succeeds.
	 */
	private boolean IS_ALL = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_collect_list);
		sp = new SPreferences(MyCollectBusinessActivity.this);
		pd = new DialogWait(MyCollectBusinessActivity.this);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_data = new ArrayList<CollectUnit>();

		// 初始化标题
		initHeader();
		// 初始化主体布局
		initView();
		//初始化底部布局
		initBottom();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, including on return from a shop page, so the
		// list is reloaded from page 1 every time.
		pageCount = 1;
		getData();
	}

	/**
	 * 初始化标题(TextView)
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		txt_edit = (TextView) findViewById(R.id.txt_edit);

		tv_title.setText(getString(R.string.tv_header_collect_shop));

		rl_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		txt_edit.setText(getString(R.string.edit));
		txt_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Offline, the tap is ignored and edit mode does not change.
				if (!comFunction.isWiFi_3G(MyCollectBusinessActivity.this)) {
					return;
				}

				IS_UPDATE = !IS_UPDATE;

				adapter.setIS_UPDATE(IS_UPDATE);

				if (IS_UPDATE) {
					rl_bottom.setVisibility(View.VISIBLE);
					txt_edit.setText(getString(R.string.cancle));
				} else {
					// Leaving edit mode drops every selection, so the next entry starts with none.
					adapter.clearCheck();
					IS_ALL = false;
					rl_bottom.setVisibility(View.GONE);
					txt_edit.setText(getString(R.string.edit));
				}
			}
		});
	}

	/**
	 * 初始化 listview
	 */
	private void initView() {
		iv_search = (ImageView) findViewById(R.id.iv_icon);
		edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);

		pullview = (PullToRefreshView) findViewById(R.id.pullview);

		listView = (ListView) findViewById(R.id.list_exper);

		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll state 0 is the idle state, and totalItemCount counts the footer too; e.g.
				// with 10 shops plus the footer (11 rows), a first visible item of 7 with 4
				// visible gives 11 and loads the next page.
				if (itemCount == lastVisibility && scrollState == 0) {
					loadMore();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});

		canload = true;
		progress = (View) footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);

		// The footer holds the spinner and the all-loaded text that loadMore and GetDataTask
		// switch on and off.
		listView.addFooterView(footView);

		adapter = new MyCollectHospitalAdapter(MyCollectBusinessActivity.this,
				dm.widthPixels);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(MyCollectBusinessActivity.this);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// A new search starts again from the first page; GetDataTask clears list_data
					// when pageCount is 1 and sends the current text as keyword.
					pageCount = 1;

					getData();
				}
				return false;
			}
		});

		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pageCount = 1;
				getData();
			}
		});
	}
	
	/**
	 * 加载更多
	 */
	private void loadMore() {
		// Both canload and an idle task are required, so one scroll to the end starts at most one
		// page request.
		if (canload && getDataTask == null) {
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			// getData starts no task when offline, so the page bump and spinner are undone; e.g.
			// pageCount 3 goes to 4 and back to 3.
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 初始化底部布局
	 */
	private void initBottom() {
		rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		btn_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				IS_ALL = !IS_ALL;

				if (IS_ALL) {
					adapter.checkAll();
				} else {
					adapter.clearCheck();
				}

			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String ids = "";

				// Each entry of indexList is a list position; its shop id is looked up in
				// list_data and joined with a trailing comma, e.g. selected positions 0 and 2 give
				// "id0,id2,", and focus sends that string with the trailing comma.
				for (int i = 0; i < adapter.indexList.size(); i++) {
					ids += list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId() + ",";
				}

				// With nothing selected, ids stays empty and no request is made.
				if (ids.length() > 0) {
					focus(ids);

					System.out.println("ids: "
							+ ids.substring(0, ids.length() - 1));

				}
			}
		});
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(MyCollectBusinessActivity.this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MyCollectBusinessActivity.this);
			// Offline, the header refresh must still be ended here, since no task will end it.
			pullview.onHeaderRefreshComplete();
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private List<CollectUnit> list_page = new ArrayList<CollectUnit>();

		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only the first page clears the data and shows the wait dialog; later pages rely on
			// the footer spinner that loadMore turns on.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}

			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit(
					"userId",
					sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("keyword", edt_search
					.getText().toString().trim()));
			paramsList
					.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("module",
					"shop"));

			System.out.println(sp.getStringValues("memberId") + " "
					+ pageCount);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String result = null;

			result = comFunction.getDataFromServer(
					"Favorite/get_user_favorite_lists", paramsList,
					MyCollectBusinessActivity.this);
			System.out.println("==>coll+requery: " + result);
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// optJSONArray gives null when data is missing or is not an array; the task
					// then returns with list_page empty.
					jArray_questions = jobj.optJSONArray("data");
					if (jArray_questions == null)
						return null;
					for (int i = 0; i < jArray_questions.length(); i++) {
						CollectUnit question = new CollectUnit();
						JSONObject job = jArray_questions.getJSONObject(i);
						question.setId(job.getString("id"));
						question.setImage(job.getString("logo"));
						question.setTitle(job.getString("title"));
						question.setIntroduce(job
								.getString("introduce"));
						// If parsing fails partway, the items already added here stay in list_page
						// and are still appended in onPostExecute.
						list_page.add(question);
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
			// Appended before the code is checked; list_page is empty unless the reply was a
			// success, so a failure adds nothing.
			list_data.addAll(list_page);
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// clearList then setList hand the whole accumulated list_data to the adapter,
					// not just this page.
					adapter.clearList();
					adapter.setList(list_data);
					// setAdapter runs only on the first load; after that the existing adapter is
					// told to redraw.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction
							.toastMsg(message, MyCollectBusinessActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					// On any other code, or with no reply, the page number is stepped back so the
					// next scroll asks for the same page again.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction
							.toastMsg(message, MyCollectBusinessActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MyCollectBusinessActivity.this);
			}

			// Ends the pull-down indicator whatever the outcome; the dialog is dismissed only if
			// it is showing.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(MyCollectBusinessActivity.this);
	}

	/**
	 * 编辑状态下切换选中，否则查看商家详情
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In edit mode a tap toggles that row's selection in the adapter.
		if (adapter.getIS_UPDATE()) {
			adapter.changeState(position);
		} else {
			// A tap on the footer row gives a position equal to list_data.size(), which get
			// rejects; the empty catch drops such taps.
			try {
				Bundle data = new Bundle();
				data.putString("id", list_data.get(position).getId());
				data.putString("company", list_data.get(position).getTitle());

				new IntentToOther(MyCollectBusinessActivity.this,
						ExhibitionCompanyActivity.class, data);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 下拉刷新
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull while a page is loading is left to that load, which ends the header.
		if (getDataTask != null) {
			return;
		}
		pageCount = 1;
		// 获取数据
		getData();
	}

	/**
	 * 取消收藏
	 */
	private void focus(String values) {
		if (comFunction.isWiFi_3G(MyCollectBusinessActivity.this)) {
			// Only one cancel request runs at a time; a second tap while one is running is
			// ignored.
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute(values);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MyCollectBusinessActivity.this);
		}
	}

	private class FocusTask extends AsyncTask<String, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;

		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit(
					"userId",
					sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit(
					"token",
					sp.getSp().getString("token", "")));
			paramsList.add(new HttpPostUnit("module",
					"shop"));
			paramsList.add(new HttpPostUnit("action",
					"cancel"));
		}

		@Override
		protected Void doInBackground(String... params) {
			String result = null;

			// The joined id string passed to execute is added here, after the fixed parameters
			// from onPreExecute.
			paramsList.add(new HttpPostUnit("Id", params[0]));

			result = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					MyCollectBusinessActivity.this);

			System.out.println("==>+coll+requery: " + result);

			if (result == null) {
				return null;
			}

			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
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

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The selected items are collected first and then removed by object, because
					// removing by position would shift later indexes; e.g. removing position 1
					// first would move old position 3 to 2.
					List<CollectUnit> result1 = new ArrayList<CollectUnit>();

					for (int i = 0; i < adapter.indexList.size(); i++) {
						result1.add(list_data.get(Integer.valueOf(adapter.indexList.get(i))));
					}

					for (CollectUnit list : result1) {
						list_data.remove(list);
					}

					adapter.clearList();
					adapter.setList(list_data);

					// The selection and the select-all flag are reset, but edit mode and the
					// bottom bar stay as they are.
					adapter.indexList.clear();
					IS_ALL = false;

					adapter.notifyDataSetChanged();

					comFunction.toastMsg(message, MyCollectBusinessActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction
							.toastMsg(message, MyCollectBusinessActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MyCollectBusinessActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to Umeng analytics for this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
