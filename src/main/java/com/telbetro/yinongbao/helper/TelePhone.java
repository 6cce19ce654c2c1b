/*
 * Opens the dialer prefilled with the trimmed number through ACTION_DIAL, which does not place the
 * call.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 拨打电话（打开拨号界面）
 */
public class TelePhone {

	public static void call(String phone, Context context) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
		context.startActivity(intent);
	}
}
