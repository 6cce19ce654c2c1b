/*
 * Runs a prize-wheel draw screen for one meeting. The meeting id and the number of draws left
 * arrive as intent extras. Tapping the start button sends `GetSignTask` to the server, which
 * returns the winning `lotteryid`. On success the wheel spins toward that prize, the remaining
 * count drops by one, and `cdt` waits one second before asking the wheel to stop. Then `cdtnext`
 * waits 2.2 seconds, re-enables the button and shows the server's message. The `run` flag and the
 * shared `message` field link these steps.
 */
package com.telbetro.yinongbao.activity.meeting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogHint;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.LuckyPanView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LuckDrawActivity extends Activity {

	private LuckyPanView mLuckyPanView;
	private ImageView mStartBtn;

	private DialogWait pd;
	private SPreferences sp;
	private GetSignTask getSignTask;
	private DialogHint dialogHint;

	private TextView txt_luck_times;

	private String id;
	/**
	 * Draws left for this meeting; it is read from the extras and drops by one on each successful
	 * draw start.
	 */
	private int times;

	/**
	 * Cleared when a spin starts and set again only by `cdtnext.onFinish`, so taps on the start
	 * button do nothing while the wheel is spinning or stopping.
	 */
	private boolean run = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		this.setContentView(R.layout.activity_luck_draw);
		sp = new SPreferences(this);

		id = getIntent().getExtras().getString("id");
		// `Bundle.getInt` gives 0 when the extra is absent, which makes the first tap show the
		// no-chances hint.
		times = getIntent().getExtras().getInt("times");
		pd = new DialogWait(this);
		initHeader();

		dialogHint = new DialogHint(this, R.style.dialog, "");
		txt_luck_times = (TextView) findViewById(R.id.txt_luck_times);
		txt_luck_times.setText("" + times);

		mLuckyPanView = (LuckyPanView) findViewById(R.id.id_luckypan);
		mStartBtn = (ImageView) findViewById(R.id.id_start_btn);
		mStartBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (run) {
					// Only a positive count reaches the server; zero shows the hint dialog
					// instead.
					if (times > 0) {
						getSign();
					} else {
						dialogHint.setText("很遗憾，您已经没有抽奖机会了！");
						dialogHint.show();
					}
				}
			}
		});

		findViewById(R.id.btn_record).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new IntentToOther(LuckDrawActivity.this, RecordActivity.class,
						null);
			}
		});

		findViewById(R.id.txt_meeting).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				new IntentToOther(LuckDrawActivity.this, RuleActivity.class,
						bundle);
			}
		});
	}

	private void initHeader() {
		findViewById(R.id.rl_header_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	/**
	 * A one-shot one-second timer with no per-tick work, started right after the wheel begins
	 * spinning. It asks the wheel to end only if the wheel reports it is running and not already
	 * ending, and only then does it chain `cdtnext`.
	 */
	CountDownTimer cdt = new CountDownTimer(1000, 100) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			if (mLuckyPanView.isStart()) {
				if (!mLuckyPanView.isShouldEnd()) {
					mLuckyPanView.luckyEnd();
					cdtnext.start();
				}
			}

		}
	};

	/**
	 * Runs 2.2 seconds after the wheel is told to end. It reopens the start button and shows the
	 * message that the last draw request stored.
	 */
	CountDownTimer cdtnext = new CountDownTimer(2200, 200) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			run = true;
			dialogHint.setText(message);
			dialogHint.show();
		}

	};

	/**
	 * Shared between `GetSignTask`, which clears it before sending and fills it from the response,
	 * and `cdtnext`, which shows it once the spin ends. Null after the task means no response
	 * could be read.
	 */
	private String message = null;

	/**
	 * 开始抽奖
	 */
	private void getSign() {
		if (comFunction.isWiFi_3G(this)) {
			// A non-null task means a draw request is already in flight, so repeated taps cannot
			// send duplicate draws; the field is cleared in `onPostExecute`.
			if (getSignTask == null) {
				getSignTask = new GetSignTask();
				getSignTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * Posts the stored user id, token and meeting id. The Integer result is always null: `code`,
	 * `message` and `lotteryid` carry the outcome to `onPostExecute`.
	 */
	private class GetSignTask extends AsyncTask<Void, Void, Integer> {

		private String code;
		private int lotteryid;
		private JSONObject jobj;

		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			message = null;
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
					"Credit/get_lottery_product", paramsList,
					LuckDrawActivity.this);
			if (result == null) {
				// A null response leaves `message` null, which `onPostExecute` reports as a
				// network failure.
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				lotteryid = Integer.parseInt(jobj.getString("lotteryid"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so the next tap can start a new request whatever the outcome.
			getSignTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Spins the wheel only if it is not already turning; the count, label, timer
					// and `run` change only in that case.
					if (!mLuckyPanView.isStart()) {
						mLuckyPanView.luckyStart(lotteryid);
						times--;
						txt_luck_times.setText("" + times);
						cdt.start();
						run = false;
					}

				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// 退出
					outLogin();
				} else {
					comFunction.toastMsg(message,
							LuckDrawActivity.this);
				}

			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						LuckDrawActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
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
		// Cancels the pending request and both timers so their callbacks do not act on this
		// finished screen or its dialogs.
		if (getSignTask != null) {
			getSignTask.cancel(true);
			getSignTask = null;
		}
		cdt.cancel();
		cdtnext.cancel();
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
}
