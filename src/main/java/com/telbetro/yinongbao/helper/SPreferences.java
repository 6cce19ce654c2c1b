/*
 * Wraps one private SharedPreferences file that holds both login user data and app settings; every
 * write commits synchronously. clearUser removes every key not listed in SETTINGS, so location,
 * text size and first-run values survive logout.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地保存的数据：登录用户信息和应用设置
 */
public class SPreferences {
	private static final String NAME = "yinongbao";
	/** 退出登录时保留的应用设置 */
	private static final List<String> SETTINGS = Arrays.asList("agree", "size", "isFirst",
			"province", "city", "town", "datetime", "mPosition");

	private SharedPreferences sp;

	public SPreferences(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public SharedPreferences getSp() {
		return sp;
	}

	/** 取字符串，没有时返回 "" */
	public String getStringValues(String key) {
		return sp.getString(key, "");
	}

	public void updateSp(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void updateSp(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/** 清除登录用户的信息，保留应用设置 */
	public void clearUser() {
		SharedPreferences.Editor editor = sp.edit();
		// Keys are read from getAll, and the removals are batched in one editor and applied by the
		// single commit below.
		for (String key : sp.getAll().keySet()) {
			if (!SETTINGS.contains(key)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public void putCity(String city, String province, String town) {
		// All three location keys are written together, so getCity can use the city key alone to
		// tell whether a location was saved.
		sp.edit().putString("city", city).putString("province", province).putString("town", town).commit();
	}

	/** 保存的城市（province、city、town），没有保存过时返回 null */
	public Map<String, String> getCity() {
		// Only the presence of the city key decides; province and town fall back to empty strings.
		if (!sp.contains("city")) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("province", sp.getString("province", ""));
		map.put("city", sp.getString("city", ""));
		map.put("town", sp.getString("town", ""));
		return map;
	}

	public void putIsFirst(String isFirst) {
		sp.edit().putString("isFirst", isFirst).commit();
	}

	/** 保存的版本号，没有时返回 null */
	public String getIsFirst() {
		// Defaults to null rather than "", so a value that was never saved can be told apart.
		return sp.getString("isFirst", null);
	}
}
