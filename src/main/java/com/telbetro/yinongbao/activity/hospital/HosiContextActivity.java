/*
 * Shows a read-only text screen: onCreate applies DarkHelper, inflates the layout, sets a fixed
 * header title and fills the body TextView with the String extra "introduce" from the launching
 * Intent. The header's back area finishes the activity, and resume and pause are reported to
 * MobclickAgent.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.umeng.analytics.MobclickAgent;

public class HosiContextActivity extends Activity {

	/** 返回按钮 */
	private RelativeLayout rl_back;
	/** 标题 */
	private TextView tv_title;

	/** 单位介绍文本 */
	private TextView txt_hosi_context_main;

	/************************ 跳转传值 **************************/
	/** 单位介绍 */
	private String introduce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_context);
		initHeader();

		this.txt_hosi_context_main = (TextView) findViewById(R.id.txt_hosi_context_main);

		Intent it = getIntent();
		// If the Intent has no "introduce" extra, getStringExtra returns null and setText(null)
		// leaves the TextView empty instead of failing.
		this.introduce = it.getStringExtra("introduce");
		this.txt_hosi_context_main.setText(introduce);
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		this.rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		this.tv_title = (TextView) findViewById(R.id.tv_header_title);

		this.tv_title.setText(getString(R.string.hosi_context_tytle));

		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void onResume() {
		super.onResume();
		// Each MobclickAgent.onResume here is matched by the MobclickAgent.onPause call below, so
		// the analytics calls stay paired with the activity lifecycle.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
