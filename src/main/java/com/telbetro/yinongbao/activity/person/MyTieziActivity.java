/*
 * Shows the current user's posts as a paged list backed by MessageAdapter. onCreate loads page 1
 * directly; a pull-down header refresh resets to page 1, a pull-up footer refresh moves to the
 * next page, and a resume with the static change flag set reloads from page 1. Each load runs in
 * GetDataTask, which posts userId, token and page, appends rows to list_data and then hands the
 * whole list to the adapter. Tapping a row opens MessageDetailActivity for that item with module
 * "blog".
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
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

public class MyTieziActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener {
	private RelativeLayout rl_back;
	private TextView tv_title;

	private ListView listView;
	private PullToRefreshView pullview;
	private MessageAdapter adapter;
	private ArrayList<MessageUnit> list_data;
	private SPreferences sp;
	private GetDataTask getDataTask;
	private int pageCount = 1;

	private DialogWait pd;
	/**
	 * Shared by all instances: when it is true at onResume, the list reloads from page 1 and the
	 * flag is cleared. onCreate clears it, so the first onResume adds no second load.
	 */
	public static boolean change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_my_tiezi);
		sp = new SPreferences(this);
		list_data = new ArrayList<MessageUnit>();
		pd = new DialogWait(this);
		change = false;
		initHeader();
		initView();
		getData();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_post));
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
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		pullview.setHasMore(true);
		pullview.setOnFooterRefreshListener(this);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);
		findViewById(R.id.txt_release).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentToOther(MyTieziActivity.this, BioPostsActivity.class, null);
			}
		});
	}

	/**
	 * Starts a load only when no task is pending and a network is available; otherwise it does
	 * nothing or only shows a toast.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(MyTieziActivity.this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Bundle bundle = new Bundle();
			// Any exception here, such as a position past the end of list_data, is swallowed, so
			// that tap opens nothing.
			bundle.putString("id", list_data.get(position).getId());
			bundle.putString("module", "blog");
			new IntentToOther(this, MessageDetailActivity.class, bundle);
		} catch (Exception e) {}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageCount = 1;
		getData();
		// The header is released right away, not when the load finishes.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances only when getData will actually start a request, so a pull during a
		// pending load or without a network keeps the same page; getData is still called so the
		// network toast can show.
		if (getDataTask == null && comFunction.isWiFi_3G(this)) {
			pageCount++;
		}
		getData();
		pullview.onFooterRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (change) {
			pageCount = 1;
			change = false;
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String code;
		private String message = null;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_questions;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 empties list_data before the request; later pages keep the earlier items and
			// append to them.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requesult = comFunction.getDataFromServer("User/get_int_my_blog", paramsList, MyTieziActivity.this);
			System.out.println("==>requery: " + requesult);
			if (requesult == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(requesult);
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// Each element of data becomes a MessageUnit appended straight to
						// list_data; a missing or non-array data field adds nothing.
						jArray_questions = jobj.optJSONArray("data");
						if (jArray_questions == null) {
							return null;
						} else {
							for (int i = 0; i < jArray_questions.length(); i++) {
								MessageUnit unit = new MessageUnit(jArray_questions.optJSONObject(i));
								list_data.add(unit);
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
		protected void onPostExecute(Void result) {
			// Cleared first so the next getData call can start a request.
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					comFunction.toastMsg(message, MyTieziActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					// A failed page rolls pageCount back so the next footer refresh retries it;
					// page 1 stays at 1.
					if (pageCount > 1) pageCount--;
					comFunction.toastMsg(message, MyTieziActivity.this);
				}
			} else {
				if (pageCount > 1) pageCount--;
				comFunction.toastMsg(getString(R.string.toast_net_link), MyTieziActivity.this);
			}
			if (pd.isShowing()) pd.dismiss();
			super.onPostExecute(result);
		}
	}
}
