package com.telbetro.yinongbao.cache;

import android.os.Environment;

/**
 * 文件存储的根目录
 */
public class CommonUtil {

	/** 有 SD 卡时为 SD 卡根目录，否则为手机存储的 data 目录（末尾不带 /） */
	public static String getRootFilePath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return Environment.getDataDirectory().getAbsolutePath() + "/data";
	}
}
