/*
 * Shows one expert's profile from the serializable ExperUnit passed under "unit", filling labelled
 * rows and hiding each row, together with its divider, when its value is empty. onCreate binds the
 * views in initBorder and configures the image loader before setData reads the unit. When identity
 * is "1", the rows show skill, company and position. Any other identity shows the forum in the
 * first row instead and always hides company and position. The city and introduction rows apply to
 * both cases.
 */
package com.telbetro.yinongbao.activity.expert.page;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.unit.exper.ExperUnit;

/**专家详情-详情界面
 */
public class ExpertDetailContentActivity extends Activity{

	private TextView tv_title;
	private ExperUnit unit;
	
	private ImageView iv_person_photo;
	private TextView iv_person_name;

	/**
	 * Each row NN is a text view tv_content_NN inside container lin_content_NN, and the
	 * view_content dividers are hidden together with their rows.
	 */
	private TextView tv_content_00,tv_content_01,tv_content_02,tv_content_03,tv_content_04;
	private View lin_content_00,lin_content_01,lin_content_02,lin_content_03,lin_content_04;
	private View view_content_01,view_content_02,view_content_03,view_content_04;
	private TextView tv_content_title_00;
	
	private ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_expert_detail_content);
		initHeader();
		// getSerializableExtra returns null when no "unit" was attached, and setData would then
		// throw on its first getter.
		unit = (ExperUnit) getIntent().getSerializableExtra("unit");
		imageLoader = new ImageLoader(this);
		// Configured before setData so that the avatar loaded there uses these settings.
		imageLoader.setIS_ROUND(true, 8.0F, false);
		initBorder();
		setData();
	}
	
	private void initHeader(){
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_expert_detail));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExpertDetailContentActivity.this.finish();
			}
		});
	}
	
	private void initBorder(){
		iv_person_photo = (ImageView) findViewById(R.id.iv_person_photo);
		iv_person_name = (TextView) findViewById(R.id.iv_person_name);
		
		tv_content_00 = (TextView) findViewById(R.id.tv_content_00);
		tv_content_01 = (TextView) findViewById(R.id.tv_content_01);
		tv_content_02 = (TextView) findViewById(R.id.tv_content_02);
		tv_content_03 = (TextView) findViewById(R.id.tv_content_03);
		tv_content_04 = (TextView) findViewById(R.id.tv_content_04);
		
		lin_content_00 = findViewById(R.id.lin_content_00);
		lin_content_01 = findViewById(R.id.lin_content_01);
		lin_content_02 = findViewById(R.id.lin_content_02);
		lin_content_03 = findViewById(R.id.lin_content_03);
		lin_content_04 = findViewById(R.id.lin_content_04);
		
		view_content_01 = findViewById(R.id.view_content_01);
		view_content_02 = findViewById(R.id.view_content_02);
		view_content_03 = findViewById(R.id.view_content_03);
		view_content_04 = findViewById(R.id.view_content_04);
		
		tv_content_title_00 = (TextView) findViewById(R.id.tv_content_title_00);
	}
	
	private void setData(){
		imageLoader.DisplayImage(unit.getAvatar(), iv_person_photo, false);
		iv_person_name.setText(unit.getName());
		// Only an identity of exactly "1" takes this branch; null or any other value goes to the
		// else.
		if ("1".equals(unit.getIdentity())) {
			if (Regular.stringIsNotEmpty(unit.getSkill())) {
				// The row-00 title is set only when there is a value; otherwise the row is hidden
				// and its layout title stays as it was.
				tv_content_title_00.setText(getString(R.string.tv_expert_detail_00));
				tv_content_00.setText(unit.getSkill());
			}else {
				lin_content_00.setVisibility(View.GONE);
				// Row 00 has no divider of its own, so view_content_01 is hidden along with it.
				view_content_01.setVisibility(View.GONE);
			}
			if (Regular.stringIsNotEmpty(unit.getCompany())) {
				tv_content_02.setText(unit.getCompany());
			}else {
				lin_content_02.setVisibility(View.GONE);
				view_content_02.setVisibility(View.GONE);
			}
			if (Regular.stringIsNotEmpty(unit.getPosition())) {
				tv_content_03.setText(unit.getPosition());
			}else {
				lin_content_03.setVisibility(View.GONE);
				view_content_03.setVisibility(View.GONE);
			}
		}else {
			if (Regular.stringIsNotEmpty(unit.getForum())) {
				tv_content_title_00.setText(getString(R.string.tv_expert_detail_05));
				tv_content_00.setText(unit.getForum());
			}else {
				lin_content_00.setVisibility(View.GONE);
				view_content_01.setVisibility(View.GONE);
			}
			lin_content_02.setVisibility(View.GONE);
			view_content_02.setVisibility(View.GONE);
			lin_content_03.setVisibility(View.GONE);
			view_content_03.setVisibility(View.GONE);
		}
		// Runs for both identities after the branch, so view_content_01 may already have been
		// hidden by the row-00 check.
		if (Regular.stringIsNotEmpty(unit.getResidecity())) {
			tv_content_01.setText(unit.getResidecity());
		}else {
			lin_content_01.setVisibility(View.GONE);
			view_content_01.setVisibility(View.GONE);
		}
		if (Regular.stringIsNotEmpty(unit.getIntroduce())) {
			tv_content_04.setText(unit.getIntroduce());
		}else {
			lin_content_04.setVisibility(View.GONE);
			view_content_04.setVisibility(View.GONE);
		}
	}
}
