/*
 * Loads the "url" extra into a WebView with JavaScript and DOM storage enabled. A progress bar
 * follows the load, and the header shows the "name" extra or else the page's own title. The back
 * key first steps back through the page history before leaving the screen, and the WebView is
 * destroyed when the screen goes away.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;
import com.umeng.analytics.MobclickAgent;

/**
 * 网页：打开 "url"，标题为 "name"，没有名称时用网页自己的标题
 */
public class WebActivity extends Activity {

	private TextView tv_title;
	private WebView mWebView;
	private ProgressBar progress;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_web_x);
		// Without extras, url stays empty and name stays null.
		String url = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url", "");
			name = extras.getString("name", "");
		}
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(name);
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progress = (ProgressBar) findViewById(R.id.progress_web);
		mWebView = (WebView) findViewById(R.id.web_context);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 只在本页打开网页地址，其它协议交给系统
				return !(url.startsWith("http://") || url.startsWith("https://"));
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// The bar hides at 100 and shows again as soon as a new load reports a lower
				// value.
				progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The page's title is used only when no usable name was passed in.
				if (!Regular.stringIsNotEmpty(name) && title != null) {
					tv_title.setText(title);
				}
			}
		});
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先在网页里后退
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			// The event is consumed here. With no history left, the default handling runs and the
			// screen finishes.
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, while the activity is still valid.
		mWebView.destroy();
		super.onDestroy();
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
