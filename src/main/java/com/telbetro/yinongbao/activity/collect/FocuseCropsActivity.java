/*
 * Shows the user's followed crops in a grid, fetched one page at a time from the server. onCreate
 * builds the views and starts the first request. Each pull on the footer advances pageCount and
 * calls getCrops, which runs GetCropsTask only when the network check passes and no task is in
 * flight. The task sends the page number with the stored member id and token, parses the reply
 * into listCrops off the UI thread, then hands that list to the adapter on the UI thread. A failed
 * later page rolls pageCount back, and an expired-session code logs the user out.
 */
package com.telbetro.yinongbao.activity.collect;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.collect.FocuseCropsAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.ChooseAttention;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocuseCropsActivity extends Activity implements
		PullToRefreshView.OnFooterRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;

	// 数据获取线程
	private GetCropsTask getCropsTask;
	// 数据适配器
	private FocuseCropsAdapter adapter;
	// 页码
	private int pageCount = 1;
	// 加载时的进度条
	private DialogWait pd;
	// 共享首选项
	private SPreferences sp;

	private PullToRefreshView pullview;
	private GridView mGridView;

	private DisplayMetrics dm;

	/**
	 * Rebuilt from scratch by each successful response, so it holds only the page last fetched,
	 * not every page so far.
	 */
	private ArrayList<ChooseAttention> listCrops;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_focuse_crops);

		sp = new SPreferences(FocuseCropsActivity.this);
		pd = new DialogWait(FocuseCropsActivity.this);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 初始化标题栏
		initHeader();
		// 初始化主体布局
		initBorder();
		// 获取关注农作物
		getCrops();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.crop));

		rl_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBorder() {
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		mGridView = (GridView) findViewById(R.id.gridview);

		// The adapter is given the screen width in pixels measured in onCreate, so initBorder must
		// run after dm is filled.
		adapter = new FocuseCropsAdapter(this, dm.widthPixels);
		// Only the footer (load more) gesture is enabled; this screen has no pull-down refresh.
		pullview.setHasRefresh(false);
		pullview.setHasMore(true);
		pullview.setOnFooterRefreshListener(this);
	}

	/**
	 * 获取关注农作物
	 */
	private void getCrops() {
		if (comFunction.isWiFi_3G(FocuseCropsActivity.this)) {
			// A non-null task means a request is still running; the call is then ignored rather
			// than queued.
			if (getCropsTask == null) {
				getCropsTask = new GetCropsTask();
				getCropsTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					FocuseCropsActivity.this);
		}
	}

	private class GetCropsTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_exper;

		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The first page and later pages show the wait dialog with different types.
			if (pageCount == 1) {
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			pd.show();

			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("action", "favzuowu"));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String result = null;

			result = comFunction.getDataFromServer(
					"User/member_local_push", paramsList,
					FocuseCropsActivity.this);

			Log.i("json", "==>" + result);

			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_exper = new JSONArray(jobj
							.getString("data"));

					listCrops = new ArrayList<ChooseAttention>();

					for (int i = 0; i < jArray_exper.length(); i++) {
						ChooseAttention question = new ChooseAttention();
						question.setFid(jArray_exper.getJSONObject(i).getString("fid"));
						question.setIcon(jArray_exper.getJSONObject(i).getString("icon"));
						question.setName(jArray_exper.getJSONObject(i).getString("name"));
						question.setStatus(jArray_exper.getJSONObject(i).getString("status"));
						listCrops.add(question);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that getCrops and onFooterRefresh can start a new request once this
			// one has ended.
			getCropsTask = null;

			// A page that did not load is asked for again on the next footer pull.
			if ((message == null || !code.equals(HttpCode.SERVICE_SUCCESS)) && pageCount > 1) {
				pageCount--;
			}

			// doInBackground reads message after code, so a non-null message also means code is
			// non-null.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.setList(listCrops);
					mGridView.setAdapter(adapter);
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					// The list is only rebuilt on a success code, so here it still holds the last
					// successful page, or null if none has arrived.
					adapter.setList(listCrops);
					mGridView.setAdapter(adapter);

					comFunction.toastMsg(message, FocuseCropsActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, FocuseCropsActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						FocuseCropsActivity.this);
			}

			pd.dismiss();
			super.onPostExecute(result);
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(FocuseCropsActivity.this);
	}

	/**
	 * 上拉加载更多
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		//页码加一
		if (getCropsTask == null && comFunction.isWiFi_3G(FocuseCropsActivity.this)) {
			pageCount++;
		}
		//获取关注农作物
		getCrops();

		// Called at once, so the footer indicator ends before the data comes back; the wait dialog
		// covers the load.
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to Umeng analytics so it can track time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
