/*
 * Shows a paged list fetched from the server's Mpublic/mpublic_module_list endpoint, filtered by
 * one of three tabs. onCreate reads the Intent extras, builds the views, then calls getData, which
 * starts a GetDataTask; the task posts page, catId, mId, module and tId, parses the reply into
 * list_data and hands the whole list to the adapter. Pull-to-refresh and tab clicks reset
 * pageCount to 1, while scrolling to the bottom raises it by one. pageCount, canload and
 * getDataTask are shared between the UI callbacks and the task so that one request runs at a time
 * and a failed page is rolled back. Tapping a row opens HosiEventDetailActivity.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 描述：医院活动列表
 * 
 */
public class HosiEventActivity extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener {

	/** 返回按钮 */
	private RelativeLayout rl_back;
	/** 标题 */
	private TextView tv_title;
	/** 下拉刷新控件 */
	private PullToRefreshView pullview;
	/** 内容控件 */
	private ListView listView;
	/** 适配器 */
	private MessageAdapter adapter;
	/** 获取网络数据异步类 */
	private GetDataTask getDataTask;
	/** 加载更多 */
	private View footView;
	/** 提示加载进度条 */
	private View progress;
	/** 提示没有查询到数据的控件 */
	private TextView tv_load_all;
	/** 提示加载进度等待条 */
	private DialogWait pd;
	/** 底部item数量 */
	private int lastVisibility;
	/** 记录总像数量 */
	private int itemCount;
	/** 界面数据集合 */
	private List<MessageUnit> list_data;
	/** 加载记录 */
	private boolean canload;

	/** 分页数量 */
	private int pageCount = 1;
	/** 状态标记 */
	private String tId = "1";
	/** 标签1 */
	private TextView txt_hosi_event_01;
	/** 标签2 */
	private TextView txt_hosi_event_02;
	/** 标签3 */
	private TextView txt_hosi_event_03;
	/** 正常颜色 */
	private int color_gray;
	/** 选中颜色 */
	private int color_blue;

