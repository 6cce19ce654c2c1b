/*
 * Shows a meeting's detail page: a poster, the start time, HTML content in a WebView, and one
 * action button whose label and enabled state follow a server status. On creation `GetDataTask`
 * loads the meeting into `util`, then `setData` fills the views and `initShare` builds the share
 * popup. Status "0" on the button signs the user in through `GetSignTask`, first asking for a code
 * in `dialogCode` when `codestatus` is "1"; the reply's `data` becomes the new status. Status "1"
 * runs `GetListTask`, which loads the prize list into `LuckyPanView`'s static arrays and opens
 * `LuckDrawActivity` with the meeting id and remaining draws. Each task runs at most once at a
 * time, guarded by its own field. All three share the wait dialog and handle the reply the same
 * way: success acts, `SERVICE_OUT` logs out, and anything else shows the message as a toast.
 */
package com.telbetro.yinongbao.activity.meeting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogCode;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.dialog.DialogWebSite;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.meeting.MeetingUtil;
import com.telbetro.yinongbao.view.LuckyPanView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingActivity extends Activity implements OnClickListener {

	private RelativeLayout rl_back, rela_meeting;
	private LinearLayout ll_border;

	private DisplayMetrics dm;

	private SPreferences sp;
	private WebView mWebView;
	private ImageLoader imageLoader;
	private DialogWait pd;
	private GetDataTask getDataTask;
	private GetSignTask getSignTask;
	private GetListTask getListTask;

	private DialogWebSite dialogWebSite;
	private PopShare popShare;

	private MeetingUtil util;

	private WebHelper webHelper;

	private ImageView img_meeting;
	private TextView txt_meeting;
	private Button btn_meeting;

	private DialogCode dialogCode;
	/**
	 * Starts empty, so a sign-in with no code requirement sends an empty `code` parameter; the
	 * code dialog overwrites it with the entered text.
	 */
	private String signCode = "";

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		this.setContentView(R.layout.activity_meeting);
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		imageLoader = new ImageLoader(this);

		id = getIntent().getExtras().getString("id");

		dialogCode = new DialogCode(this, R.style.dialog);
		dialogCode.setSumbitClick(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submits only non-empty input. The text is stored before `getSign` runs because
				// `GetSignTask` reads `signCode` in `onPreExecute`.
				if (Regular.stringIsNotEmpty(dialogCode.getText())) {
					dialogCode.dismiss();
					signCode = dialogCode.getText();
					getSign();
				} else {
					comFunction.toastMsg("请输入邀请码", MeetingActivity.this);
				}
			}
		});

		initHeader();
		initBorder();
		initWeb();

		dialogWebSite = new DialogWebSite(this, R.style.dialog, mWebView);
		getData();
	}

	private void initBorder() {
		rela_meeting = (RelativeLayout) findViewById(R.id.rela_meeting);
		// Makes the poster area a square as wide as the screen, e.g. 1080 by 1080 pixels on a
		// 1080-pixel-wide display.
		rela_meeting.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels,
				dm.widthPixels));

		ll_border = (LinearLayout) findViewById(R.id.ll_border);

		img_meeting = (ImageView) findViewById(R.id.img_meeting);
		txt_meeting = (TextView) findViewById(R.id.txt_meeting);
		btn_meeting = (Button) findViewById(R.id.btn_meeting);
		mWebView = (WebView) findViewById(R.id.web_meeting);
		btn_meeting.setOnClickListener(this);
		findViewById(R.id.image_share).setOnClickListener(this);
	}

	/**
	 * Depends on `util` and `webHelper` being set, so it runs only after a successful load;
	 * `initWeb` creates `webHelper` during `onCreate`.
	 */
	private void setData() {
		// 设置海报
		imageLoader.DisplayImage(util.getThumb(), img_meeting, false);
		// 设置开始时间
		txt_meeting.setText(util.getStarttime());
		webHelper.setContent(util.getContent());
		setButton();
	}

	private void setButton() {
		// Maps the status string to the button: 0 and 1 give an orange enabled button with
		// different labels, while 7 and 8 give a gray disabled one. Any other value leaves the
		// button as it was, e.g. status "7" shows `btn_meeting_04`, gray and disabled.
		int status = Integer.parseInt(util.getStatus());
		switch (status) {
		case 0:
			btn_meeting.setText(getString(R.string.btn_meeting_01));
			btn_meeting.setBackgroundResource(R.drawable.cg_meeting_orange);
			btn_meeting.setEnabled(true);
			break;
		case 1:
			btn_meeting.setText(getString(R.string.btn_meeting_02));
			btn_meeting.setBackgroundResource(R.drawable.cg_meeting_orange);
			btn_meeting.setEnabled(true);
			break;
		case 7:
			btn_meeting.setText(getString(R.string.btn_meeting_04));
			btn_meeting.setBackgroundResource(R.drawable.cg_meeting_gray);
			btn_meeting.setEnabled(false);
			break;
		case 8:
			btn_meeting.setText(getString(R.string.btn_meeting_03));
			btn_meeting.setBackgroundResource(R.drawable.cg_meeting_gray);
			btn_meeting.setEnabled(false);
			break;
		}

	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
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

	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject jobj;
		private JSONObject jObject;
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Content stays hidden until a successful reply, so a failed load never shows empty
			// views.
			ll_border.setVisibility(View.GONE);
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("Id", id));
			// Tells the server whether the dark theme is active, presumably so the returned
			// content can match it.
			paramsList.add(new HttpPostUnit("isdark", DarkHelper
					.getDarkString(MeetingActivity.this)));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String result = comFunction.getDataFromServer(
					"Credit/meeting_introduce", paramsList, MeetingActivity.this);
			Log.i("meeting", "==>" + result);
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);

				code = jobj.getString("code");
				message = jobj.getString("message");
				// The `data` object is read only on success. `util` is replaced only after all
				// nine fields parse, so a partial reply cannot leave a half-filled object.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jObject = new JSONObject(jobj.getString("data"));
					MeetingUtil parsed = new MeetingUtil();
					parsed.setContent(jObject.getString("content"));
					parsed.setDescription(jObject.getString("description"));
					parsed.setId(jObject.getString("id"));
					parsed.setLinkurl(jObject.getString("linkurl"));
					parsed.setStarttime(jObject.getString("starttime"));
					parsed.setStatus(jObject.getString("status"));
					parsed.setThumb(jObject.getString("thumb"));
					parsed.setTitle(jObject.getString("title"));
					parsed.setCodestatus(jObject.getString("codestatus"));
					util = parsed;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure is reported as a network error, even when `code` and `message`
				// were read.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ll_border.setVisibility(View.VISIBLE);
					// The share popup is built from the loaded title, description, link and
					// thumbnail; until then `popShare` stays null and share taps do nothing.
					setData();
					initShare();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// 退出
					outLogin();
				} else {
					comFunction.toastMsg(message, MeetingActivity.this);
				}

			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MeetingActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	private void getSign() {
		if (comFunction.isWiFi_3G(this)) {
			if (getSignTask == null) {
				getSignTask = new GetSignTask();
				getSignTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetSignTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		private String data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("code", signCode));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String result = comFunction.getDataFromServer(
					"Credit/meeting_signature", paramsList,
					MeetingActivity.this);
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// On success `data` holds the meeting's new status string, which `onPostExecute`
				// applies to the button.
				data = jobj.getString("data");

			} catch (Exception e) {
				e.printStackTrace();
				// Clears the message only when the reply claimed success. An error reply without
				// `data` still shows its own message: `message` was set before `getString("data")`
				// threw.
				if (HttpCode.SERVICE_SUCCESS.equals(code)) {
					message = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getSignTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// E.g. a reply `data` of "1" switches the button to the second label, so the
					// next tap opens the draw.
					util.setStatus(data);
					setButton();
					comFunction.toastMsg(message, MeetingActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// 退出
					outLogin();
				} else {
					comFunction.toastMsg(message, MeetingActivity.this);
				}

			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MeetingActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	private void getList() {
		if (comFunction.isWiFi_3G(this)) {
			if (getListTask == null) {
				getListTask = new GetListTask();
				getListTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetListTask extends AsyncTask<Void, Void, Integer> {

		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		/**
		 * The user's remaining draws, parsed from the reply and passed to `LuckDrawActivity` as
		 * its `times` extra.
		 */
		private int times;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("Id", id));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String result = comFunction.getDataFromServer(
					"Credit/meeting_lottery_list", paramsList,
					MeetingActivity.this);
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				JSONArray array = jobj.getJSONArray("data");
				// Arrays are sized to the prize count, one wheel slot per entry in `data`.
				String[] mString = new String[array.length()];
				int[] mColors = new int[array.length()];

				Bitmap[] mImgs = new Bitmap[array.length()];

				for (int i = 0; i < array.length(); i++) {
					mString[i] = array.getJSONObject(i).getString("title");
					// Slots alternate colours by index: even indices get the first ARGB value and
					// odd ones white.
					if (i % 2 == 0) {
						mColors[i] = 0xff74c4c2;
					} else {
						mColors[i] = 0xffffffff;
					}

					// Every slot gets the same placeholder drawable, decoded once per prize.
					mImgs[i] = BitmapFactory.decodeResource(getResources(),
							R.drawable.cg_null);
				}

				// Static fields shared with the wheel view. They are written here, before
				// `LuckDrawActivity` is launched, so its wheel draws this meeting's prizes.
				LuckyPanView.mStrs = mString;
				LuckyPanView.mColors = mColors;
				LuckyPanView.mImgsBitmap = mImgs;

				times = Integer.parseInt(jobj.getString("times"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getListTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// These keys match the extras that `LuckDrawActivity.onCreate` reads.
					Bundle bundle = new Bundle();
					bundle.putInt("times", times);
					bundle.putString("id", id);
					new IntentToOther(MeetingActivity.this,
							LuckDrawActivity.class, bundle);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// 退出
					outLogin();
				} else {
					comFunction.toastMsg(message, MeetingActivity.this);
				}

			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MeetingActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	private void initWeb() {
		webHelper = new WebHelper(mWebView);
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_meeting:
			// Acts only for logged-in users. Status "0" signs in, going through the code dialog
			// when `codestatus` is "1"; status "1" loads prizes and opens the draw; other statuses
			// do nothing.
			if (LoginCheck.isLogin(this)) {
				if ("0".equals(util.getStatus())) {
					if ("1".equals(util.getCodestatus())) {
						dialogCode.show();
					} else {
						getSign();
					}
				} else if ("1".equals(util.getStatus())) {
					// 抽奖
					getList();
				}
			}

			break;
		case R.id.image_share:
			// Null until the first successful load builds the popup in `initShare`.
			if (popShare != null) {
				popShare.showPopupWindow();
			}
			break;
		}
	}

	private void initShare() {
		popShare = new PopShare(this, ll_border, dm.widthPixels,
				dm.heightPixels, util.getTitle(), util.getDescription(),
				util.getLinkurl(), util.getThumb());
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

}
