/*
 * Shows the signed-in user's saved items for one module at a time, chosen by three tabs, and lets
 * the user remove them in bulk. Tab changes, searches and pull-to-refresh reset pageCount to 1 and
 * call getData, which runs GetDataTask. When that task finishes, it appends the page's rows to
 * list_data, the list the adapter shows, or it rolls the page back. Scrolling to the end loads the
 * next page through loadMore. In edit mode, the adapter's indexList holds checked row positions.
 * The remove button turns them into a comma-joined id string for FocusTask, which drops those rows
 * once the server confirms. getDataTask and focusTask are non-null only while a request is
 * running, and each onPostExecute sets its own back to null.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectKnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.collect.CollectUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.telbetro.yinongbao.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectMessageActivity extends Activity implements
		OnItemClickListener, OnHeaderRefreshListener, OnClickListener {
	/**
	 * Holds all rows of every page loaded so far for the current tab and keyword. Positions in
	 * adapter.indexList index into this list, so those positions stop being valid whenever it is
	 * cleared or shrunk.
	 */
	private ArrayList<CollectUnit> list_data;
	private ListView listView;
	private RelativeLayout rl_back;
	private TextView tv_title, txt_edit;
	private PullToRefreshView pullview;
	private DialogWait pd;
	private DisplayMetrics dm;
	private MyCollectKnowledgeAdapter adapter;

	private SPreferences sp;

	/**
	 * lastVisibility and itemCount are written by onScroll and read when scrolling stops.
	 * pageCount is the 1-based page sent as "page"; a later page that fails is rolled back so the
	 * same page is asked for again.
	 */
	private int lastVisibility, itemCount, pageCount = 1;
	private GetDataTask getDataTask;
	private FocusTask focusTask;

	private View footView, progress;
	private TextView tv_load_all;

	private LinearLayout rl_bottom;
	private Button btn_all, btn_cancel;

	/**
	 * canload becomes false when the server answers SERVICE_NULL, which stops loadMore until a
	 * later success sets it true again. IS_ALL tracks the select-all toggle used in edit mode.
	 */
	private boolean IS_UPDATE = false, IS_ALL = false, canload;

	private ContainsEmojiEditText edt_search;
	private ImageView iv_search;
	private Button btn_ex_detail_tab_01, btn_ex_detail_tab_02,
			btn_ex_detail_tab_03;
	private View view_ex_line_01, view_ex_line_02, view_ex_line_03;
	private int color_white, color_blue, color_gray;
	/**
	 * Sent with both the list request and the removal request; selected() sets it from the tapped
	 * tab.
	 */
	private String module = "news";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_collect_message);
		sp = new SPreferences(this);
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_data = new ArrayList<CollectUnit>();
		color_white = getResources().getColor(R.color.no_color);
		color_blue = getResources().getColor(R.color.main_blue);
		color_gray = ColorHelper.getGrayTitle(this);
		initHeader();
		initView();
		initBottom();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads from page 1 on return from the detail screen; a load still running is left to
		// finish.
		if (getDataTask == null) {
			pageCount = 1;
			getData();
		}
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		txt_edit = (TextView) findViewById(R.id.txt_edit);
		tv_title.setText(getString(R.string.tv_header_collect_mes));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyCollectMessageActivity.this.finish();
			}
		});
		txt_edit.setText(getString(R.string.edit));
		txt_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Edit mode toggles only while a network is available. Leaving it clears the
				// checks and resets IS_ALL, so the next edit session starts with nothing selected.
				if (!comFunction.isWiFi_3G(MyCollectMessageActivity.this))
					return;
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
		});
	}

	private void initView() {
		iv_search = (ImageView) findViewById(R.id.iv_icon);
		edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.list_exper);
		// The footer holds the paging spinner and the "all loaded" text. It is added before the
		// adapter is first set, which only happens later in onPostExecute.
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		// loads the next page once the list has been scrolled to its end
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer counts in totalItemCount, so the list is at its end when the last
				// visible index reaches it. For example, firstVisibleItem 5 plus visibleItemCount
				// 6 equals 11, which is 10 rows plus the footer. The next page loads only once
				// scrolling comes to rest there.
				if (itemCount == lastVisibility) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						loadMore();
					}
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
		adapter = new MyCollectKnowledgeAdapter(this);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);

		btn_ex_detail_tab_01 = (Button) findViewById(R.id.btn_ex_detail_tab_01);
		btn_ex_detail_tab_02 = (Button) findViewById(R.id.btn_ex_detail_tab_02);
		btn_ex_detail_tab_03 = (Button) findViewById(R.id.btn_ex_detail_tab_03);
		view_ex_line_01 = (View) findViewById(R.id.view_ex_line_01);
		view_ex_line_02 = (View) findViewById(R.id.view_ex_line_02);
		view_ex_line_03 = (View) findViewById(R.id.view_ex_line_03);

		btn_ex_detail_tab_01.setOnClickListener(this);
		btn_ex_detail_tab_02.setOnClickListener(this);
		btn_ex_detail_tab_03.setOnClickListener(this);

		edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageCount = 1;
				getData();
			}
		});
		// Selects the first tab. Through selected(1) this sets module to "news" and starts the
		// first load, so onStart finds a task already running and does not start a second one.
		btn_ex_detail_tab_01.performClick();
	}

	private void loadMore() {
		// pageCount is raised before getData because execute() runs onPreExecute at once, and
		// onPreExecute reads the page number then. If no task started, for example with no
		// network, the increment and the spinner are undone.
		if (canload && getDataTask == null) {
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
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		btn_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips between checking every row and clearing all checks.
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
				// Builds ids from the checked positions, each followed by a comma. For example,
				// ids 7 and 9 give "7,9,". The trailing comma stays in the value sent; only the
				// printed copy has it cut off.
				String ids = "";
				for (int i = 0; i < adapter.indexList.size(); i++) {
					ids = ids + list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId()
							+ ",";
				}
				// With no row checked, nothing is sent.
				if (ids.length() > 0) {
					focus(ids);
					System.out.println("ids: " + ids.substring(0, ids.length() - 1));
				}
			}

		});

	}

	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// Only one list request runs at a time. A page-1 call (tab, search or refresh) replaces
			// a pending request; any other call made while one is pending is dropped.
			if (pageCount == 1 && getDataTask != null) {
				getDataTask.cancel(true);
				getDataTask = null;
			}
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In edit mode a tap toggles that row's check instead of opening it.
		if (adapter.getIS_UPDATE()) {
			adapter.changeState(position);
			return;
		}
		// Tapping the footer gives a position equal to list_data.size(). The resulting
		// IndexOutOfBoundsException is swallowed here, so nothing opens.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("id", list_data.get(position).getId());
			bundle.putString("module", list_data.get(position).getModule());
			new IntentToOther(this, MessageDetailActivity.class, bundle);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads one page of saved items for the current module, keyword and page. It reports the
	 * outcome to the UI through message and code: a null message means no usable reply.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String code;
		private List<CollectUnit> pageItems = new ArrayList<CollectUnit>();

		protected void onPreExecute() {
			super.onPreExecute();
			// A first page replaces the rows and shows the wait dialog. Later pages keep the rows
			// and rely on the footer spinner instead.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			// The parameters are read here, on the UI thread, from the search box and the current
			// page before the request runs.
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("keyword", edt_search.getText()
					.toString().trim()));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("module", module));
			System.out.println(sp.getStringValues("memberId") + " " + pageCount);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String str = comFunction.getDataFromServer(
					"Favorite/get_user_favorite_lists", paramsList,
					MyCollectMessageActivity.this);
			System.out.println("==>coll+requery: " + str);
			// A null reply leaves message null, which onPostExecute treats as a network failure.
			if (str == null)
				return null;

			try {
				jobj = new JSONObject(str);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_questions = jobj.optJSONArray("data");
					// A success reply with no "data" array is handled like a failed request.
					if (jArray_questions == null) {
						message = null;
						return null;
					}
					for (int i = 0; i < jArray_questions.length(); i++) {
						CollectUnit unit = new CollectUnit();
						JSONObject jo = jArray_questions.getJSONObject(i);
						unit.setId(jo.getString("id"));
						unit.setTitle(jo.getString("title"));
						unit.setModule(jo.getString("module"));
						pageItems.add(unit);
					}
				}
			} catch (Exception e) {
				// Any parse error, such as a missing field, nulls message. Items parsed before the
				// error sit in pageItems but are never merged, because only a non-null message
				// leads to merging.
				e.printStackTrace();
				message = null;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// Cleared first, so the next getData or loadMore can start a new task.
			getDataTask = null;
			progress.setVisibility(View.GONE);

			// Four outcomes follow. Success appends the page and re-enables paging. SERVICE_NULL
			// means no more rows: it keeps the current list, stops paging and shows the "all
			// loaded" text. Any other code only shows the server message. A null message shows the
			// network toast.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					list_data.addAll(pageItems);
					adapter.clearList();
					adapter.setList(list_data);
					// Page 1, or the first load, sets the adapter again, which puts the list back
					// at the top. Later pages only notify, so the scroll position is kept.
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
					comFunction.toastMsg(message,
							MyCollectMessageActivity.this);
				} else {
					// Rolling back lets the next scroll retry the same page. For example, if page
					// 3 fails, pageCount goes back to 2, and the next loadMore asks for page 3
					// again.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message,
							MyCollectMessageActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						MyCollectMessageActivity.this);
			}
			// The refresh header and the wait dialog are closed on every outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pull-to-refresh restarts from page 1 and clears the current rows. Without a network no
		// request starts, so the header is closed here and the page is kept.
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
			pullview.onHeaderRefreshComplete();
			return;
		}
		pageCount = 1;
		getData();
	}

	private void focus(String ids) {
		if (comFunction.isWiFi_3G(this)) {
			// Only one removal request runs at a time; taps made while one is pending are ignored.
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute(ids);
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class FocusTask extends AsyncTask<String, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String message = null, code;
		private JSONObject jobj;

		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// memberId is read straight from the preferences here, with "" when it is absent.
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString(
					"memberId", "")));
			paramsList.add(new HttpPostUnit("module", module));
			paramsList.add(new HttpPostUnit("action", "cancel"));
		}

		protected Void doInBackground(String... params) {
			// params[0] is the comma-joined id string built by the remove button.
			paramsList.add(new HttpPostUnit("Id", params[0]));
			String str = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					MyCollectMessageActivity.this);
			System.out.println("==>+coll+requery: " + str);
			if (str == null)
				return null;
			try {
				jobj = new JSONObject(str);
				message = jobj.getString("message");
				code = jobj.optString("code");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Rows are removed only when the reply has a message and its code is SERVICE_SUCCESS.
			// Any other reply leaves the list and the checks as they are.
			if (message != null && HttpCode.SERVICE_SUCCESS.equals(code)) {
				// The checked units are gathered before any removal, because removing by index
				// would shift the later positions. For example, with rows 1 and 3 checked,
				// removing row 1 first would move the old row 3 to index 2.
				List<CollectUnit> list = new ArrayList<CollectUnit>();
				for (int i = 0; i < adapter.indexList.size(); i++) {
					list.add(list_data.get(Integer.valueOf(adapter.indexList.get(i))));
				}
				for (CollectUnit unit : list) {
					list_data.remove(unit);
				}
				adapter.clearList();
				adapter.setList(list_data);
				// The checks are cleared because the old positions no longer match list_data after
				// the removal.
				adapter.indexList.clear();
				IS_ALL = false;
				adapter.notifyDataSetChanged();
				comFunction.toastMsg(message, MyCollectMessageActivity.this);
			} else if (message != null) {
				comFunction.toastMsg(message, MyCollectMessageActivity.this);
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						MyCollectMessageActivity.this);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ex_detail_tab_01:
			selected(1);
			break;
		case R.id.btn_ex_detail_tab_02:
			selected(2);
			break;
		case R.id.btn_ex_detail_tab_03:
			selected(3);
			break;

		default:
			break;
		}
	}

	/**
	 * For each tab, a match highlights and disables it, and any other type resets it to gray. A
	 * value of 1 to 3 therefore leaves exactly one tab highlighted, and tapping that tab again
	 * does nothing. Switching tabs then reloads page 1 for the new module.
	 */
	private void selected(int type) {

		if (type == 1) {
			btn_ex_detail_tab_01.setEnabled(false);
			btn_ex_detail_tab_01.setTextColor(color_blue);
			view_ex_line_01.setBackgroundColor(color_blue);
			module = "news";

		} else {
			btn_ex_detail_tab_01.setEnabled(true);
			view_ex_line_01.setBackgroundColor(color_white);
			btn_ex_detail_tab_01.setTextColor(color_gray);

		}

		if (type == 2) {
			btn_ex_detail_tab_02.setEnabled(false);
			btn_ex_detail_tab_02.setTextColor(color_blue);
			view_ex_line_02.setBackgroundColor(color_blue);
			module = "tech";
		} else {
			btn_ex_detail_tab_02.setEnabled(true);
			view_ex_line_02.setBackgroundColor(color_white);
			btn_ex_detail_tab_02.setTextColor(color_gray);


		}

		if (type == 3) {
			btn_ex_detail_tab_03.setEnabled(false);
			btn_ex_detail_tab_03.setTextColor(color_blue);
			view_ex_line_03.setBackgroundColor(color_blue);
			module = "blog";
		} else {
			btn_ex_detail_tab_03.setEnabled(true);
			view_ex_line_03.setBackgroundColor(color_white);
			btn_ex_detail_tab_03.setTextColor(color_gray);


		}
		// Because pageCount is 1, getData cancels any pending load for the previous tab before
		// starting the new one.
		pageCount = 1;
		getData();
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

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so a pending load does not update views after
		// the screen is destroyed.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
}
