/*
 * Keeps downloads registered by URL and, on a broadcast received while on WiFi, restarts each one
 * through DownloadService and forgets them all. setUrls adds an entry for a URL or replaces the
 * one already there.
 */
package com.telbetro.yinongbao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.VideoDownUnit;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络变化监听：下载因网络中断暂停后，连上 WiFi 时继续下载
 */
public class DownloadReceiver extends BroadcastReceiver {

	private Context context;
	/** 因出错暂停的下载，按地址保存 */
	private Map<String, VideoDownUnit> urls = new HashMap<String, VideoDownUnit>();

	public void setView(Context context) {
		this.context = context;
	}

	public void setUrls(String url, VideoDownUnit unit) {
		urls.put(url, unit);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The context from setView takes precedence; the broadcast's context is used only when
		// none was set.
		if (this.context == null) {
			this.context = context;
		}
		// Nothing starts off WiFi, and the entries stay for a later broadcast.
		if (urls.isEmpty() || !comFunction.isWiFi(this.context)) {
			return;
		}
		for (VideoDownUnit unit : urls.values()) {
			Intent service = new Intent(this.context, DownloadService.class);
			service.putExtra("video", unit);
			// From Android O on, startForegroundService is used to start the service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				this.context.startForegroundService(service);
			} else {
				this.context.startService(service);
			}
		}
		// Cleared after all starts, so each registered entry is restarted once.
		urls.clear();
	}
}
