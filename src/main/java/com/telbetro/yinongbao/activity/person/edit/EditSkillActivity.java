/*
 * Shows a skill text passed in as the "data" extra, read-only, under a header whose back button
 * closes the screen. If the text is non-empty, it is placed inside ll_border and the empty-state
 * view is hidden. Otherwise ll_border is hidden and the empty-state view is shown.
 */
package com.telbetro.yinongbao.activity.person.edit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;

public class EditSkillActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView tv_edit_skill;
	private View ll_border, tv_edit_skill_none;
	private String data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_edit_skill);
		initHeader();
		// Read without a default and handed straight to Regular.stringIsNotEmpty, which decides
		// which of the two views is visible.
		data = getIntent().getExtras().getString("data");
		tv_edit_skill = (TextView) findViewById(R.id.tv_edit_skill);
		ll_border = findViewById(R.id.ll_border);
		tv_edit_skill_none = findViewById(R.id.tv_edit_skill_none);
		if (Regular.stringIsNotEmpty(data)) {
			tv_edit_skill.setText(data);
			ll_border.setVisibility(View.VISIBLE);
			tv_edit_skill_none.setVisibility(View.GONE);
		} else {
			ll_border.setVisibility(View.GONE);
			tv_edit_skill_none.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.text_edit_skill_title));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
