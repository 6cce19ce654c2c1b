/*
 * Collects a search keyword and forwards it to the result screen chosen by the caller's "type"
 * extra. onCreate reads that extra once into type. Tapping the search icon trims the edit text,
 * and clickButton builds a bundle whose keys depend on type before closing this screen. Touches
 * are intercepted so that a press outside the focused emoji-filtering edit field hides the soft
 * keyboard.
 */
package com.telbetro.yinongbao.activity.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.pest.PestTypeActivity;
import com.telbetro.yinongbao.activity.video.VideoTypeActivity;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

/**
 * 搜索
 */
public class SearchActivity extends Activity implements View.OnClickListener {

	/**
	 * Values the caller puts in the "type" extra; each one selects one branch of clickButton.
	 */
	public static final int FROM_MESSAGE = 0;// 资讯
	public static final int FROM_PEST = 1;// 病虫害
	public static final int FROM_VIDEO = 2;// 农技视频
	public static final int FROM_KNOWLEDGE = 3;// 知识讲堂
	public static final int FROM_EXPERT = 4;// 问农专家
	public static final int FROM_HOSPITAL = 5;// 植保医院
	public static final int FROM_BUSINESS = 6;// 商家

	private RelativeLayout rl_header_back;
	private ImageView img_search;
	private ContainsEmojiEditText edit_header_title;

	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_search);
		initBorder();
	}

	private void initBorder() {
		rl_header_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		img_search = (ImageView) findViewById(R.id.img_search);
		edit_header_title = (ContainsEmojiEditText) findViewById(R.id.edit_header_title);

		// Bundle.getInt returns 0 when "type" is absent, which selects FROM_MESSAGE.
		type = getIntent().getExtras().getInt("type");

		rl_header_back.setOnClickListener(this);
		img_search.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_header_back:
			finish();
			break;
		case R.id.img_search:
			clickButton(edit_header_title.getText().toString().trim());
			break;
		}
	}

	/**
	 * An empty keyword only shows a toast and keeps the screen open. Otherwise the bundle is
	 * handed to IntentToOther with the target class, and this screen finishes even when type
	 * matches no case and nothing is forwarded.
	 */
	private void clickButton(String keyword) {
		Bundle bundle = new Bundle();
		if (Regular.stringIsNotEmpty(keyword)) {
			switch (type) {
			case FROM_MESSAGE:
				bundle.putString("keyword", keyword);
				new IntentToOther(this, SearchMessageActivity.class, bundle);
				break;
			// The pest and video screens take type 1, an empty id and the keyword under "search"
			// rather than "keyword".
			case FROM_PEST:
				bundle.putInt("type", 1);
				bundle.putString("id", "");
				bundle.putString("search", keyword);
				new IntentToOther(this, PestTypeActivity.class, bundle);
				break;
			case FROM_VIDEO:
				bundle.putInt("type", 1);
				bundle.putString("id", "");
				bundle.putString("search", keyword);
				new IntentToOther(this, VideoTypeActivity.class, bundle);
				break;
			case FROM_KNOWLEDGE:
				bundle.putString("keyword", keyword);
				new IntentToOther(this, SearchKnowledgeActivity.class, bundle);
				break;
			case FROM_EXPERT:
				bundle.putString("keyword", keyword);
				new IntentToOther(this, SearchExpertActivity.class, bundle);
				break;
			case FROM_HOSPITAL:
				bundle.putString("keyword", keyword);
				new IntentToOther(this, SearchHospitalActivity.class, bundle);
				break;
			case FROM_BUSINESS:
				bundle.putString("keyword", keyword);
				new IntentToOther(this, SearchBusinessActivity.class, bundle);
				break;
			}
			finish();
		} else {
			comFunction.toastMsg("请输入搜索内容", this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press decides whether to hide the keyboard. The event still goes through normal
		// dispatch afterwards, so the touched view receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when v is a ContainsEmojiEditText and the touch lies outside its window
	 * rectangle. Example: left 20, top 100, width 300 and height 50 give right 320 and bottom 150,
	 * so a touch at (200, 120) returns false and one at (200, 300) returns true. Edges count as
	 * outside because the comparisons are strict.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof ContainsEmojiEditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session reporting; each call here is matched by the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
