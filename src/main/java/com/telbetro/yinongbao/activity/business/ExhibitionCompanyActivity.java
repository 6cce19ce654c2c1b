/*
 * Company page with four tabs, each a fragment created on first use and swapped into
 * fl_company_body, plus a star that toggles this company as a favorite. GetDataTask loads the
 * name, logo, introduction and favorite state, with "1" meaning favorited, into IS_COLLECT and the
 * header views. FocusTask sends add or cancel depending on IS_COLLECT and flips the flag on
 * success. The favorite action runs only after the login check passes. A SERVICE_OUT code from
 * either request clears the stored user and logs out.
 */
package com.telbetro.yinongbao.activity.business;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.fragment.business.BusiContextFragment;
import com.telbetro.yinongbao.fragment.business.BusiExperFragment;
import com.telbetro.yinongbao.fragment.business.BusiProductFragment;
import com.telbetro.yinongbao.fragment.business.BusiTechnologyFragment;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 企业主页：产品、专家、企业动态、技术四个页面，可收藏
 */
public class ExhibitionCompanyActivity extends FragmentActivity implements View.OnClickListener {

	private TextView tv_title, tv_company_name, tv_company_introduce;
	private ImageView img_collect, img_company_logo;
	private TextView[] tabs;
	private Fragment[] fragments;
	/**
	 * Starts at -1 so that the first selectTab(0) is not skipped by the same-tab check.
	 */
	private int current = -1;
	private String id;
	/**
	 * Decides which icon the star shows and which action FocusTask sends; it changes only in
	 * response to server replies.
	 */
	private boolean IS_COLLECT = false;
	private DialogWait pd;
	private SPreferences sp;
	private ImageLoader imageLoader;
	/**
	 * Each task field is non-null only while its own request runs. Because they are separate, a
	 * favorite toggle can start during the initial load.
	 */
	private GetDataTask getDataTask;
	private FocusTask focusTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_exhibition_company_x);
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		imageLoader = new ImageLoader(this);
		// This id is sent as "Id" to both the detail endpoint and the favorite endpoint.
		id = getIntent().getStringExtra("id");
		initHeader();
		initBodyer();
		selectTab(0);
		getData();
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		// The header keeps the intent's company name; only tv_company_name is replaced once the
		// detail loads.
		tv_title.setText(getIntent().getStringExtra("company"));
		findViewById(R.id.rl_header_back).setOnClickListener(this);
		img_collect = (ImageView) findViewById(R.id.img_collect);
		// The star starts unfilled until GetDataTask reports the real state.
		img_collect.setImageResource(R.mipmap.header_star_uncoll);
		img_collect.setOnClickListener(this);
	}

	private void initBodyer() {
		img_company_logo = (ImageView) findViewById(R.id.img_company_logo);
		tv_company_name = (TextView) findViewById(R.id.tv_company_name);
		tv_company_introduce = (TextView) findViewById(R.id.tv_company_introduce);
		tv_company_name.setText(getIntent().getStringExtra("company"));
		tabs = new TextView[] { (TextView) findViewById(R.id.tv_company_tab_01),
				(TextView) findViewById(R.id.tv_company_tab_02), (TextView) findViewById(R.id.tv_company_tab_03),
				(TextView) findViewById(R.id.tv_company_tab_04) };
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		// Slots are filled lazily by selectTab, and each index matches the order of tabs.
		fragments = new Fragment[4];
	}

	/**
	 * 切换页面，页面只建一次
	 */
	private void selectTab(int index) {
		// Tapping the tab already shown does nothing, so the fragment is not replaced again.
		if (index == current) {
			return;
		}
		current = index;
		for (int i = 0; i < tabs.length; i++) {
			// The selected tab turns main blue and the others use ColorHelper's gray.
			tabs[i].setTextColor(i == index ? getResources().getColor(R.color.main_blue)
					: ColorHelper.getGrayNormal(this));
		}
		if (fragments[index] == null) {
			Bundle args = new Bundle();
			// Every fragment receives only an empty catId and an empty keyword as arguments.
			args.putString("catId", "");
			args.putString("keyword", "");
			switch (index) {
			case 0:
				fragments[index] = new BusiProductFragment();
				break;
			case 1:
				fragments[index] = new BusiExperFragment();
				break;
			case 2:
				fragments[index] = new BusiContextFragment();
				break;
			// The default branch covers index 3 and any other value.
			default:
				fragments[index] = new BusiTechnologyFragment();
				break;
			}
			fragments[index].setArguments(args);
		}
		// The cached fragment instance is reused. commitAllowingStateLoss lets a tab switch after
		// the state is saved go through without throwing, though that transaction may be lost on
		// restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_company_body, fragments[index])
				.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_header_back:
			finish();
			break;
		case R.id.img_collect:
			// The favorite request starts only when the login check passes.
			if (LoginCheck.isLogin(this)) {
				focus();
			}
			break;
		case R.id.tv_company_tab_01:
			selectTab(0);
			break;
		case R.id.tv_company_tab_02:
			selectTab(1);
			break;
		case R.id.tv_company_tab_03:
			selectTab(2);
			break;
		case R.id.tv_company_tab_04:
			selectTab(3);
			break;
		}
	}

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

	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				focusTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void outLogin() {
		// The stored user is cleared before LoginCheck.outLogin runs.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	/**
	 * 企业信息和收藏状态
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		private String name, logo, introduce, state;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			// memberId and token from preferences go with the request. A SERVICE_OUT reply
			// triggers outLogin.
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Shop/get_shop_company_detail", paramsList,
					ExhibitionCompanyActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONObject jobj_data = new JSONObject(jobj.getString("data"));
					name = jobj_data.getString("name");
					logo = jobj_data.getString("logo");
					introduce = jobj_data.getString("introduce");
					state = jobj_data.getString("state");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure resets message to null, so onPostExecute shows the network toast
				// instead of reading half-filled fields.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Only the exact string "1" counts as favorited.
					IS_COLLECT = "1".equals(state);
					img_collect.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll : R.mipmap.header_star_uncoll);
					tv_company_name.setText(name);
					tv_company_introduce.setText(introduce);
					imageLoader.DisplayImage(logo, img_company_logo, false);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, ExhibitionCompanyActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionCompanyActivity.this);
			}
		}
	}

	/**
	 * 收藏或取消收藏
	 */
	private class FocusTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the favorite toggle shows the wait dialog; the initial load shows none.
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("module", "shop"));
			// The action is chosen when the task starts. For example, IS_COLLECT true sends
			// "cancel", and success then flips it to false.
			paramsList.add(new HttpPostUnit("action", IS_COLLECT ? "cancel" : "add"));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList,
					ExhibitionCompanyActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The flag is flipped locally rather than by reloading the detail.
					IS_COLLECT = !IS_COLLECT;
					img_collect.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll : R.mipmap.header_star_uncoll);
					comFunction.toastMsg(message, ExhibitionCompanyActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, ExhibitionCompanyActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionCompanyActivity.this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause for session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