	/************************** 跳转传值 *************************/
	/** 跳转传值类 */
	private Hospital hospital;
	/** 分类id */
	private String catid;
	/** 标记模块名字 */
	private String module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_event);
		this.initHeader();
		this.initData();
		this.initBorder();
		// getData must come last: GetDataTask reads pd, list_data, hospital and catid set in
		// initData, and updates pullview, progress, adapter and listView set in initBorder.
		this.getData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		// hospital comes as a Serializable extra, and both the task and onItemClick call
		// hospital.getMid() on it.
		this.hospital = (Hospital) getIntent()
				.getSerializableExtra("hospital");
		this.catid = getIntent().getExtras().getString("catid");
		this.module = getIntent().getExtras().getString("module");

		// list_data is the one list given to the adapter; each page is appended to it, and it is
		// emptied only when page 1 is requested.
		this.list_data = new ArrayList<MessageUnit>();
		this.pd = new DialogWait(this);

		this.color_blue = getResources().getColor(
				R.color.main_blue);
		this.color_gray = ColorHelper.getGrayNormal(this);

	}

	/**
	 * 初始化控件
	 */
	private void initBorder() {
		this.pullview = (PullToRefreshView) findViewById(R.id.pullview);
		this.listView = (ListView) findViewById(R.id.listview);
		this.footView = getLayoutInflater()
				.inflate(R.layout.listview_foot, null);
		// The two callbacks share lastVisibility and itemCount: onScroll records them, and
		// onScrollStateChanged compares them once scrolling stops.
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// 如果滚到最后一行且停止滚动，加载下一页
				if (itemCount == lastVisibility && arg1 == SCROLL_STATE_IDLE) {
					loadMore();

				}
			}

			// Example: with first visible index 5 and 6 rows visible, lastVisibility is 11; with
			// 11 items in total (the footer row counted), it equals itemCount, so loadMore runs
			// when the scroll state becomes idle.
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				lastVisibility = arg1 + arg2;// 得到最后一行的序号
				itemCount = arg3;// 得到所有的记录
			}
		});
		// canload starts true; only a SERVICE_NULL reply turns it off, and only a successful load
		// turns it back on.
		this.canload = true;
		this.progress = this.footView.findViewById(R.id.progress);
		this.tv_load_all = (TextView) this.footView
				.findViewById(R.id.tv_load_all);
		// The footer is added before setAdapter. It holds the progress bar shown while a further
		// page loads and the text shown when no more data exists.
		this.listView.addFooterView(footView);
		this.adapter = new MessageAdapter(this);
		this.listView.setAdapter(adapter);

		this.pullview.setOnHeaderRefreshListener(this);
		this.listView.setOnItemClickListener(this);

		this.txt_hosi_event_01 = (TextView) findViewById(R.id.txt_hosi_event_01);
		this.txt_hosi_event_01.setOnClickListener(this);

		this.txt_hosi_event_02 = (TextView) findViewById(R.id.txt_hosi_event_02);
		this.txt_hosi_event_02.setOnClickListener(this);

		this.txt_hosi_event_03 = (TextView) findViewById(R.id.txt_hosi_event_03);
		this.txt_hosi_event_03.setOnClickListener(this);
	}

	/**
	 * 初始化頭部
	 */
	private void initHeader() {
		this.rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		this.tv_title = (TextView) findViewById(R.id.tv_header_title);

		// The header title is taken from the "name" extra and not from a string resource.
		this.tv_title.setText(getIntent().getExtras().getString("name"));

		this.rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * 上拉加载
	 */
	private void loadMore() {
		// Skipped while a request is running or after the server has reported no more data.
		if (canload && getDataTask == null) {
			// pageCount is raised before getData because GetDataTask.onPreExecute reads it for the
			// "page" parameter.
			this.pageCount++;
			this.progress.setVisibility(View.VISIBLE);
			this.getData();
			// getDataTask is still null here only when getData found no network, so the page
			// number and the progress bar are put back. For example, at page 1 offline the scroll
			// asks for page 2 and pageCount returns to 1.
			if (getDataTask == null) {
				this.pageCount--;
				this.progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 获取网络数据
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			// Only one request runs at a time. A page-1 call (refresh or tab) replaces a pending
			// task; any other call made meanwhile is dropped, and onPostExecute clears getDataTask
			// to allow the next one.
			if (pageCount == 1 && getDataTask != null) {
				getDataTask.cancel(true);
				getDataTask = null;
			}
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			// Ends the pull-to-refresh header even though no request ran, so its spinner does not
			// stay up.
			this.pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(this.getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 描述：查看活动详情
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("catid", this.catid);
			bundle.putString("module", this.module);
			// arg2 is the list position. A tap on the footer gives a position equal to
			// list_data.size(); the get then throws, the catch swallows it, and nothing opens.
			bundle.putString("Id", this.list_data.get(arg2).getId());
			bundle.putString("mId", this.hospital.getMid());
			new IntentToOther(this, HosiEventDetailActivity.class, bundle);
		} catch (Exception e) {

		}
	}

	/**
	 * 描述：刷新列表数据
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Setting page 1 makes getData replace any running task and makes the new task clear
		// list_data before loading.
		this.pageCount = 1;
		this.getData();
	}

	/**
	 * 
	 * 描述：网络访问接口
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code;
		private String message = null;
		private List<MessageUnit> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only page 1 empties list_data and shows the blocking wait dialog. Later pages keep
			// the existing rows and rely on the footer progress bar.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			// Parameters are built here on the UI thread, so the request uses the pageCount and
			// tId values in effect when the task started.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", "" + pageCount));
			paramsList.add(new HttpPostUnit("catId", catid));
			paramsList.add(new HttpPostUnit("mId", hospital.getMid()));
			paramsList.add(new HttpPostUnit("module", module));
			paramsList.add(new HttpPostUnit("tId", tId));

		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			String result = comFunction.getDataFromServer(
					"Mpublic/mpublic_module_list", paramsList, HosiEventActivity.this);
			System.out.println("==>mu+requery: " + result);
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson tej = new ToJson();
					// The data is parsed once as a check, and a null parse is treated like a
					// failed request by clearing message. It is then parsed a second time to keep
					// the rows in loaded.
					if (tej.toHosiMessageJson(jobj.getString("data")) == null) {
						message = null;
						return null;
					}
					loaded = tej.toHosiMessageJson(jobj
							.getString("data"));

				}
			} catch (Exception e) {
				e.printStackTrace();
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so that loadMore and getData can start the next request. A cancelled
			// task never reaches this method, because AsyncTask calls onCancelled instead, so
			// getData and onDestroy clear the field themselves.
			getDataTask = null;
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// New rows are appended, and the adapter is reset with the whole list, so it
					// shows every page loaded so far.
					list_data.addAll(loaded);
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					// On page 1, list_data was already cleared in onPreExecute, so handing it to
					// the adapter empties the screen. canload false then blocks loadMore until a
					// later load succeeds.
					if (pageCount == 1) {
						adapter.clearList();
						adapter.setList(list_data);
						adapter.notifyDataSetChanged();
					}
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, HosiEventActivity.this);

				} else {
					// Other codes roll the page back so that the next scroll asks for the same
					// page again. Page 1 is never lowered.
					if (pageCount > 1) {
						pageCount--;
					}
					comFunction.toastMsg(message, HosiEventActivity.this);
				}
			} else {
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(HosiEventActivity.this.getString(R.string.toast_net_link),
						HosiEventActivity.this);
			}
			// The refresh header is completed in every outcome, whether the load succeeded or
			// failed.
			pullview.onHeaderRefreshComplete();

			if (pd.isShowing()) {
				pd.dismiss();
			}

		}

	}

	/**
	 * 描述：切换标签并重新加载数据
	 */
	private void getTabData(String id) {
		// A click on the tab already selected does nothing, so it does not reload.
		if (!this.tId.equals(id)) {
			this.txt_hosi_event_01.setTextColor(this.color_gray);
			this.txt_hosi_event_02.setTextColor(this.color_gray);
			this.txt_hosi_event_03.setTextColor(this.color_gray);

			// The id is always "1", "2" or "3" from onClick, so parseInt cannot fail here. All
			// three tabs are first reset to gray, and only the chosen one turns blue.
			switch (Integer.parseInt(id)) {
			case 1:
				txt_hosi_event_01.setTextColor(this.color_blue);
				break;
			case 2:
				txt_hosi_event_02.setTextColor(this.color_blue);
				break;
			case 3:
				txt_hosi_event_03.setTextColor(this.color_blue);
				break;
			default:
				break;
			}

			// tId is set before getData so that onPreExecute sends the new tab, and page 1 makes
			// getData replace any request still running for the old tab.
			this.tId = id;
			this.pageCount = 1;
			this.getData();
		}
	}

	/**
	 * 描述：标签点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_hosi_event_01:
			this.getTabData("1");
			break;
		case R.id.txt_hosi_event_02:
			this.getTabData("2");
			break;
		case R.id.txt_hosi_event_03:
			this.getTabData("3");
			break;
		default:
			break;
		}

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled so that onPostExecute does not run against the views of a
		// destroyed activity.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		// The wait dialog is dismissed before super.onDestroy so it does not outlive its activity
		// window.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

}
