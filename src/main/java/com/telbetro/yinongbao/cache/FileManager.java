package com.telbetro.yinongbao.cache;

/**
 * 图片文件缓存的目录（与 app_path_img 相同）
 */
public class FileManager {

	public static String getSaveFilePath() {
		return CommonUtil.getRootFilePath() + "/yinongbao/img/";
	}
}
