/*
 * Shows a three-page swipeable guide in a ViewPager. The pages are inflated once in initBodyer and
 * served again and again by GuideAdapter. The start button on the last page leaves the guide, and
 * it opens MainActivity only when the screen was launched with is_intent set to true.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：新版本第一次打开时显示，最后一页进入主页
 */
public class GuideActivity extends Activity {

	private ViewPager mViewPager;
	private List<View> pageViews;
	/** 是否从欢迎页进入，是则结束时打开主页 */
	private boolean is_intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_guide_x);
		// With no extras, is_intent stays false, so toMain only closes the guide.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			is_intent = extras.getBoolean("is_intent");
		}
		initBodyer();
	}

	private void initBodyer() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager_guide);
		pageViews = new ArrayList<View>();
		pageViews.add(getLayoutInflater().inflate(R.layout.view_guide_x_01, null));
		pageViews.add(getLayoutInflater().inflate(R.layout.view_guide_x_02, null));
		View last = getLayoutInflater().inflate(R.layout.view_guide_x_03, null);
		pageViews.add(last);
		Button btn_start = (Button) last.findViewById(R.id.btn_guide_start);
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMain();
			}
		});
		// The adapter is set only after pageViews is filled, because getCount reads that list's
		// size.
		mViewPager.setAdapter(new GuideAdapter());
	}

	private void toMain() {
		// When the guide was opened from somewhere other than the welcome flow, finishing simply
		// returns to the previous screen.
		if (is_intent) {
			new IntentToOther(this, MainActivity.class, null);
		}
		finish();
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the View itself, so an identity check matches the value that
			// instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same View instance is added again whenever its page is re-created. destroyItem
			// must remove it first, because adding a view that already has a parent throws.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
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
}
