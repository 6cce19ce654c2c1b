/*
 * Shows the user's profile tab inside MainActivity. On each resume it either shows a logged-out
 * placeholder, or it fills the header from cached preferences and starts a background refresh. The
 * refresh posts the member id and token to a count-reload endpoint and writes the returned profile
 * fields back into the preferences. It then re-renders from those preferences plus three counters
 * held in fields. onCreateView must run before onResume, because every rendering method uses the
 * views that initBodyer binds.
 */
package com.telbetro.yinongbao.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.expert.ExperListAttentionActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.login.LoginActivity;
import com.telbetro.yinongbao.activity.person.ExperApplyActivity;
import com.telbetro.yinongbao.activity.person.InvitationActivity;
import com.telbetro.yinongbao.activity.person.MyAskQuestionActivity;
import com.telbetro.yinongbao.activity.person.MyTieziActivity;
import com.telbetro.yinongbao.activity.person.PersonPlantActivity;
import com.telbetro.yinongbao.activity.person.SetActivity;
import com.telbetro.yinongbao.activity.person.edit.UserInfoActivity;
import com.telbetro.yinongbao.activity.person.listpage.MyHospitalActivity;
import com.telbetro.yinongbao.activity.person.listpage.MyTestingActivity;
import com.telbetro.yinongbao.activity.person.listpage.MyZuoZhenActivity;
import com.telbetro.yinongbao.activity.video.MyDownLoadVideoActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.BaiduUnit;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.edit.UserInfoUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PersonFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onAttach and nulled in onDetach, so onPostExecute can test it for null to learn that
	 * the host went away while the refresh ran.
	 */
	private Activity context;
	/**
	 * The host activity cast to MainActivity in onCreate; initData uses it to hide the host's
	 * img_main_per indicator.
	 */
	private MainActivity activity;
	private SPreferences sp;
	private ImageLoader mImageLoader;
	private DialogWait pd;
	private TextView tv_post, tv_name, tv_person_myask_count, tv_person_focuse_count, tv_type, tv_person_more, tv_person_username,
			tv_person_point_count, tv_person_exper_apply, tv_person_inva, tv_person_myask_number;
	private ImageView iv_photo;
	private Bundle bundle;
	/**
	 * Holds the running refresh: getData starts one only while this is null, and onPostExecute
	 * clears it, so this fragment runs at most one refresh at a time.
	 */
	private GetDataTask getDataTask;
	/**
	 * Written in doInBackground on the worker thread and read in onPostExecute on the main thread;
	 * AsyncTask runs onPostExecute after doInBackground returns.
	 */
	private String grouptitle, ask, noticer;
	private LinearLayout lin_person_tab;
	private RelativeLayout rl_myask;
	private boolean scan = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new SPreferences(context);
		mImageLoader = new ImageLoader(context);
		// Throws ClassCastException if the fragment is attached to any activity other than
		// MainActivity.
		activity = (MainActivity) context;
		pd = new DialogWait(context);
	}

	public void setScan() {
		scan = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("Person onResume");
		// Login is rechecked on every resume so the tab follows logins and logouts made on other
		// screens; initData shows cached values at once and getData then refreshes them.
		if (LoginCheck.checkLogin(getActivity())) {
			initData();
			getData();
		} else {
			initUnLogin();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("Person onPause");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_person, container, false);
		initBodyer(layout);
		return layout;
	}

	private void initUnLogin() {
		lin_person_tab.setVisibility(View.GONE);
		tv_person_exper_apply.setVisibility(View.VISIBLE);
		tv_post.setVisibility(View.GONE);
		tv_type.setVisibility(View.GONE);
		tv_name.setText(getString(R.string.tv_person_01));
		tv_person_username.setText(getString(R.string.tv_person_02));
		iv_photo.setImageResource(R.mipmap.icon_person);
	}

	private void initBodyer(View layout) {
		lin_person_tab = (LinearLayout) layout.findViewById(R.id.lin_person_tab);
		iv_photo = (ImageView) layout.findViewById(R.id.iv_person_photo);
		iv_photo.setOnClickListener(this);
		layout.findViewById(R.id.rela_person_header).setOnClickListener(this);
		tv_name = (TextView) layout.findViewById(R.id.tv_person_name);
		tv_name.setOnClickListener(this);
		tv_type = (TextView) layout.findViewById(R.id.tv_person_type);
		tv_person_username = (TextView) layout.findViewById(R.id.tv_person_username);
		tv_person_username.setOnClickListener(this);
		tv_person_myask_number = (TextView) layout.findViewById(R.id.tv_person_myask_number);
		rl_myask = (RelativeLayout) layout.findViewById(R.id.rl_person_myask);
		tv_person_inva = (TextView) layout.findViewById(R.id.tv_person_inva);
		tv_post = (TextView) layout.findViewById(R.id.tv_person_post);
		tv_person_exper_apply = (TextView) layout.findViewById(R.id.tv_person_exper_apply);
		tv_person_more = (TextView) layout.findViewById(R.id.tv_person_more);
		tv_person_point_count = (TextView) layout.findViewById(R.id.tv_person_point_count);
		tv_person_myask_count = (TextView) layout.findViewById(R.id.tv_person_myask_count);
		tv_person_focuse_count = (TextView) layout.findViewById(R.id.tv_person_focuse_count);
		rl_myask.setOnClickListener(this);
		tv_post.setOnClickListener(this);
		// Uses its own listener rather than onClick, so it opens without the login check; the
		// settings entry below does the same.
		layout.findViewById(R.id.tv_person_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentToOther(context, MyDownLoadVideoActivity.class, null);
			}
		});
		layout.findViewById(R.id.tv_person_edit).setOnClickListener(this);// 编辑
		layout.findViewById(R.id.lin_person_focuse).setOnClickListener(this);// 我的关注
		layout.findViewById(R.id.tv_person_self).setOnClickListener(this);// 我的空间
		layout.findViewById(R.id.tv_person_fans_hosi).setOnClickListener(this);// 我的医院
		layout.findViewById(R.id.tv_person_fans_earth).setOnClickListener(this);// 我的检测地
		layout.findViewById(R.id.tv_person_fans_zuozheng).setOnClickListener(this);// 我的坐诊
		tv_person_inva.setOnClickListener(this);
		tv_person_exper_apply.setOnClickListener(this);
		layout.findViewById(R.id.tv_person_plant).setOnClickListener(this);
		tv_person_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentToOther(context, SetActivity.class, null);
			}
		});
	}

	/**
	 * Guarded by isAdded because onPostExecute may call this after the fragment is removed, and
	 * getString would then throw IllegalStateException.
	 */
	private void initData() {
		if (isAdded()) {
			lin_person_tab.setVisibility(View.VISIBLE);
			// A missing identity defaults to "0", which is treated as an ordinary member: the
			// expert-apply entry shows, and the posts entry and group title are hidden. Any other
			// value shows the posts entry and group title instead.
			if (sp.getSp().getString("identity", "0").equals("0")) {
				tv_person_exper_apply.setVisibility(View.VISIBLE);
				tv_post.setVisibility(View.GONE);
				tv_type.setVisibility(View.GONE);
			} else {
				tv_person_exper_apply.setVisibility(View.GONE);
				tv_post.setVisibility(View.VISIBLE);
				tv_type.setVisibility(View.VISIBLE);
			}
			// The ask badge is hidden for an empty value, the literal text "null", or "0"; any
			// other stored count shows it.
			if (sp.getSp().getString("ask_count", "").equals("null") || sp.getSp().getString("ask_count", "").equals("") || sp.getSp().getString("ask_count", "").equals("0")) {
				tv_person_myask_number.setVisibility(View.GONE);
			} else {
				tv_person_myask_number.setVisibility(View.VISIBLE);
			}
			activity.img_main_per.setVisibility(View.GONE);
			String realname = sp.getSp().getString("realname", "");
			// Names longer than six characters are cut to five plus "...". For example, "ABCDEFG"
			// (7) becomes "ABCDE...", while a six-character name is shown whole.
			if (realname.length() > 6) {
				realname = realname.substring(0, 5) + "...";
			}
			tv_name.setText(realname);
			tv_person_username.setText(getString(R.string.username) + sp.getSp().getString("username", ""));
			// An empty or literal "null" credits value is shown as 0.
			if (sp.getSp().getString("credits", "").equals("") || sp.getSp().getString("credits", "").equals("null")) {
				tv_person_point_count.setText("0");
			} else {
				tv_person_point_count.setText(sp.getSp().getString("credits", "0"));
			}
			// Drops the memory-cache entry keyed by the avatar value before displaying, so the
			// picture is loaded again rather than reused from memory.
			mImageLoader.getMemoryCache().getCache().remove(sp.getStringValues("avatar"));
			mImageLoader.setIS_ROUND(true, 14f, false);
			mImageLoader.DisplayImage(sp.getStringValues("avatar"), iv_photo, false);
		}
	}

	@Override
	public void onClick(View v) {
		// Login is checked again on each click; if the session is gone, any item routed here opens
		// the login screen instead of its target.
		if (LoginCheck.checkLogin(getActivity())) {
			switch (v.getId()) {
				case R.id.rl_person_myask:// 我的求助
					new IntentToOther(context, MyAskQuestionActivity.class, null);
					break;
				// All five header and "my space" views open the user's own detail page, passing
				// the stored memberId as "id".
				case R.id.iv_person_photo:
				case R.id.rela_person_header:
				case R.id.tv_person_name:
				case R.id.tv_person_username:
				case R.id.tv_person_self:// 我的空间
					bundle = new Bundle();
					bundle.putString("id", sp.getStringValues("memberId"));
					new IntentToOther(getActivity(), ExperDetailActivity.class, bundle);
					break;
				case R.id.lin_person_focuse: // 我的关注
					bundle = new Bundle();
					bundle.putInt("type", ExperListAttentionActivity.MY_ATTENTION);
					bundle.putString("id", sp.getStringValues("memberId"));
					new IntentToOther(getActivity(), ExperListAttentionActivity.class, bundle);
					break;
				case R.id.tv_person_edit:// 编辑
					new IntentToOther(context, UserInfoActivity.class, null);
					break;
				case R.id.tv_person_fans_hosi: // 我的医院
					new IntentToOther(context, MyHospitalActivity.class, null);
					break;
				case R.id.tv_person_fans_earth: // 我的检测地
					new IntentToOther(context, MyTestingActivity.class, null);
					break;
				case R.id.tv_person_fans_zuozheng: // 我的坐诊
					new IntentToOther(context, MyZuoZhenActivity.class, null);
					break;
				case R.id.tv_person_inva:
					new IntentToOther(context, InvitationActivity.class, null);
					break;
				case R.id.tv_person_exper_apply:// 申请专家
					new IntentToOther(context, ExperApplyActivity.class, null);
					break;
				case R.id.tv_person_plant:
					new IntentToOther(context, PersonPlantActivity.class, null);
					break;
				case R.id.tv_person_post:// 我的帖子
					new IntentToOther(context, MyTieziActivity.class, null);
					break;
			}
		} else {
			new IntentToOther(getActivity(), LoginActivity.class, null);
		}
	}

	/**
	 * Returns early when detached because getString needs the host. Without a network connection
	 * it only shows a toast and starts no task.
	 */
	private void getData() {
		if (!isAdded()) return;
		if (comFunction.isWiFi_3G(context)) {
			// A call made while a refresh is still running is ignored rather than queued.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), context);
		}
	}

	/**
	 * Clears the cached user, resets the views to the logged-out state, and then hands off to
	 * LoginCheck.outLogin.
	 */
	private void outLogin() {
		sp.clearUser();
		initUnLogin();
		LoginCheck.outLogin(context);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj, jobj_data;
		private String message = null;
		private String code;
		private UserInfoUnit unit;

		/**
		 * Runs on the main thread before doInBackground, so the request parameters are read from
		 * the preferences here and the wait dialog is shown only if not already visible.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			if (!pd.isShowing()) pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("baiduId", BaiduUnit.BAIDU_USERID));
			paramsList.add(new HttpPostUnit("baiduFrom", "android"));
		}

		protected Void doInBackground(Void... params) {
			// A null response returns early, leaving message null, and onPostExecute then shows
			// the network toast.
			String data = comFunction.getDataFromServer("User/member_count_reload", paramsList, context);
			System.out.println("==>+person+requery: " + data);
			if (data == null) {
				return null;
			} else {
				try {
					jobj = new JSONObject(data);
					// Any JSON error is caught and printed. If it is thrown before message is
					// assigned, the result is handled the same as a network failure.
					code = jobj.getString("code");
					message = jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// The data member is read as a string and parsed as a second JSON object.
						jobj_data = new JSONObject(jobj.getString("data"));
						grouptitle = jobj_data.getString("grouptitle");
						ask = jobj_data.getString("ask");
						noticer = jobj_data.getString("noticer");
						sp.updateSp("username", jobj_data.getString("userName"));
						sp.updateSp("avatar", jobj_data.getString("avatar"));
						sp.updateSp("realname", jobj_data.getString("realname"));
						sp.updateSp("grouptitle", grouptitle);
						sp.updateSp("credits", jobj_data.getString("credits"));
						// The three counts are read as ints and stored as decimal strings, so the
						// ask_count check in initData sees digits.
						sp.updateSp("ask_count", "" + jobj_data.getInt("ask_count"));
						sp.updateSp("question_count", "" + jobj_data.getInt("question_count"));
						sp.updateSp("addwen_count", "" + jobj_data.getInt("addwen_count"));
						sp.updateSp("follower", jobj_data.getString("follower"));
						sp.updateSp("identity", jobj_data.getString("identity"));
						sp.updateSp("gender", jobj_data.getString("gender"));
						sp.updateSp("resideprovince", jobj_data.getString("resideprovince"));
						sp.updateSp("residecity", jobj_data.getString("residecity"));
						sp.updateSp("residedist", jobj_data.getString("residedist"));
						sp.updateSp("bio", jobj_data.getString("bio"));
						sp.updateSp("self_status", jobj_data.getString("self_status"));
						sp.updateSp("qrcode", jobj_data.getString("qrcode"));
						sp.updateSp("position", jobj_data.getString("position"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before any outcome is handled, so a later getData can always start a new
			// refresh.
			getDataTask = null;
			if (message == null) {
				if (isAdded()) comFunction.toastMsg(getString(R.string.toast_net_link), context);
			} else {
				// On success initData re-renders from the freshly written preferences; the three
				// fields filled in doInBackground supply the group title and the two counters.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					initData();
					tv_type.setText(grouptitle);
					tv_person_myask_count.setText(ask);
					tv_person_focuse_count.setText(noticer);
				} else if (context == null) {
					// Detached while the refresh ran: outLogin (getString) and the toast need the host.
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// SERVICE_OUT ends the local session through outLogin.
					outLogin();
				} else {
					comFunction.toastMsg(message, context);
				}
			}
			// The wait dialog is dismissed on every outcome, including failures and a detached
			// host.
			if (pd.isShowing()) pd.dismiss();
		}
	}
}
