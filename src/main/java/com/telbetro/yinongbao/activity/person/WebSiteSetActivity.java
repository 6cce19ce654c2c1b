/*
 * Shows a sample page in a WebView and lets the user pick one of five text sizes by tapping one of
 * five images, applying the choice to the WebView and saving it in preferences under "size".
 * initWeb loads the content first, then initSet fetches the WebView settings and the preferences,
 * and init reads the saved index, marks the matching image and applies it. The index in fontSize
 * and the image list are shared between the click listeners and setWebsite. The image for the
 * current size is kept disabled, and each tap re-enables the previous one.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.WebHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/***
 * 字体大小设置
 */
public class WebSiteSetActivity extends Activity {
	private RelativeLayout rl_back;
	private TextView tv_title;

	private WebView mWebView;
	private WebSettings settings;
	private SPreferences iSPreferences;
	private List<ImageView> img_list;
	/**
	 * Index from 0 to 4, used both into img_list and in the setWebsite switch; 2 maps to NORMAL
	 * and is the default when nothing is saved.
	 */
	int fontSize = 2;// 当前字体大小

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_web_site_set);
		initHeader();
		initBorder();
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_title_web_site_set));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBorder() {
		mWebView = (WebView) findViewById(R.id.webview);
		initWeb();
		// settings and iSPreferences must both be assigned before init runs, because init calls
		// setWebsite, which uses both.
		initSet();
	}

	private void initSet() {
		settings = mWebView.getSettings();
		iSPreferences = new SPreferences(this);
		init();
	}

	private void init() {
		img_list = new ArrayList<ImageView>();
		img_list.add((ImageView) findViewById(R.id.img_web_site_01));
		img_list.add((ImageView) findViewById(R.id.img_web_site_02));
		img_list.add((ImageView) findViewById(R.id.img_web_site_03));
		img_list.add((ImageView) findViewById(R.id.img_web_site_04));
		img_list.add((ImageView) findViewById(R.id.img_web_site_05));
		// The value is stored as a string because setWebsite writes fontSize back as text, for
		// example "3".
		String size = iSPreferences.getSp().getString("size", "2");
		fontSize = Integer.parseInt(size);
		// A disabled image marks the size now in use.
		img_list.get(fontSize).setEnabled(false);
		setWebsite();
		for (int j = 0; j < img_list.size(); j++) {
			// Copied into a final local so that each anonymous listener captures its own index.
			final int pos = j;
			img_list.get(j).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The old image must be re-enabled before fontSize is overwritten. For
					// example, with the current size 2 and a tap on image 4, image 2 is enabled,
					// image 4 is disabled, fontSize becomes 4 and the text becomes LARGEST.
					img_list.get(fontSize).setEnabled(true);
					img_list.get(pos).setEnabled(false);
					fontSize = pos;
					setWebsite();
				}
			});
		}
	}

	/**
	 * 设置webview显示的文字大小
	 */
	private void setWebsite() {
		switch (fontSize) {
		case 0:// 最小
			settings.setTextSize(WebSettings.TextSize.SMALLEST);
			break;
		case 1:// 小
			settings.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		case 2:// 标准
			settings.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case 3:// 大
			settings.setTextSize(WebSettings.TextSize.LARGER);
			break;
		case 4:// 最大
			settings.setTextSize(WebSettings.TextSize.LARGEST);
			break;
		}
		// Runs on every call, including the one at start-up, which saves the loaded value again
		// unchanged.
		iSPreferences.updateSp("size", fontSize + "");
	}

	private void initWeb() {
		WebHelper mWebHelper = new WebHelper(mWebView);
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.tv_web_site_set_context));
		// In dark mode, a style block is appended after the page content so that the background
		// and text colours follow the dark theme.
		if (DarkHelper.getDarkModeStatus(WebSiteSetActivity.this)) {
			sb.append("<style>body,html{background:rgb(18,18,18);color: rgba(255,255,255,0.7)}a,p,div{color: rgba(255,255,255,0.7)}</style>");
		}
		mWebHelper.setContent(sb.toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called in pairs from the matching lifecycle
		// methods.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
