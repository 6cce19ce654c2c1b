/*
 * Sets the WebView's text size once in the constructor, then loads HTML fragments into it with
 * images scaled to fit.
 */
package com.telbetro.yinongbao.helper;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 在 WebView 中显示接口返回的 html 内容，字体大小按设置中保存的 size（0-4，默认 2）
 */
public class WebHelper {
	private static final WebSettings.TextSize[] SIZES = { WebSettings.TextSize.SMALLEST,
			WebSettings.TextSize.SMALLER, WebSettings.TextSize.NORMAL,
			WebSettings.TextSize.LARGER, WebSettings.TextSize.LARGEST };

	private WebView webView;

	public WebHelper(WebView webView) {
		this.webView = webView;
		String size = new SPreferences(webView.getContext()).getSp().getString("size", "2");
		try {
			// A non-numeric or out-of-range setting throws and falls back to NORMAL; for example,
			// "5" indexes past SIZES.
			webView.getSettings().setTextSize(SIZES[Integer.parseInt(size)]);
		} catch (Exception e) {
			webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		}
	}

	public void setContent(String content) {
		// The prepended style caps images at the view's width; a null body shows an empty page.
		String html = "<style>img{max-width:100%;height:auto}</style>" + (content == null ? "" : content);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
