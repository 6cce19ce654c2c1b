/*
 * Helpers for uploads and bitmap loading. uploads builds a multipart/form-data body by hand,
 * streaming the text fields and then the files between parts marked by a random boundary, and
 * reads the reply with comFunction.readString; every failure returns null. getSmallBitmap decodes
 * a file twice, first only for its size, then with a power-of-two sample size from
 * calculateInSampleSize.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 文件上传与图片处理
 */
public class httpUtil {

	/**
	 * 以 multipart/form-data 方式提交参数（每项 key、value）和文件（字段名 file），返回结果字符串，失败返回 null
	 */
	public static String uploads(List<HashMap<String, String>> listMap, List<String> listFiles, String url, Context context) {
		// A random boundary makes it unlikely that the same text appears inside any part.
		String boundary = "----" + UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Chunked mode streams the files without knowing the total length and without
			// buffering the whole body.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (listMap != null) {
				for (HashMap<String, String> map : listMap) {
					String value = map.get("value") == null ? "" : map.get("value");
					// Each map supplies one part, named by its "key" entry; a missing value is
					// sent as an empty string.
					out.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + map.get("key") + "\"\r\n"
							+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
					out.write(value.getBytes("UTF-8"));
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			if (listFiles != null) {
				for (String path : listFiles) {
					File file = new File(path);
					// The MIME type is guessed from the file extension, with
					// application/octet-stream when no guess is made.
					String type = URLConnection.guessContentTypeFromName(file.getName());
					out.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
							+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
					FileInputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					int n;
					try {
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
					} finally {
						in.close();
					}
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			// The closing boundary ends in two extra dashes, which marks the end of the multipart
			// body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return comFunction.readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 按目标宽高压缩读取本地图片
	 */
	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative target turns off downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Example: a 4000x3000 image with a target of 1000x700 doubles to 2 (2000x1500 still
		// fits), then to 4 (1000x750 still fits), and stops before 8 (500 is below 1000), so it
		// decodes at 1000x750.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
