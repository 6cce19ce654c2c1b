/*
 * Full-screen pager for viewing image URLs passed in the "image" extra, starting at "curPosition",
 * with an optional parallel "image2" list. The "type" extra sets up the header: types 0 and 2 hide
 * the delete button, type 1 hides the download button, and type 2 returns no result. Deleting
 * removes the current entry from urls, urls2 and the PhotoView list together. Leaving through back
 * or the left button hands the edited lists back with result code 1. Downloading checks storage
 * permissions on API 23 and above, then saves the current image on a background thread and reports
 * through handler on the main thread.
 */
package com.telbetro.yinongbao.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.view.HackyViewPager;
import com.telbetro.yinongbao.view.photoview.PhotoView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckImageActivity extends Activity {
	private List<String> urls, urls2;
	private HackyViewPager viewPager;
	private int curPosition;
	private ImageLoader mImageLoader;
	private List<PhotoView> list_view;
	private TextView tv_number;
	private RelativeLayout rl_left, rl_right,rl_download;
	private int size;
	private int type = 0;
	private File file;
	private static final int MY_PERMISSION_REQUEST_CODE = 10000;
	private ProgressDialog mSaveDialog = null;
	/**
	 * The handler is created on the UI thread, so handleMessage runs there. what 0 means the image
	 * was saved and any other value means failure. download() assigns mSaveDialog before starting
	 * the thread, so the dialog exists by the time a message arrives.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				mSaveDialog.dismiss();
				comFunction.toastMsg("图片下载成功！", CheckImageActivity.this);
				//发送广播通知系统扫描sd卡
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// The download thread assigns file before it sends message 0, so the scan targets
				// the image just written.
				intent.setData(Uri.fromFile(file));
				sendBroadcast(intent);
			} else {
				mSaveDialog.dismiss();
				comFunction.toastMsg("图片下载失败！", CheckImageActivity.this);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_image_check);
		list_view = new ArrayList<PhotoView>();
		try {
			// Both ints default to 0 when their extras are missing.
			curPosition = getIntent().getIntExtra("curPosition", 0);
			type = getIntent().getIntExtra("type", 0);
			urls = getIntent().getStringArrayListExtra("image");
		} catch (Exception e) {
		}
		try {
			// urls2 is optional and stays null when absent. Every later use checks it for null
			// first.
			urls2 = getIntent().getStringArrayListExtra("image2");
		} catch (Exception e) {
		}
		initHeader();
		initBodyer();
	}

	private void initHeader() {
		rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		tv_number = (TextView) findViewById(R.id.tv_number);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		rl_download = (RelativeLayout) findViewById(R.id.rl_download);
		// Header buttons by type: 0 and 2 show only download, 1 shows only delete, and any other
		// value shows both.
		if (type == 0 || type == 2) {
			rl_right.setVisibility(View.GONE);
		} else {
			rl_right.setVisibility(View.VISIBLE);
		}

		if (type == 1){
			rl_download.setVisibility(View.GONE);
		}else {
			rl_download.setVisibility(View.VISIBLE);
		}
		rl_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish2Back();
			}
		});
		rl_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog();
			}
		});
		rl_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runtime permission requests exist only from API 23. Below that, download starts
				// at once.
				if (Build.VERSION.SDK_INT >= 23) {
					showDialogTipUserRequestPermission();
				}else {
					download();
				}

			}
		});
	}

	/**
	 * 获取图片的名字
	 * @param url  	图片链接
	 */

	public static String getFileName(String url) {
		URL myURL;
		String filename = "";
		try {//通过HTTP协议请求实现连接负责的读取操作
			myURL = new URL(url);
			// Opens a connection only to read the response headers. This is a network call, and
			// here it runs on the download thread.
			URLConnection conn = myURL.openConnection();
			if (conn == null) {
				return null;
			}
			Map<String, List<String>> hf = conn.getHeaderFields();
			if (hf == null) {
				return null;
			}
			Set<String> key = hf.keySet();
			if (key == null) {
				return null;
			}
			boolean flag = false;
			// Scans each header's values for "filename" and stops after the header holding the
			// first match. For example, "attachment; filename=a.jpg" becomes "=a.jpg" after the
			// keyword and "a.jpg" after the "=".
			for (Iterator<String> it = key.iterator(); it.hasNext() && !flag; ) {
				String skey = it.next();
				List<String> values = hf.get(skey);
				for (String value : values) {
					try {//转码
						// Re-reads the header bytes, taken as ISO-8859-1, as GBK so that names
						// sent in that encoding decode correctly.
						value = new String(value.getBytes("ISO-8859-1"), "GBK");
						int location = value.indexOf("filename");
						if (location >= 0) {
							value = value.substring(location + "filename".length());
							filename = value.substring(value.indexOf("=") + 1);
							flag = true;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (filename == null || "".equals(filename)) {//如果获取不到文件名称
			// When no name is found, the last path segment is used instead: ".../p/a.jpg" gives
			// "a.jpg".
			filename = url.substring(url.lastIndexOf("/") + 1);
		}
		return filename;
	}

	// 从inputstream 中读取数据，并写到本地文件。
	public static void readAsFile(InputStream inputStream, File outputFile) throws Exception {
		FileOutputStream outputStream = new FileOutputStream(outputFile);
		// Copies in 1 KB chunks. read returns -1 at the end of the stream, and only the i bytes
		// actually read are written.
		byte[] temp = new byte[1024];
		int i = 0;
		while ((i = inputStream.read(temp)) != -1) {
			outputStream.write(temp, 0, i);
		}
		outputStream.close();
		inputStream.close();
	}


	private void delete() {
		// The lists share indices, so the same position is removed from each one.
		urls.remove(curPosition);
		list_view.remove(curPosition);
		if (null != urls2) {
			urls2.remove(curPosition);
		}
		// size is refreshed so the page listener shows the new total.
		size = urls.size();
		if (urls.size() > 0) {
			// Because getItemPosition returns POSITION_NONE, this call makes the pager rebuild its
			// pages from the shortened list.
			viewPager.getAdapter().notifyDataSetChanged();
			tv_number.setText(getString(R.string.tv_header_image_number)
					.replace("$t_number$", (curPosition + 1) + "")
					.replace("$m_number$", urls.size() + ""));
		} else {
			// When the last image is deleted, the screen closes and returns the empty list.
			finish2Back();
		}
	}

	private void dialog() {
		// The positive button is labelled cancel and does nothing. The negative button, labelled
		// sure, runs delete, and any exception it throws is swallowed.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_del_photo_title))
				.setMessage(getString(R.string.dialog_del_photo_message))
				.setPositiveButton(R.string.cancle, null)
				.setNegativeButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									delete();
								} catch (Exception e) {
								}
							}
						}).create().show();
	}

	private void initBodyer() {
		viewPager = (HackyViewPager) findViewById(R.id.vp_bigimage);
		size = urls.size();
		// One PhotoView is created per URL up front. list_view then backs the adapter's page count
		// and views.
		for (int i = 0; i < size; i++) {
			PhotoView imageView = new PhotoView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			list_view.add(imageView);
		}
		viewPager.setAdapter(new MyAdapter());
		viewPager.setCurrentItem(curPosition);
		// Fills the $t_number$ and $m_number$ placeholders with the 1-based position and the
		// total, so position 0 of 5 shows 1 and 5.
		tv_number.setText(getString(R.string.tv_header_image_number)
				.replace("$t_number$", (curPosition + 1) + "")
				.replace("$m_number$", size + ""));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				tv_number.setText(getString(R.string.tv_header_image_number)
						.replace("$t_number$", (curPosition + 1) + "")
						.replace("$m_number$", size + ""));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	public class MyAdapter extends PagerAdapter {
		public MyAdapter() {
			// Configures the activity's single ImageLoader once, when initBodyer creates the
			// adapter.
			mImageLoader = new ImageLoader(CheckImageActivity.this);
			mImageLoader.setBackGround(R.drawable.cg_black);
			mImageLoader.setIS_WBIG(true);
			mImageLoader.setType(ImageView.ScaleType.FIT_CENTER);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return list_view.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mImageLoader.setIS_BIG(true);
			// All three branches make the same call.
			if (type == 0) {
				mImageLoader.DisplayImage(urls.get(position),
						list_view.get(position), false);
			} else if (type == 1) {
				mImageLoader.DisplayImage(urls.get(position), list_view.get(position), false);
			} else {
				mImageLoader.DisplayImage(urls.get(position),
						list_view.get(position), false);
			}
			list_view.get(position).setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(list_view.get(position), ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return list_view.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged discard and recreate every page,
			// which delete relies on.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its PhotoView, so identity comparison is enough.
			return view == (object);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back-key down event. The result is set before super handles the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish2Back();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finish2Back() {
		if (type != 2) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The casts hold because getStringArrayListExtra supplies ArrayList instances.
			bundle.putStringArrayList("image", (ArrayList<String>) urls);
			if (null != urls2) {
				bundle.putStringArrayList("image2", (ArrayList<String>) urls2);
			}
			intent.putExtras(bundle);
			// Result code 1 carries the possibly edited lists back to the caller.
			setResult(1, intent);
		}
		finish();
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showDialogTipUserRequestPermission() {
		// Downloads at once if both permissions are already granted. Otherwise it asks, and
		// onRequestPermissionsResult continues the flow.
		if(checkPermissionAllGranted(permissions)){
			download();
		}else {
			ActivityCompat.requestPermissions(CheckImageActivity.this, permissions, MY_PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 * 所需的所有权限是否存在
	 *
	 * @param permissions
	 */
	private boolean checkPermissionAllGranted(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(CheckImageActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_PERMISSION_REQUEST_CODE) {
			boolean geted = true;
			// The download starts only if every requested permission was granted. A denial ends
			// the flow silently.
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					geted = false;
					break;
				}
			}
			if (geted) {
				download();
			}

		}
	}



	/**
	 * Although declared after its first use, this instance field is set at construction, before
	 * any click can reach it.
	 */
	private String[] permissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private void download() {
		// The indeterminate dialog is shown before the thread starts so that handler can dismiss
		// it on either outcome.
		mSaveDialog = ProgressDialog.show(this, "保存图片", "图片正在保存中，请稍等...", true);
		//取得图片地址
		new Thread() {
			public void run() {
				try {
					// curPosition is read when the thread runs, so the image saved is the one
					// showing at that moment.
					String suffix = urls.get(curPosition);
					URL url=new URL(suffix);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(6000);
					// A non-200 status throws into the catch below. A connect timeout after 6000
					// ms also lands there, and the catch reports failure with message 1.
					if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new RuntimeException("请求url失败");
					InputStream inputStream = conn.getInputStream();
					// The name comes from getFileName, which opens a second connection just to
					// read headers.
					file = new File(Environment.getExternalStorageDirectory()+ "/download/"+ getFileName(suffix));
					readAsFile(inputStream, file);
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
}
