/*
 * Shows a paged list of the user's saved entries, fetched from "Favorite/get_user_favorite_lists"
 * with the search box text as keyword, and lets checked entries be removed through
 * "Favorite/user_opr_favorite". Pull-to-refresh, the search action and a return to the screen
 * reload from page 1. Scrolling to the end fetches the next page and appends it to list_data. In
 * edit mode, row taps toggle checks that the adapter records as positions in indexList, and those
 * positions index list_data both when building the removal request and when dropping rows after it
 * succeeds. A null getDataTask or focusTask means that no request of that kind is running, and
 * each task clears its field when it finishes.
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
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectHospitalAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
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
 * Item clicks and header pulls are delivered to this activity itself through the two listener
 * interfaces.
 */
public class MyCollectHospitalActivity extends Activity implements
		AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView txt_edit;
	private ImageView iv_search;
	private PullToRefreshView pullview;
	private ListView listView;
	private View progress;
	private TextView tv_load_all;
	private LinearLayout rl_bottom;
	private Button btn_all;
	private Button btn_cancel;
	private MyCollectHospitalAdapter adapter;
	private ArrayList<CollectUnit> list_data;
	private ContainsEmojiEditText edt_search;
	private GetDataTask getDataTask;
	private FocusTask focusTask;
	private View footView;
	private SPreferences sp;
	private DisplayMetrics dm;
	private DialogWait pd;
	/**
	 * Page number sent with each list request. Resetting it to 1 also makes the next request clear
	 * list_data first, so the results replace the list rather than extend it.
	 */
	private int pageCount = 1;
	/**
	 * Set to false once the server answers SERVICE_NULL, which stops loadMore until a successful
	 * response sets it back to true.
	 */
	private boolean canload;
	private boolean IS_UPDATE = false;
	/**
	 * Select-all toggle. It is reset whenever checks are cleared so that the next press selects
	 * everything again.
	 */
	private boolean IS_ALL = false;
	/**
	 * Updated by onScroll. The two values are equal when the last row is on screen, and because
	 * the footer counts in totalItemCount, that row is the footer: with 20 rows plus the footer,
	 * first 15 and 6 visible gives 21 == 21.
	 */
	private int itemCount, lastVisibility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_collect_list);
		sp = new SPreferences(this);
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		// Must be filled before initView, which passes the screen width to the adapter.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_data = new ArrayList<CollectUnit>();

		initHeader();
		initView();
		initBottom();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so the list reloads after returning from a
		// detail screen, starting again from the first page. A load still running is left to finish.
		if (getDataTask == null) {
			pageCount = 1;
			getData();
		}
	}

	/**
	 * 标题
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		txt_edit = (TextView) findViewById(R.id.txt_edit);
		tv_title.setText(getString(R.string.tv_header_collect_hosi));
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
				// Edit mode can only be toggled while a network is available. Leaving it clears
				// every check and IS_ALL, so a later select-all starts from nothing checked.
				if (comFunction.isWiFi_3G(MyCollectHospitalActivity.this)) {
					IS_UPDATE = !IS_UPDATE;
					adapter.setIS_UPDATE(IS_UPDATE);
					if (IS_UPDATE) {
						rl_bottom.setVisibility(View.VISIBLE);
						txt_edit.setText(getString(R.string.cancle));
					} else {
						adapter.clearCheck();
						IS_ALL = false;
						rl_bottom.setVisibility(View.GONE);
						txt_edit.setText(getString(R.string.edit));
					}
				}
			}
		});
	}

	/**
	 * 列表
	 */
	private void initView() {
		iv_search = (ImageView) findViewById(R.id.iv_icon);
		edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only when scrolling has stopped with the footer visible, not on
				// every scroll frame.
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
		// The footer is attached before any adapter is set; the adapter is only set when the first
		// response arrives.
		listView.addFooterView(footView);
		adapter = new MyCollectHospitalAdapter(this, dm.widthPixels);

		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning false leaves the editor's default handling of the action in
						// place.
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

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// The page is advanced before the request starts. If the request fails, onPostExecute
		// moves it back.
		if (canload && getDataTask == null && comFunction.isWiFi_3G(this)) {
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
		}
	}

	/**
	 * 全选、取消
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
				} else {
					adapter.clearCheck();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a comma-joined id list from the checked positions and sends it with its
				// trailing comma. For example, checked rows with ids 5 and 9 give "5,9,". The
				// substring only trims the printed copy.
				String ids = "";
				for (int i = 0; i < adapter.indexList.size(); i++) {
					ids = ids + list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId()
							+ ",";

				}
				// With nothing checked the string stays empty and no request is made.
				if (ids.length() > 0) {
					focus(ids);
					System.out.println("ids: "
							+ ids.substring(0, ids.length() - 1));
				}
			}
		});
	}

	/**
	 * 得到数据
	 */
	private void getData() {
		// A call made while a load is already running is dropped. Without a network the refresh
		// header is closed here, because no task will close it.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Used when the server reports SERVICE_OUT: the stored user is cleared and the login check
	 * takes over.
	 */
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	/**
	 * onPreExecute reads pageCount and the keyword on the UI thread. doInBackground parses one
	 * page into pageItems, and onPostExecute merges it into list_data. A non-null message means a
	 * parsed response arrived; null means the request or the parse failed.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private List<HttpPostUnit> paramsList;
		private List<CollectUnit> pageItems = new ArrayList<CollectUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a first-page load empties list_data and sets up the wait dialog type. The
			// dialog is shown for every load.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("keyword", edt_search
					.getText().toString().trim()));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("module", "mpublic"));
			System.out.println(sp.getStringValues("memberId")
					+ " "
					+ pageCount);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String json_data = comFunction.getDataFromServer(
					"Favorite/get_user_favorite_lists", paramsList,
					MyCollectHospitalActivity.this);
			System.out.println("==>coll+requery: " + json_data);
			// A null response leaves message null, which onPostExecute treats as a network
			// failure.
			if (json_data == null) {
				return null;
			}
			try {
				jobj = new JSONObject(json_data);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Rows are parsed only for the success code. message is set before the loop, so if
				// a row fails to parse, the rows read before it stay in pageItems and are still
				// appended.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_questions = jobj.optJSONArray("data");
					if (jArray_questions == null) {
						return null;
					}
					ToJson toTypeJson = new ToJson();
					for (int i = 0; i < jArray_questions.length(); i++) {
						CollectUnit unit = new CollectUnit();
						JSONObject obj = jArray_questions.getJSONObject(i);
						unit.setId(obj.getString("mid"));
						unit.setImage(obj.getString("logo"));
						unit.setTitle(obj.getString("title"));
						unit.setIntroduce(obj.getString("introduce"));
						unit.setHospitalTypes(toTypeJson.toHospitalTypeJson(obj.getString("mptype")));
						pageItems.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that loads started from the callbacks below are not refused.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The page is appended and the adapter is handed the whole list again. The
					// adapter is attached to the ListView on the first result only; after that it
					// is just notified.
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
					comFunction.toastMsg(message, MyCollectHospitalActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, MyCollectHospitalActivity.this);
				}
			} else {
				// Rolls back the page advanced by loadMore so the next scroll asks for the same
				// page again. For example, a failed page 3 returns pageCount to 2, and the next
				// loadMore requests 3.
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(
						getString(R.string.toast_net_link), MyCollectHospitalActivity.this);
			}
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 取消收藏
	 */
	private void focus(String mp_id) {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute(mp_id);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 取消收藏
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private String code;
		private JSONObject jobj;
		private String message = null;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getSp()
					.getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getSp()
					.getString("token", "")));
			paramsList.add(new HttpPostUnit("module", "mpublic"));
			paramsList.add(new HttpPostUnit("action", "cancel"));
		}

		@Override
		protected Void doInBackground(String... params) {
			paramsList.add(new HttpPostUnit("Id", params[0]));
			String json_data = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					MyCollectHospitalActivity.this);
			System.out.println("==>+coll+requery: " + json_data);
			if (json_data == null) {
				return null;
			}
			try {
				jobj = new JSONObject(json_data);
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
					// Checked rows are collected as objects before any are removed, because
					// removing by position one at a time would shift later positions. With
					// [a,b,c,d] and rows 1 and 3 checked, removing index 1 first would leave index
					// 3 past the end.
					List<CollectUnit> listtemp = new ArrayList<CollectUnit>();
					for (int i = 0; i < adapter.indexList.size(); i++) {
						listtemp.add(list_data.get(Integer.valueOf(adapter.indexList.get(i))));
					}
					for (CollectUnit tt : listtemp) {
						list_data.remove(tt);
					}
					adapter.clearList();
					adapter.setList(list_data);
					// The stored positions no longer match the shortened list, so they are
					// cleared. Edit mode itself stays on.
					adapter.indexList.clear();
					IS_ALL = false;
					adapter.notifyDataSetChanged();
					comFunction.toastMsg(message, MyCollectHospitalActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, MyCollectHospitalActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link), MyCollectHospitalActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the footer gives a position one past list_data. Its lookup throws and is caught,
		// so nothing opens.
		if (adapter.getIS_UPDATE()) {
			adapter.changeState(position);
		} else {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("mid", list_data.get(position).getId());
				bundle.putString("name", list_data.get(position)
						.getTitle());
				new IntentToOther(MyCollectHospitalActivity.this,
						HospitalDetailActivity.class, bundle);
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

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the analytics agent, which it needs to time
		// each visit.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
