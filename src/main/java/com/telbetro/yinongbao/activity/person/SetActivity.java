package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.AboutActivity;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置
 */
public class SetActivity extends Activity implements View.OnClickListener {

	private TextView tv_title, tv_set_dark;
	private View btn_set_out;
	private SPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_set_x);
		sp = new SPreferences(this);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.set_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(this);
		findViewById(R.id.tv_set_account).setOnClickListener(this);
		findViewById(R.id.tv_set_code).setOnClickListener(this);
		findViewById(R.id.tv_set_userhelp).setOnClickListener(this);
		findViewById(R.id.tv_set_size).setOnClickListener(this);
		findViewById(R.id.tv_set_help).setOnClickListener(this);
		findViewById(R.id.tv_set_feedback).setOnClickListener(this);
		findViewById(R.id.tv_set_about).setOnClickListener(this);
		findViewById(R.id.tv_set_contact).setOnClickListener(this);
		findViewById(R.id.tv_set_agreement).setOnClickListener(this);
		findViewById(R.id.tv_set_privacy).setOnClickListener(this);
		// 深色模式跟随系统设置
		tv_set_dark = (TextView) findViewById(R.id.tv_set_dark);
		tv_set_dark.setText(getString(DarkHelper.getDarkModeStatus(this) ? R.string.set_x_dark_on
				: R.string.set_x_dark_off));
		tv_set_dark.setOnClickListener(this);
		btn_set_out = findViewById(R.id.btn_set_out);
		btn_set_out.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.rl_header_back:
			finish();
			break;
		case R.id.tv_set_account:
			if (LoginCheck.isLogin(this)) {
				new IntentToOther(this, AccountSetActivity.class, null);
			}
			break;
		case R.id.tv_set_code:
			if (LoginCheck.isLogin(this)) {
				new IntentToOther(this, CodeActivity.class, null);
			}
			break;
		case R.id.tv_set_userhelp:
			if (LoginCheck.isLogin(this)) {
				new IntentToOther(this, PersonUserHelpActivity.class, null);
			}
			break;
		case R.id.tv_set_size:
			new IntentToOther(this, WebSiteSetActivity.class, null);
			break;
		case R.id.tv_set_help:
			bundle.putInt("type", 1);
			new IntentToOther(this, HelpCenterNextActivity.class, bundle);
			break;
		case R.id.tv_set_feedback:
			if (LoginCheck.isLogin(this)) {
				new IntentToOther(this, FeedBackActivity.class, null);
			}
			break;
		case R.id.tv_set_about:
			toAbout(AboutActivity.TYPE_ABOUT);
			break;
		case R.id.tv_set_contact:
			toAbout(AboutActivity.TYPE_CONTACT);
			break;
		case R.id.tv_set_agreement:
			toAbout(AboutActivity.TYPE_AGREEMENT);
			break;
		case R.id.tv_set_privacy:
			toAbout(AboutActivity.TYPE_JURISDICTION);
			break;
		case R.id.tv_set_dark:
			// 深色模式在系统的显示设置中切换，切换后各界面重建时 DarkHelper 按系统设置换主题
			startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
			break;
		case R.id.btn_set_out:
			final DialogChoose dialogChoose = new DialogChoose(this, R.style.dialog, getString(R.string.set_x_out_hint));
			dialogChoose.setSumbitClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogChoose.dismiss();
					sp.clearUser();
					comFunction.toastMsg(getString(R.string.set_x_out_done), SetActivity.this);
					finish();
				}
			});
			dialogChoose.show();
			break;
		}
	}

	private void toAbout(int type) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		new IntentToOther(this, AboutActivity.class, bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 只有登录后才能退出登录
		btn_set_out.setVisibility(LoginCheck.checkLogin(this) ? View.VISIBLE : View.GONE);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
