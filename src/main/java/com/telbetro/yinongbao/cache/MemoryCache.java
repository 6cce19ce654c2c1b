/*
 * Keeps one LRU bitmap cache per instance; callers reach it through getCache and do their own puts
 * and gets.
 */
package com.telbetro.yinongbao.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存，最多占用可用内存的 1/8，键为图片地址
 */
public class MemoryCache {
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Size is counted in bytes so it matches the byte budget; a 100-pixel-tall bitmap with
			// 400 bytes per row counts as 40,000.
			return value.getRowBytes() * value.getHeight();
		}
	};

	public LruCache<String, Bitmap> getCache() {
		return cache;
	}
}
