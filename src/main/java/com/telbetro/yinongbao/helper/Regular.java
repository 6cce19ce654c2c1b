/*
 * Static string checks, plus a helper that reads the Wi-Fi MAC address; each check returns false
 * for null input.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.regex.Pattern;

/**
 * 字符串校验
 */
public class Regular {

	/** 不为 null、不为空（去掉空格后） */
	public static boolean stringIsNotEmpty(String str) {
		return str != null && str.trim().length() > 0;
	}

	/** 是否网址 */
	public static boolean stringIsUrl(String str) {
		// Leading and trailing spaces are trimmed first, but any whitespace inside the text makes
		// the match fail.
		return str != null && Pattern.matches("^(https?|ftp)://[^\\s]+$", str.trim());
	}

	/** 是否手机号 */
	public static boolean isMobileNO(String mobile) {
		// Requires exactly 11 digits, the first being 1 and the second 3 to 9; a number whose
		// second digit is 2 fails.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile.trim());
	}

	/** 超过 length 个字的截断并加省略号 */
	public static String getLimitString(int length, String str) {
		if (str == null) {
			return "";
		}
		if (str.length() > length) {
			// Example: length 3 with "abcdef" gives "abc…", so the ellipsis is added beyond the
			// limit.
			return str.substring(0, length) + "…";
		}
		return str;
	}

	/** 设备 Mac 地址，取不到时返回 "" */
	public static String getMacAddress(Context context) {
		try {
			// Any failure while reading, including a missing service, is caught, and the empty
			// string is returned.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
