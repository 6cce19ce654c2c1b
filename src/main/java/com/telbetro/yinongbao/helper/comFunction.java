/*
 * Static helpers shared across screens: form POST requests that return the response text, toasts,
 * network checks, input checks, directory creation, opening the download database, and a timestamp
 * string. Both getDataFromServer overloads lead to one implementation that encodes the parameters,
 * posts them, and reads the body with readString, which httpUtil also reuses. Every failure in a
 * request becomes a null result instead of an exception.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.unit.HttpPostUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 公共函数：网络请求、提示、网络状态、数据库等
 */
public class comFunction {

	/**
	 * 以表单方式提交到 app_web_url + path，返回结果字符串，失败返回 null
	 */
	public static String getDataFromServer(String path, List<HttpPostUnit> params, Context context) {
		// The base URL comes from the app_web_url string resource.
		return getDataFromServer(context.getString(R.string.app_web_url), path, params, context);
	}

	/**
	 * 以表单方式提交到 url + path，返回结果字符串，失败返回 null
	 */
	public static String getDataFromServer(String url, String path, List<HttpPostUnit> params, Context context) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (HttpPostUnit unit : params) {
					// Example: name a with value "x y" and name b with a null value give a=x+y&b=.
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(unit.getName(), "UTF-8")).append('=');
					sb.append(URLEncoder.encode(unit.getValue() == null ? "" : unit.getValue(), "UTF-8"));
				}
			}
			// The body is encoded first, so its exact byte length can be declared for fixed-length
			// streaming.
			byte[] body = sb.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url + path).openConnection();
			// Connecting times out after 15 seconds and reading after 30.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection is released on every path, including the early returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Package-private so httpUtil reads responses the same way; it closes the stream and decodes
	 * the whole body as UTF-8.
	 */
	static String readString(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toString("UTF-8");
	}

	/**
	 * 提示信息
	 */
	public static void toastMsg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 是否有可用网络（WiFi 或 移动网络）
	 */
	public static boolean isWiFi_3G(Context context) {
		// Any connected active network counts, whatever its type.
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否是 WiFi 网络
	 */
	public static boolean isWiFi(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 当前是否是 WiFi 网络
	 */
	public static boolean isWifi(Context context) {
		// Same result as isWiFi; both spellings are public.
		return isWiFi(context);
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 是否为空或只有空格
	 */
	public static boolean isNullorSpace(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 验证手机号（11位，1开头）
	 */
	public static boolean isMobile(String mobile) {
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile.trim());
	}

	/**
	 * 创建目录
	 */
	public static void mkFilePath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 打开（或创建）视频下载记录的数据库，并建好下载线程表 thread_info
	 */
	public static SQLiteDatabase dbOpen(Context context) {
		// The file name comes from the app_path_db resource. CREATE_TABLE runs on every open, so
		// the statement has to succeed when the table already exists.
		SQLiteDatabase db = context.openOrCreateDatabase(context.getString(R.string.app_path_db),
				Context.MODE_PRIVATE, null);
		db.execSQL(ThreadDAOImple.CREATE_TABLE);
		return db;
	}

	/**
	 * 当前时间，如 20240101120000
	 */
	public static String getTime() {
		// Fourteen digits from year down to second, so the values sort in time order as plain
		// strings.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}
}
