/*
 * Shows the user's favorited crop types as a paged, searchable list and lets the user select
 * entries and remove them from favorites. GetDataTask posts the keyword and pageCount to the
 * favorites list endpoint and appends each returned page to list_data, which the adapter displays.
 * A page-1 load clears the list first, and scrolling to the footer requests the next page. The
 * edit toggle puts the adapter into a checkbox mode where tapping rows marks positions in
 * adapter.indexList. FocusTask sends the ids at those positions to the cancel endpoint and then
 * drops the same rows from list_data. Each task field stays non-null while its request runs, so a
 * second request of the same kind cannot start.
 */
package com.telbetro.yinongbao.activity.collect;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeTypeActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectCropAdapter;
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

/**
 * Acts as its own item-click and pull-to-refresh listener, so row taps and header pulls are both
 * handled by methods of this class.
 */
public class MyCollectCropActivity extends Activity implements
		OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title, txt_edit;

	private DialogWait pd;
	private GetDataTask getDataTask;
	/**
	 * One-based page number sent with the next list request; it is raised before a next-page
	 * request and lowered again when that page fails.
	 */
	private int pageCount = 1;

	private ImageView iv_search;
	private ContainsEmojiEditText edt_search;
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView, progress;
	private TextView tv_load_all;
	/**
	 * Goes false once the server reports no more data, which stops loadMore until a later
	 * successful load sets it true again.
	 */
	private boolean canload;
	/**
	 * Set by the scroll listener: the index just past the last visible row, and the total row
	 * count including the footer.
	 */
	private int lastVisibility, itemCount;

	private SPreferences sp;
	private MyCollectCropAdapter adapter;
	private ArrayList<CollectUnit> list_data;
	private DisplayMetrics dm;

	private LinearLayout rl_bottom, rl_bottom_context;
	private Button btn_all, btn_cancel, btn_add;

	/** 删除用 */
	private FocusTask focusTask;
	/**
	 * True while the list is in edit (multi-select) mode; the edit button copies it into the
	 * adapter.
	 */
	private boolean IS_UPDATE = false;
	/**
	 * Whether the select-all button last checked every row; it is reset after a delete and when
	 * edit mode ends.
	 */
	private boolean IS_ALL = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_collect_list);
		sp = new SPreferences(this);
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		// The screen width is passed to the adapter in initView, so the metrics must be read
		// before initView runs.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_data = new ArrayList<CollectUnit>();
		initHeader();
		initView();
		initBottom();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible again, for example after adding favorites
		// elsewhere, so the list restarts from page 1.
		pageCount = 1;
		getData();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		txt_edit = (TextView) findViewById(R.id.txt_edit);
		tv_title.setText(getString(R.string.tv_header_collect_crop));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		txt_edit.setText(getString(R.string.edit));
		txt_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Edit mode cannot be toggled offline; the flag is flipped only after this check
				// passes.
				if (!comFunction.isWiFi_3G(MyCollectCropActivity.this))
					return;
				IS_UPDATE = !IS_UPDATE;
				adapter.setIS_UPDATE(IS_UPDATE);
				if (IS_UPDATE) {
					rl_bottom_context.setVisibility(View.VISIBLE);
					btn_add.setVisibility(View.GONE);
					txt_edit.setText(getString(R.string.cancle));
				} else {
					// Leaving edit mode unchecks every row and resets IS_ALL, so the next
					// select-all press checks rows instead of clearing them.
					adapter.clearCheck();
					IS_ALL = false;
					rl_bottom_context.setVisibility(View.GONE);
					btn_add.setVisibility(View.VISIBLE);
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
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Both values come from onScroll and are equal when the last row, the footer, is
				// on screen. Example: first 5, visible 6, total 11 gives 11 == 11, so stopping
				// there loads the next page.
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
		listView.addFooterView(footView);
		adapter = new MyCollectCropAdapter(MyCollectCropActivity.this,
				dm.widthPixels);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageCount = 1;
					getData();
				}
				return false;
			}
		});
		iv_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageCount = 1;
				getData();
			}
		});
	}

	private void loadMore() {
		if (canload && getDataTask == null) {
			// The page is raised before getData so onPreExecute sends the new number. When
			// offline, getData leaves getDataTask null, and the increment and spinner are undone
			// below.
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	private void initBottom() {
		rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
		btn_add = (Button) findViewById(R.id.btn_add);
		rl_bottom_context = (LinearLayout) findViewById(R.id.rl_bottom_context);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		rl_bottom_context.setVisibility(View.GONE);
		rl_bottom.setVisibility(View.VISIBLE);
		btn_add.setVisibility(View.VISIBLE);

		btn_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press alternates between checking every row and clearing all checks.
				IS_ALL = !IS_ALL;
				if (IS_ALL) {
					adapter.checkAll();
				} else {
					adapter.clearCheck();
				}
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Joins the ids of the checked rows, putting a comma after each one. For example,
				// positions 0 and 2 holding ids 7 and 9 give "7,9,". focus receives the string as
				// built; only the log line trims the final comma.
				String ids = "";
				for (int i = 0; i < adapter.indexList.size(); i++) {
					ids += list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId()
							+ ",";
				}
				// An empty string means no row is checked, so no request is sent.
				if (ids.length() > 0) {
					focus(ids);
					System.out.println("ids: " + ids.substring(0, ids.length()-1));
				}
			}
		});
		btn_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new IntentToOther(MyCollectCropActivity.this,
						FocuseCropsActivity.class, null);
			}
		});
	}

	private void getData() {
		// A list load starts only when none is running. Offline, it shows a toast and closes the
		// refresh header itself, because no task will run to close it.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MyCollectCropActivity.this);
			pullview.onHeaderRefreshComplete();
		}
	}

	/**
	 * 退出登录
	 */
	private void outLogin() {
		// Stored user data is cleared before LoginCheck handles the logged-out state.
		sp.clearUser();
		LoginCheck.outLogin(MyCollectCropActivity.this);
	}

	/**
	 * Loads one page of favorites. Its three steps share these fields, and onPostExecute uses
	 * message to tell a parsed reply from a missing one.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private List<CollectUnit> list_page = new ArrayList<CollectUnit>();
		private String message = null, code;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A page-1 load replaces the list, so earlier rows are cleared and the wait dialog is
			// shown; later pages are appended with only the footer spinner.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("keyword", edt_search.getText()
					.toString().trim()));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			// The same module value is sent by FocusTask when cancelling, so both requests address
			// the same kind of favorite.
			paramsList.add(new HttpPostUnit("module", "type"));
			System.out.println(sp.getStringValues("memberId") + " "
					+ pageCount);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String result = comFunction.getDataFromServer(
					"Favorite/get_user_favorite_lists", paramsList,
					MyCollectCropActivity.this);
			System.out.println("==>coll+requery: " + result);
			// A null reply leaves message null, which onPostExecute reports as a network failure.
			if (result == null)
				return null;
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Rows are built only for the success code; any other code leaves list_page empty,
				// so nothing is appended.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_questions = jobj.optJSONArray("data");
					// A success reply without a data array also produces an empty page.
					if (jArray_questions == null)
						return null;
					for (int i = 0; i < jArray_questions.length(); i++) {
						CollectUnit unit = new CollectUnit();
						JSONObject jobj = jArray_questions.getJSONObject(i);
						unit.setId(jobj.getString("id"));
						unit.setImage(jobj.getString("thumb"));
						unit.setTitle(jobj.getString("title"));
						list_page.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that loadMore, refresh and search can start the next request.
			getDataTask = null;
			list_data.addAll(list_page);
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					// Page 1 sets the adapter again, which also returns the list to the top; later
					// pages only notify the adapter, so the scroll position is kept.
					if (listView.getAdapter() == null || pageCount == 1) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					if (listView.getAdapter() == null || pageCount == 1) {
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, MyCollectCropActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					// A failed later page rolls pageCount back, so the next scroll to the end asks
					// for the same page again.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, MyCollectCropActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MyCollectCropActivity.this);
			}
			// The header and the wait dialog are closed on every outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In edit mode a tap only toggles that row's checked state.
		if (adapter.getIS_UPDATE()) {
			adapter.changeState(position);
		} else {
			// Opens the type's knowledge list with its id and name. The footer has no list_data
			// entry, so a tap on it throws, and that exception is swallowed here.
			try {
				Bundle bnd = new Bundle();
				bnd.putString("typeId", list_data.get(position).getId());
				bnd.putString("typeName", list_data.get(position).getTitle());
				new IntentToOther(MyCollectCropActivity.this,
						KnowledgeTypeActivity.class, bnd);

			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull while a page is loading is left to that load, which ends the header.
		if (getDataTask != null) {
			return;
		}
		// A completed pull always reloads from page 1, replacing the current rows.
		pageCount = 1;
		getData();
	}

	private void focus(String ids) {
		if (comFunction.isWiFi_3G(this)) {
			// A second delete is ignored while one is still in flight.
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute(ids);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MyCollectCropActivity.this);
		}
	}

	/**
	 * Sends the cancel action for the comma-joined ids and, on success, removes the same rows
	 * locally without reloading the list.
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private JSONObject jobj;
		private String message = null, code;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString(
					"memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getSp().getString(
					"token", "")));
			paramsList.add(new HttpPostUnit("module", "type"));
			paramsList.add(new HttpPostUnit("action", "cancel"));
		}

		@Override
		protected Void doInBackground(String... params) {
			// The ids arrive as the execute argument, so they are added here rather than in
			// onPreExecute.
			paramsList.add(new HttpPostUnit("Id", params[0]));
			String result = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					MyCollectCropActivity.this);
			System.out.println("==>+coll+requery: " + result);
			if (result == null)
				return null;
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
					List<CollectUnit> list_temp = new ArrayList<CollectUnit>();
					// Rows are collected before any removal because removing by index would shift
					// later positions. With indices 0 and 2, removing row 0 first would move the
					// old row 2 to index 1.
					for (int i = 0; i < adapter.indexList.size(); i++) {
						list_temp.add(list_data.get(Integer.valueOf(adapter.indexList.get(i))));
					}

					for (CollectUnit unit : list_temp) {
						list_data.remove(unit);
					}
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					// The checked indices refer to the old positions, so they are cleared once
					// those rows are gone; edit mode itself stays on.
					adapter.indexList.clear();
					IS_ALL = false;
					comFunction.toastMsg(message, MyCollectCropActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, MyCollectCropActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MyCollectCropActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the call in onResume, so the analytics page session ends when the screen
		// leaves the foreground.
		MobclickAgent.onPause(this);
	}
}
