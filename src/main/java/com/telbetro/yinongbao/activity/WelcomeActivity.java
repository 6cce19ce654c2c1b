/*
 * Splash screen that requires the user's agreement before anything else runs. The agreement is
 * remembered in preferences as "ok". Once the user agrees, the app may ask for runtime
 * permissions, and then doBackup starts push, clears the image cache and creates storage folders.
 * After two seconds doBackup opens either the main screen or the guide screen, depending on
 * whether the stored version matches the installed versionName.
 */
package com.telbetro.yinongbao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.baidu.android.pushservice.PushManager;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.UmInitConfig;
import com.telbetro.yinongbao.cache.CommonUtil;
import com.telbetro.yinongbao.dialog.DialogAgree;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;

public class WelcomeActivity extends Activity {
	/**
	 * Only this code is handled in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_REQUEST_CODE = 10000;
	private SPreferences sp;
	/**
	 * Holds the version value read from preferences in doBackup and compared with the installed
	 * versionName when the delay ends.
	 */
	private String isFirst = null;
	private String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//解决splash按home键切换后重新取回重新启动
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_welcome);
		sp = new SPreferences(this);
		String splash = sp.getStringValues("agree");
		// Only the exact value "ok" skips the dialog; a stored "false" from an earlier refusal
		// shows the dialog again.
		if(splash.equals("ok")){
			doBackup();
		}else{
			// Starts false so that any dismissal other than the submit button, such as back,
			// counts as refusal.
			agree = false;
			final DialogAgree dialogAgree = new DialogAgree(this);
			dialogAgree.setSumbitClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					agree=true;
					UmInitConfig umInitConfig = new UmInitConfig();
					umInitConfig.UMinit(getApplicationContext()); //在点击同意后才进行友盟统计初始化
					dialogAgree.dismiss();
				}
			});
			// Both outcomes end here: the submit click sets agree and then dismisses, while any
			// other dismissal stores "false" and closes the screen.
			dialogAgree.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (agree){ //选择同意
						sp.updateSp("agree", "ok");
						// Runtime permission requests only apply from Android 6 (M) on; older
						// versions go straight on.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							showDialogTipUserRequestPermission();
						} else {
							doBackup();
						}
					} else {
						sp.updateSp("agree", "false");
						finish();
					}

				}
			});
			dialogAgree.show();
		}

	}

	//动态权限申请
	private void showDialogTipUserRequestPermission() {
		if (checkPermissionAllGranted(permissions)) {
			doBackup();
			return;
		}
		// The answer arrives asynchronously in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
	}
	
	/**
	 * 检查所有权限是否都成功授权
	 */
	private boolean checkPermissionAllGranted(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// 只要有一个权限没有被授予, 则直接返回 false
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case MY_PERMISSION_REQUEST_CODE:
			// grantResults is not checked, so the app proceeds even if the user denied some or all
			// permissions.
			doBackup();
			break;
		}
	}
	/**
	 * 保存资料
	 */
	private void doBackup() {
		//初始化
		PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");

		com.telbetro.yinongbao.cache.ImageLoader imageLoader = new com.telbetro.yinongbao.cache.ImageLoader(
				WelcomeActivity.this);
		try {
			imageLoader.clearCache();
		} catch (Exception e) {

		}

		isFirst = sp.getIsFirst();
		// On the first run "1" is saved, but the local isFirst stays null, so the check after the
		// delay fails and the guide is shown.
		if (isFirst == null) {
			sp.putIsFirst("1");
		}
		setDataBase();
		// The 2000 ms delay keeps the splash visible before routing.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// For example, stored "1.0" with versionName "1.1" leads to the guide and saves
				// "1.1", so the next launch goes straight to the main screen.
				if (getVsion().equals(isFirst)) {
					// 同一个版本，直接进入主页
					new IntentToOther(WelcomeActivity.this, MainActivity.class, null);
				} else {
					// 不是同一个版本，进入引导页
					Bundle bd = new Bundle();
					bd.putBoolean("is_intent", true);
					sp.putIsFirst(getVsion());
					new IntentToOther(WelcomeActivity.this, GuideActivity.class, bd);
				}
				// Finishing removes the splash so back does not return to it.
				finish();
			}
		}, 2000);
	}

	private String getVsion() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Appending "" turns a null versionName into the text "null".
		return pi.versionName + "";
	}

	/**
	 * 创建目录
	 */
	private void setDataBase() {
		// Folders are created only when external storage is mounted; otherwise the user gets a
		// toast.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String folder = CommonUtil.getRootFilePath() + getString(R.string.app_path);
			String folder_img = CommonUtil.getRootFilePath() + getString(R.string.app_path_img);
			String folder_temp = CommonUtil.getRootFilePath() + getString(R.string.app_path_image_temp);
			// Unlike the other three, the db path is used without the root prefix.
			String folder_db = getString(R.string.app_path_db);
			comFunction.mkFilePath(folder);
			comFunction.mkFilePath(folder_img);
			comFunction.mkFilePath(folder_temp);
			comFunction.mkFilePath(folder_db);
		} else {
			comFunction.toastMsg(getString(R.string.err_nosdcard_for_save), this);
		}
	}

	/**
	 * Set by the submit click listener and read by the dismiss listener.
	 */
	boolean agree;
}
