/*
 * Shows a paged list of an expert's blog messages from Expert/get_wen_expert_bloglist, for the id
 * passed in the launching intent, and opens the detail screen when a row is tapped. Setup builds
 * the header and list and asks for page 1. Pull-down refresh resets to page 1, and scrolling to
 * the bottom asks for the next page. One GetDataTask at a time, held in getDataTask, fetches a
 * page and parses it into MessageUnit items. Those items are appended to list_blog, which the
 * adapter and the row click handler both read.
 */
package com.telbetro.yinongbao.activity.expert;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.message.ExperMessageAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专家中心 - 更多
 * 
 */
public class ExperListMessageActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener {

	private RelativeLayout rl_back;
	private TextView tv_title;

	private ExperMessageAdapter adapter;
	private List<MessageUnit> list_blog;

	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;// 加载更多
	/**
	 * Set false after a non-success server code, which stops load-more until a later successful
	 * page sets it true.
	 */
	private boolean canload;
	private int lastVisibility, itemCount;// 最后一个可视item,总item个数
	private View progress;// 菊花
	private TextView tv_load_all;

	private DialogWait pd;
	/**
	 * Starts at 1; load-more raises it before requesting and lowers it again if the request cannot
	 * start or fails.
	 */
	private int pageCount = 1;
	private DisplayMetrics dm;
	
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		// initialise
		list_blog = new ArrayList<MessageUnit>();
		pd = new DialogWait(this);
		// 获取屏幕宽高
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		try {
			id=getIntent().getStringExtra("id");
		} catch (Exception e) {}

		initHeader();
		initBodyer();
		getData();
	}

	// 头部
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.label_exper_detail_technology));

		// 返回
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBodyer() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: first visible 0, 4 visible rows and 4 items in total, footer included,
				// means a list that fits on screen already counts as at its end, so any scroll
				// that settles asks for the next page.
				if (itemCount == lastVisibility
						&& scrollState == SCROLL_STATE_IDLE)
					loadMore();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload = true;// 加载更多标记
		progress = footView.findViewById(R.id.progress);// 菊花
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		pullview.setOnHeaderRefreshListener(this);
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		if (canload && getDataTask == null) {
			// The page number advances before the request is started. Until a first page has been
			// shown, load-more asks for page 1 again.
			if (adapter == null) {
				pageCount = 1;
			} else {
				pageCount++;
			}
			progress.setVisibility(View.VISIBLE);
			getData();
			// Offline, getData starts no task, so both the page advance and the footer spinner are
			// undone here.
			if (getDataTask == null) {
				if (pageCount > 1) {
					pageCount--;
				}
				progress.setVisibility(View.GONE);
			}
		}
	}

	private GetDataTask getDataTask;

	private void getData() {
		if (comFunction.isWiFi_3G(ExperListMessageActivity.this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link),
					ExperListMessageActivity.this);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		/**
		 * message stays null unless the reply was parsed far enough to read it, and onPostExecute
		 * uses that to tell a network failure from a server answer.
		 */
		private String code, message = null;
		private JSONObject jobj;
		private JSONArray jArray_exper_blog;
		/**
		 * Created new for each task, so one page's items never mix with an earlier request's.
		 */
		private List<MessageUnit> list_new = new ArrayList<MessageUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A first page clears the shown list at once and blocks with the wait dialog; later
			// pages only show the footer spinner.
			if (pageCount == 1) {
				list_blog.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
		}

		@SuppressWarnings("static-access")
		@Override
		protected Integer doInBackground(Void... arg0) {
			String requery = comFunction.getDataFromServer(
					"Expert/get_wen_expert_bloglist", paramsList,
					ExperListMessageActivity.this);
			System.out.println("==>+EM+requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The data field holds a JSON array, and each element's message and pic keys
					// fill the description and thumb.
					jArray_exper_blog = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray_exper_blog.length(); i++) {
						// If an element lacks a key, the exception ends the loop but keeps the
						// items already added. Because code and message are already set, that
						// partial page is still appended as a success.
						MessageUnit unit = new MessageUnit();
						unit.setId(jArray_exper_blog.getJSONObject(i)
								.getString("id"));
						unit.setTitle(jArray_exper_blog.getJSONObject(i)
								.getString("title"));
						unit.setAddtime(jArray_exper_blog.getJSONObject(i)
								.getString("addtime"));
						unit.setDescription(jArray_exper_blog.getJSONObject(i)
								.getString("message"));
						unit.setThumb(jArray_exper_blog.getJSONObject(i)
								.getString("pic"));
						unit.setModule(jArray_exper_blog.getJSONObject(i)
								.getString("module"));
						list_new.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always null; the outcome is carried in code, message and list_new.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			progress.setVisibility(View.GONE);// 隐藏加载菊花
			if (message != null) {
				// A non-success code is taken as the end of the list: load-more is disabled, the
				// footer shows the all-loaded text and the server's message is toasted.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					list_blog.addAll(list_new);
					initData();// 更新UI
					canload = true;
					tv_load_all.setVisibility(View.GONE);
				} else {
					canload = false;// 到底了，无法加载更多
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message,
							ExperListMessageActivity.this);
				}
			} else {
				// Undo the page advance so the next load-more asks for the same page; a failed
				// page 4 leaves pageCount at 3.
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ExperListMessageActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// The pull-down header is ended after every request, whichever path started it.
			pullview.onHeaderRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 更新UI
	 */
	private void initData() {
		// Page 1 builds a new adapter over list_blog and the screen width; later pages only notify
		// it that items were appended.
		if (pageCount == 1) {
			adapter = new ExperMessageAdapter(ExperListMessageActivity.this,
					list_blog, dm.widthPixels);
			// The tap position indexes list_blog directly. A tap on the footer row lies past the
			// end of the list, the exception is swallowed and nothing opens.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("id", list_blog.get(arg2).getId());
						bundle.putString("module", list_blog.get(arg2).getModule());
						new IntentToOther(ExperListMessageActivity.this, MessageDetailActivity.class,
								bundle);
					} catch (Exception e) {}
				}
			});
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pending request finishes the header itself when it returns.
		if (getDataTask != null) {
			return;
		}
		// Offline, getData only ends the header and shows the network toast.
		pageCount = 1;
		getData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session calls, which must stay paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
