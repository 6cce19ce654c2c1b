/*
 * Shows an expert's specialty and introduction, passed in as the "skill" and "introduce" extras.
 * onCreate reads them, then initBodyer puts each into its own TextView through setText, which
 * falls back to a placeholder string.
 */
package com.telbetro.yinongbao.activity.expert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;

/**
 * 专家-擅长/简介
 */
public class ExperIntroduceActivity extends Activity {

	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView tv_exper_introduce_skill,tv_exper_introduce_introduce;
	private String skill,introduce;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_exper_introduce);
		// With no extras, getExtras() is null and the exception is swallowed; both fields stay
		// null and show the placeholder.
		try {
			skill = getIntent().getExtras().getString("skill");
			introduce = getIntent().getExtras().getString("introduce");
		} catch (Exception e) {
		}
		initHeader();
		initBodyer();
	}
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.label_exper_detail_introduce));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExperIntroduceActivity.this.finish();
			}
		});
				
	}
	private void initBodyer(){
		tv_exper_introduce_skill=(TextView) findViewById(R.id.tv_exper_introduce_skill);
		tv_exper_introduce_introduce=(TextView) findViewById(R.id.tv_exper_introduce_introduce);
		setText(tv_exper_introduce_skill,skill);
		setText(tv_exper_introduce_introduce,introduce);

	}
	private void setText(TextView tv,String value){
		// Any value that Regular.stringIsNotEmpty rejects is shown as the has_null string instead.
		if (Regular.stringIsNotEmpty(value)) {
			tv.setText(value);
		}else {
			tv.setText(getString(R.string.has_null));
		}		
	}
}
