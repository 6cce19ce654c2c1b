/*
 * Runs the app's main screen: a header with area and weather, a four-tab body swapped by fragment
 * replacement, a launch-time version check, location-based area choice and a QR scan used for
 * login. onCreate binds views, starts the version request, then loads the saved area and either
 * starts location or, where permission was refused before, asks for weather directly. The location
 * callback settles province, city and town (shared static fields, also saved through SPreferences)
 * and then calls getWeather, whose task builds the weather dialog and label. A scan result flows
 * from CaptureActivity through onActivityResult into GetLoginTask, which opens the scan-login
 * screen on success. Each AsyncTask reports back on the UI thread and touches the same views and
 * fields as the click handlers.
 */
package com.telbetro.yinongbao.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.login.LoginActivity;
import com.telbetro.yinongbao.activity.login.ScanLoginActivity;
import com.telbetro.yinongbao.activity.person.edit.MineQRCodeActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogHint2;
import com.telbetro.yinongbao.dialog.DialogScan;
import com.telbetro.yinongbao.dialog.DialogUpdateVersion;
import com.telbetro.yinongbao.dialog.DialogWeather;
import com.telbetro.yinongbao.fragment.CollectFragment;
import com.telbetro.yinongbao.fragment.HomePageFragment;
import com.telbetro.yinongbao.fragment.MessageFragment;
import com.telbetro.yinongbao.fragment.PersonFragment;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.service.DownloadSignatureService;
import com.telbetro.yinongbao.unit.AppVersionUnit;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.PlaceUtil;
import com.telbetro.yinongbao.unit.WeatherUnit;
import com.telbetro.yinongbao.zbar.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主要界面
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * These views are bound in initBorder, so any method that touches them must run after it;
	 * onCreate keeps that order.
	 */
	private TextView tv_title, tv_collect, tv_homepage, tv_person, txt_main_news,
			tv_header_city, txt_main_weather;
	private SPreferences sp;
	private ImageView img_main_ask, img_search;
	public ImageView img_main_per;

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 until the first
	 * press.
	 */
	private long time = 0;
	private Button btn_main_scan;
	private int color_main_01, color_main_02;
	/**
	 * Created only in initLocation, so it stays null when location permission is refused.
	 */
	public LocationClient mLocationClient = null;
	public MyLocationListener myListener = new MyLocationListener();
	/**
	 * province, city and town are the current area used by the header label and the weather
	 * request; an empty city makes getWeather skip the request.
	 */
	public static String city = "";// 城市名称
	public static String province = "";
	public static String town = "";
	/**
	 * Saved area read once in initCity; later sp.putCity calls do not refresh it, so the location
	 * callback still sees what was stored at launch, which is null on a first launch.
	 */
	private Map<String, String> cityMap;
	private DialogChoose dialogChoose;
	private DisplayMetrics dm;
	FragmentTransaction transaction;
	/**
	 * True only while the home tab (index 0) is shown; GetWeatherTask checks it before revealing
	 * the weather label.
	 */
	private boolean showWeather = false;

	private DialogUpdateVersion dialog;
	private String versionCode;
	/**
	 * Filled by UpdateVersionTask on a successful reply; the install path reads its download URL.
	 */
	private AppVersionUnit unit;
	/**
	 * Never set back to null after it runs, so the version check runs at most once per activity
	 * instance.
	 */
	private UpdateVersionTask updateVersionTask;
	/**
	 * Set while a scan-login request is in flight and cleared in its onPostExecute, so a second
	 * scan during a request is ignored.
	 */
	private GetLoginTask getLoginTask;
	/**
	 * Set while a weather request is in flight and cleared in its onPostExecute, so repeated
	 * getWeather calls do not start overlapping requests.
	 */
	private GetWeatherTask getWeatherTask;
	private PlaceUtil placeUtil;
	private WeatherUnit weatherUnit;
	private DialogHint2 dialogHint2;
	private DialogScan dialogScan;
	private DialogWeather dialogWeather;
	private FragmentManager fragmentManager;
	// Fragment
	private HomePageFragment homePageFragment;
	private CollectFragment collectFragment;
	private MessageFragment messageFormat;
	private PersonFragment personFragment;
	/** 获取第一个页面扫码后，要提交id、from标识*/
	private String Clientid;
	private String qrFrom;
	
	/**
	 * Request code that pairs the scanner started in scan() with its result in onActivityResult.
	 */
	private final int qrCode = 1359;
	private String[] permissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };
	/** 是否允许定位 */
	private static final int MY_PERMISSION_REQUEST_CODE = 10000;
	/** 是否允许打开相机 */
	private static final int MY_PERMISSION_REQUEST_CODE_2 = 10120;
	/**
	 * Index of the shown tab: 0 home, 1 collect, 2 messages, 3 person; written only by
	 * setTabSelection.
	 */
	private int choose = 0;
	/** 版本更新*/
	private final int INSTALL_PACKAGES_REQUESTCODE = 1235;
	// 进入未知来源设置
		private final int GET_UNKNOWN_APP_SOURCES = 2211;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置白天夜晚模式
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_main);
		initData();
		initBorder();
		updateVersion();
		// initCity must come after initData and initBorder: it reads sp and writes the header city
		// label, and the location callback it may start uses both.
		initCity();
	}

	/**
	 * Called after the area changes: reloads home data only when the home tab is showing and its
	 * fragment exists, then always asks getWeather, which still skips when city is "".
	 */
	private void getWeatherAndAD() {
		if (homePageFragment != null && choose == 0) {
			homePageFragment.getData();
		}
		getWeather();
	}

	private void initCity() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// getCity gives a map with keys province, city and town; null means no area was ever
		// saved, so a fixed default area is used and saved for later launches.
		cityMap = sp.getCity();
		placeUtil = new PlaceUtil();
		if (cityMap != null) {
			province = cityMap.get("province");
			city = cityMap.get("city");
			town = cityMap.get("town");
			// The header prefers the district: a non-empty town is shown, otherwise the city, e.g.
			// a saved town of "" shows the city name.
			if (Regular.stringIsNotEmpty(town)) {
				tv_header_city.setText(town);
			} else {
				tv_header_city.setText(city);
			}
		} else {
			placeUtil.setCity("杭州市");
			province = "浙江省";
			city = "杭州市";
			town = "";
			sp.putCity("杭州市", "浙江省", "");
			tv_header_city.setText(city);
		}
		// 定位
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			showDialogTipUserRequestPermission();
		} else {
			initLocation();
		}
	}
	/**
	 * The system permission prompt is shown at most once ever, marked by the value "1" under key
	 * "datetime"; later launches without permission just load weather for the stored area, and a
	 * granted permission starts location.
	 */
	private void showDialogTipUserRequestPermission() {
		if (checkPermissionAllGranted(permissions)) {
			initLocation();
		} else {
			// 定位权限只主动申请一次
			if (!sp.getStringValues("datetime").equals("1")) {
				sp.updateSp("datetime", "1");
				ActivityCompat.requestPermissions(this, permissions,
						MY_PERMISSION_REQUEST_CODE);
			} else {
				getWeather();
			}
		}
	}

	/**
	 * Returns true only when every listed permission is granted; an empty array yields true.
	 */
	private boolean checkPermissionAllGranted(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 定位
	 */
	private void initLocation() {
		mLocationClient = new LocationClient(this.getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType("bd09ll"); // 可选，默认gcj02，设置返回的定位结果坐标系
		// A 1000 ms span asks for repeated fixes, but MyLocationListener stops the client after
		// its first callback, so one result is handled per start.
		int span = 1000;
		option.setScanSpan(span); // 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
		option.setIsNeedAddress(true); // 可选，设置是否需要地址信息，默认不需要
		option.setOpenGps(true); // 可选，默认false,设置是否使用gps
		option.setLocationNotify(true); // 可选，默认false，设置是否当gps有效时按照1S1次频率输出GPS结果
		option.setIsNeedLocationDescribe(true); // 可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
		option.setIsNeedLocationPoiList(true); // 可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
		option.setIgnoreKillProcess(false); // 可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
		option.SetIgnoreCacheException(false); // 可选，默认false，设置是否收集CRASH信息，默认收集
		option.setEnableSimulateGps(false); // 可选，默认false，设置是否需要过滤GPS仿真结果，默认需要

		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	/**
	 * 同步版本
	 */
	private void updateVersion() {
		// The version check needs a connection; without one a toast is shown and no task is
		// created.
		if (comFunction.isWiFi_3G(this)) {
			if (updateVersionTask == null) {
				updateVersionTask = new UpdateVersionTask();
				updateVersionTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		} else {
			// 请检查网络
			comFunction.toastMsg(getString(R.string.toast_net_link),
					getApplicationContext());
		}
	}

	private void initData() {
		sp = new SPreferences(this);
		dialogHint2 = new DialogHint2(this);
	}

	private void initBorder() {
		// 底部颜色加载动态
		findViewById(R.id.line_main_bottom).setBackgroundResource(DarkHelper.getDarkModeStatus(this)?
				R.mipmap.dark_table : R.mipmap.table);
		
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_homepage = (TextView) findViewById(R.id.txt_main_home);
		tv_collect = (TextView) findViewById(R.id.txt_main_collect);
		tv_person = (TextView) findViewById(R.id.txt_main_person);
		txt_main_news = (TextView) findViewById(R.id.txt_main_news);
		img_main_ask = (ImageView) findViewById(R.id.img_main_ask);
		img_main_per = (ImageView) findViewById(R.id.img_main_per);
		tv_header_city = (TextView) findViewById(R.id.tv_header_city);
		txt_main_weather = (TextView) findViewById(R.id.txt_main_weather);
		img_search = (ImageView) findViewById(R.id.img_search);
		btn_main_scan = (Button) findViewById(R.id.btn_main_scan);
		
		
		img_search.setOnClickListener(this);
		txt_main_weather.setOnClickListener(this);
		tv_header_city.setOnClickListener(this);
		tv_homepage.setOnClickListener(this);
		tv_collect.setOnClickListener(this);
		tv_person.setOnClickListener(this);
		txt_main_news.setOnClickListener(this);
		img_main_ask.setOnClickListener(this);
		btn_main_scan.setOnClickListener(this);
		// performClick runs onClick and so setTabSelection(0) while both color fields are still 0;
		// the setTabSelection(0) after the colors are read is what paints the tab texts with the
		// real colors.
		tv_homepage.performClick();
		color_main_01 = getResources().getColor(R.color.main_blue);
		color_main_02 = getResources().getColor(R.color.gray_hint);

		setTabSelection(0);
		initDialogScan();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.img_main_ask:
			// 提问
			if(LoginCheck.isLogin(MainActivity.this)){
				new IntentToOther(this,AskActivity.class,null);
			}
			break;
		case R.id.img_search:
			// 跳到搜索界面
			Bundle bundle = new Bundle();
			bundle.putInt("type", SearchActivity.FROM_MESSAGE);
			new IntentToOther(this,SearchActivity.class,bundle);
			break;
		case R.id.tv_header_city:
			// 城市定位界面
			new IntentToOther(this, CityChooseActivity.class, null);
			break;
		case R.id.txt_main_home:
			setTabSelection(0);
			break;
		case R.id.txt_main_collect:
			// 判断是否登录
			if (LoginCheck.isLogin(this)) {
				this.setTabSelection(1);
			}
			break;
		case R.id.txt_main_person:
			setTabSelection(3);
			break;
		case R.id.txt_main_news:			
			setTabSelection(2);
			break;
		case R.id.btn_main_scan:
			// 扫码！登录
			if (LoginCheck.checkLogin(this)) {
				dialogScan.show();
			} else {
				new IntentToOther(this, LoginActivity.class, null);
			}
			break;
		case R.id.txt_main_weather:
			// dialogWeather exists only after a successful weather reply, so a tap before then
			// does nothing.
			if (dialogWeather != null) {
				dialogWeather.show();
			}
			break;
		default:
			break;
		}
	}

	private void initDialogScan() {
		dialogScan = new DialogScan(MainActivity.this, R.style.dialog);
		Window window = dialogScan.getWindow();

		WindowManager.LayoutParams attr = window.getAttributes();

		// With RIGHT|TOP gravity these offsets measure from the top-right corner: x moves the menu
		// left from the right edge and y moves it down from the top.
		attr.y = 90;
		attr.x = 20;
		window.setGravity(Gravity.RIGHT | Gravity.TOP);
		dialogScan.onWindowAttributesChanged(attr);
		dialogScan.setSumbit1Click(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 开始扫码
				 if(Build.VERSION.SDK_INT>=23){
					 showDialogTipUserRequestPermission2();
				 }else{
					 scan();
				 }
			}
		});
		dialogScan.setSumbit3Click(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogScan.dismiss();
				// 我的二维码
				new IntentToOther(MainActivity.this, MineQRCodeActivity.class,
						null);
			}
		});

	}

	private void scan() {
		dialogScan.dismiss();
		if (personFragment != null) {
			personFragment.setScan();
		}
		// The scanner's text comes back in onActivityResult under the extra "QR_CODE".
		startActivityForResult(new Intent(this, CaptureActivity.class), qrCode);
	}

	/**
	 * 选中哪一个
	 * 
	 * @param type
	 */
	public void setTabSelection(int type) {
		// Only tab 0 shows the area label and, once weather has loaded, the weather label; other
		// tabs hide both and clear showWeather.
		choose = type;
		if(type == 0){
			if (weatherUnit!=null) {
				txt_main_weather.setVisibility(View.VISIBLE);
			} else {
				txt_main_weather.setVisibility(View.GONE);
			}
			tv_header_city.setVisibility(View.VISIBLE);
			showWeather = true;
		}else{
			tv_header_city.setVisibility(View.GONE);
			txt_main_weather.setVisibility(View.GONE);
			showWeather = false;
		}
		
		// The search icon shows only on the messages tab and the scan button only on the person
		// tab.
		if (type== 2) {
			img_search.setVisibility(View.VISIBLE);
		} else {
			img_search.setVisibility(View.GONE);
		}
		
		if (type==3) {
			btn_main_scan.setVisibility(View.VISIBLE);
		} else {
			btn_main_scan.setVisibility(View.GONE);
		}
		// 开启一个Fragment事务
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		// 将当前页面上的fragment销毁
		switch (type) {
		case 0:
			tv_title.setText(getString(R.string.app_name));
			// A false flag marks the selected tab; here home is selected and the other three stay
			// clickable.
			setStates(false, true, true, true);
			if (homePageFragment == null) {
				homePageFragment = new HomePageFragment();
			}
			transaction.replace(R.id.ll_bodyer, homePageFragment);
			break;
		case 1:
			tv_title.setText(getString(R.string.txt_main_collect));
			setStates(true, false, true, true);
			if (collectFragment == null) {
				collectFragment = new CollectFragment();
			}
			transaction.replace(R.id.ll_bodyer, collectFragment);
			break;
		case 2:
			tv_title.setText(getString(R.string.tv_main_btn_new));
			setStates(true, true, false, true);
			if (messageFormat == null) {
				messageFormat = new MessageFragment();
			}
			transaction.replace(R.id.ll_bodyer, messageFormat);
			break;
		case 3:	
			tv_title.setText(getString(R.string.txt_main_person));
			setStates(true, true, true, false);
			
			if (personFragment == null) {
				personFragment = new PersonFragment();
			}
			transaction.replace(R.id.ll_bodyer, personFragment);
			break;
		default:

		}
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * For each tab a true flag leaves it clickable in gray_hint and false disables it in
	 * main_blue; e.g. setTabSelection(2) passes (true, true, false, true), highlighting only
	 * messages.
	 */
	private void setStates(boolean b, boolean c, boolean d, boolean e) {
		tv_homepage.setEnabled(b);
		tv_homepage.setTextColor(b ? color_main_02 : color_main_01);
		tv_collect.setEnabled(c);
		tv_collect.setTextColor(c ? color_main_02 : color_main_01);
		txt_main_news.setEnabled(d);
		txt_main_news.setTextColor(d ? color_main_02 : color_main_01);
		tv_person.setEnabled(e);
		tv_person.setTextColor(e ? color_main_02 : color_main_01);
	}

	private void getVsion() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The versionName is kept as a string and sent to the server as codeId.
		versionCode = info.versionName + "";
	}

	/**
	 * 安装的弹出窗
	 * 
	 * @param VERSION
	 * @param UPDATE
	 */
	private void initDialog(final String urlString, String VERSION,
			String UPDATE) {
		dialog = new DialogUpdateVersion(this, R.style.dialog, VERSION, UPDATE);
		// Confirming dismisses the dialog and enters the install-permission check before any
		// download starts.
		dialog.setSumbitClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 下载
				dialog.dismiss();
				downloadVideo();
			}
		});
		dialog.show();

	}

	/** 实现安卓最新版本下载*/
	private void downloadVideo(){
		checkIsAndroidO();// 请求安装未知应用来源的权限
	}
	
	/**判断8.0*/
	 private void checkIsAndroidO() {
	        // From API 26, installing a downloaded APK needs the unknown-sources allowance. A
	        // permission request is made whether or not shouldShowRequestPermissionRationale
	        // returns true.
	        if (Build.VERSION.SDK_INT >= 26) {
	            // When installs are not yet allowed, the request's outcome arrives in
	            // onRequestPermissionsResult under INSTALL_PACKAGES_REQUESTCODE.
	            boolean b = getPackageManager().canRequestPackageInstalls();
	            if (b) {
	            	installApk(unit.getDownloadUrl());
	            } else {
	                //请求安装未知应用来源的表示层
	                //申请权限
	                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
	                    //如果进行了权限请求，但是用户拒绝了这次请求的话，此方法将返回 true
	                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
	                } else {
	                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
	                }
	            }
	        } else {
	        	// Below API 26 no unknown-sources allowance is needed, so the download starts
	        	// directly.
	        	installApk(unit.getDownloadUrl());
	        }
	    }
	 
	 /**开启安装*/
		 private void installApk(String url){
		    Bundle bundle = new Bundle();
			// The service receives the download URL under the key "url".
			bundle.putString("url",url);
			Intent mIntent = new Intent()//新建一个空白的Intent
					.setClass(MainActivity.this,DownloadSignatureService.class).putExtras(bundle);
			
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    		// From API 26 a service started this way must use startForegroundService, and the
	    		// platform expects it to call startForeground soon after.
	    		startForegroundService(mIntent);
			}else{
				startService(mIntent);
			}
	     
		}
	
		
		 @Override
		    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        switch (requestCode) {
		            case INSTALL_PACKAGES_REQUESTCODE:
		                // A denial or an empty result opens the unknown-sources settings page;
		                // coming back from it lands in onActivityResult, which runs
		                // checkIsAndroidO again.
		                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		                	//权限申请成功
		                	installApk(unit.getDownloadUrl());
		                } else {
		                	//权限申请失败。提示无法安装应用程序
		                	//缺少权限时, 进入权限配置页面
		                	Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
		                	startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
		                }
		                break;
		                
		            case MY_PERMISSION_REQUEST_CODE:
		                // Location counts as granted only if no entry is denied; an empty
		                // grantResults leaves the flag true and starts location, and any denial
		                // falls back to weather for the stored area.
		                boolean permissionIsGranted = true;
		                for (int result : grantResults) {
		                    if (result != PackageManager.PERMISSION_GRANTED) {
		                        permissionIsGranted = false;
		                        break;
		                    }
		                }
		                if (permissionIsGranted) {
		                	initLocation();
		                } else {
		                	getWeather();
		                }
		                break;
		            case MY_PERMISSION_REQUEST_CODE_2:
		            	 // The camera result reuses the same flag; only a full grant starts the
		            	 // scanner, and a denial does nothing further.
		            	 permissionIsGranted = true;
			                for (int result : grantResults) {
			                    if (result != PackageManager.PERMISSION_GRANTED) {
			                        permissionIsGranted = false;
			                        break;
			                    }
			                }
			                if (permissionIsGranted) {
			                	// 跳到扫码！
			                	scan();
			                }
			                break;
		        }
		     
		    }
		    
		    /**
		     * 按返回键关闭程序
		     */
		    
		    @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		        // Two back presses within 1500 ms exit: e.g. a first press at 10000 ms (time 0)
		        // shows the toast and stores 10000; a second at 11200 ms gives 1200, so the
		        // process exits.
		        if (keyCode == KeyEvent.KEYCODE_BACK
		                && event.getRepeatCount() == 0
		                && event.getAction() == KeyEvent.ACTION_DOWN) {
		            long secondTime =  System.currentTimeMillis();
		            if ((secondTime - time) > 1500) {
		                comFunction.toastMsg(getResources().getString(R.string.toast_double_exit), this);
		                time = secondTime; // 更新上次点击时间
		                return false;
		            } else {
		                System.exit(0);
		            }
		        }
		        return false;
		    }	
		    
		    private class UpdateVersionTask extends AsyncTask<Void, Void, Void> {
				private List<HttpPostUnit> paramsList;
				private JSONObject jobj, jobj_data;
				// 数据错误
				private String message = null;
				private String code;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Reads the installed version on the UI thread before the request that carries
					// it.
					getVsion();
					paramsList = new ArrayList<HttpPostUnit>();
					paramsList
							.add(new HttpPostUnit("codeId", MainActivity.this.versionCode));// 获取应用的版本
				}

				@Override
				protected Void doInBackground(Void... params) {
					String returnCode = comFunction.getDataFromServer(
							"Version/version_update", paramsList,
							MainActivity.this);
					// 返回可更新的版本
					try {
						jobj = new JSONObject(returnCode);
						code = jobj.getString("code");

						message = jobj.getString("message");
						// unit is filled only on success, and the dialog below opens only on
						// success with a parsed unit, so unit is non-null whenever the install
						// path reads it.
						if (code.equals(HttpCode.SERVICE_SUCCESS)) {
							jobj_data = new JSONObject(jobj.getString("data"));
							unit = new AppVersionUnit();
							unit.setVersion(jobj_data.getString("version"));
							unit.setContent(jobj_data.getString("content"));
							unit.setDownloadUrl(jobj_data
									.getString("downloadUrl"));
							unit.setTime(jobj_data.getString("time"));

						}
					} catch (Exception e) {
						// Any parse failure clears unit, so onPostExecute opens no update dialog.
						unit = null;
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// 失败原因 和成功要通过Meaasge来求

					if (message != null) {
						if (code.equals(HttpCode.SERVICE_SUCCESS) && MainActivity.this.unit != null) {
							// 更新

							initDialog(
									MainActivity.this.unit.getDownloadUrl(),
									getString(R.string.dialog_update_version_title)
											.replace(
													"$number$",
													MainActivity.this.unit
															.getVersion()),
									MainActivity.this.unit.getContent());
						}
					} else {
						// 检查网络
						comFunction.toastMsg(
								getString(R.string.toast_net_link),
								getApplicationContext());
					}
				}
			}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case qrCode:
				// The scan extra is read only when the scanner returned RESULT_OK; any other
				// result shows a toast.
				if (resultCode == RESULT_OK) { 
					String result = data.getStringExtra("QR_CODE");//返回的二维码结果
					// Order of checks: a URL opens the web screen; exactly 20 trimmed characters
					// is a phone client id with from ""; a longer string whose text after
					// character 20 is "&from=pc" gives the first 20 characters as id and from
					// "pc", e.g. a 28-character result of 20 id characters plus "&from=pc";
					// anything else shows a toast.
					if (Regular.stringIsUrl(result)) {
						//跳到web
						Bundle bundle = new Bundle();
						bundle.putString("url",result);
						bundle.putString("name","");
						new IntentToOther(MainActivity.this, WebActivity.class, bundle);
					} else if (result.trim().length() == 20) {
						// 识别手机端，登录用
						Clientid = result;
						qrFrom = "";
						getLogin();
					} else if (result.trim().length() > 20) {
						if (result.trim().substring(20).equals("&from=pc")) {
							Clientid = result.trim().substring(0, 20);
							qrFrom = "pc";
							getLogin();
						} else {
							comFunction.toastMsg("无法识别图中二维码",this);
						}
					} else {
						comFunction.toastMsg("无法识别图中二维码",this);
					}
				} else {
					comFunction.toastMsg("无法获取扫码结果",this);
				}
				break;
			}
			// A second, separate switch: returning from the unknown-sources settings rechecks the
			// install allowance whatever the resultCode.
			switch (requestCode) {

			case GET_UNKNOWN_APP_SOURCES://去开启未知来源
				checkIsAndroidO();
				break;

			}
		}

		/**
		 * 扫码登录
		 */
		private void getLogin() {
			// A new login request starts only with a connection and when none is already running.
			if (comFunction.isWiFi_3G(this)) {
				if (getLoginTask == null) {
					getLoginTask = new GetLoginTask();
					getLoginTask.execute();
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						this);
			}
		}
		
		private class GetLoginTask extends AsyncTask<Void, Void, Void> {
			private List<HttpPostUnit> paramsList;
			// 数据错误
			private String message = null;
			private String code;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				paramsList = new ArrayList<HttpPostUnit>();
				paramsList.add(new HttpPostUnit("Clientid",Clientid));
				paramsList.add(new HttpPostUnit("from", qrFrom));
				// appId is the memberId stored in preferences, or "" when none is stored.
				paramsList.add(new HttpPostUnit("appId",sp.getSp().getString("memberId", "")));
			}

			@Override
			protected Void doInBackground(Void... params) {
				// 登录
				String returnCode = comFunction.getDataFromServer(MainActivity.this.getString(R.string.app_web_url_title), "User/LongPushMessage",
						paramsList, MainActivity.this);
				Log.i("weather", "==>" + returnCode);

				try {
					JSONObject jobj;
					jobj = new JSONObject(returnCode);
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Cleared first so another scan can start a request once this reply is handled.
				getLoginTask = null;
				if (message != null) {
					// On success the scan-login screen opens with the same Clientid and from; on
					// failure the server's message is shown in dialogHint2.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						if (personFragment != null) {
							personFragment.setScan();
						}
						// 传Clientid
						Bundle bundle = new Bundle();
						bundle.putString("Clientid", Clientid);
						bundle.putString("from", qrFrom);
						new IntentToOther(MainActivity.this,ScanLoginActivity.class, bundle);
					} else {
						// 查询失败 
						dialogHint2.setText(message);
						dialogHint2.show();
					}
				} else {
					comFunction.toastMsg(
							getString(R.string.toast_net_link),
							getApplicationContext());
				}
			}
		}

		/******************************* 天气预报 *************************************************/
		private class GetWeatherTask extends AsyncTask<Void, Void, Void> {
			private List<HttpPostUnit> paramsList;
			// 数据错误
			private String message = null;
			private String code;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				paramsList = new ArrayList<HttpPostUnit>();
				paramsList.add(new HttpPostUnit("areacity", province));
				paramsList.add(new HttpPostUnit("areaname", city));
				// Stores the requested city in placeUtil, which is handed to the weather dialog
				// built on success.
				placeUtil.setChooseCity(city);
			}

			@Override
			protected Void doInBackground(Void... params) {
				String returnCode = comFunction.getDataFromServer(
						"Index/get_area_weather", paramsList, MainActivity.this);
				Log.i("weather", "==>" + returnCode);

				try {
					JSONObject jobj, jobj_data, jobj_weather, jobj_mpublic;
					jobj = new JSONObject(returnCode);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// Expected reply: data with today's fields, a weather array whose entries 0
					// and 1 are the next two days, and an mpublic array whose first entry gives
					// name and mid; a missing key or a short array throws into the empty catch.
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jobj_data = new JSONObject(jobj.getString("data"));
						weatherUnit = new WeatherUnit();
						weatherUnit.setDate(jobj_data.getString("date"));
						weatherUnit.setTodaywind(jobj_data
								.getString("todaywind"));
						weatherUnit.setTodayweather(jobj_data
								.getString("todayweather"));
						weatherUnit.setTodaytemperature(jobj_data
								.getString("todaytemperature"));
						weatherUnit.setNowtemperature(jobj_data
								.getString("nowtemperature"));
						JSONArray jArr = jobj_data.getJSONArray("weather");

						// 明天
						jobj_weather = jArr.getJSONObject(0);
						weatherUnit.setDate2(jobj_weather.getString("date"));
						weatherUnit
								.setWeather2(jobj_weather.getString("weather"));
						weatherUnit.setTemperature2(jobj_weather
								.getString("temperature"));
						// 后天
						jobj_weather = jArr.getJSONObject(1);
						weatherUnit.setDate3(jobj_weather.getString("date"));
						weatherUnit
								.setWeather3(jobj_weather.getString("weather"));
						weatherUnit.setTemperature3(jobj_weather
								.getString("temperature"));
						// mid
						jobj_mpublic = jobj_data.getJSONArray("mpublic")
								.getJSONObject(0);
						weatherUnit.setName(jobj_mpublic.getString("name"));
						weatherUnit.setMid(jobj_mpublic.getString("mid"));

					}
				} catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				getWeatherTask = null;
				if (message != null) {
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						if (weatherUnit != null) {
							dialogWeather = new DialogWeather(
									MainActivity.this, R.style.dialog,
									weatherUnit, placeUtil);
							txt_main_weather.setText(weatherUnit
									.getNowtemperature());
							// The label appears only if the home tab is still showing; otherwise
							// setTabSelection reveals it later because weatherUnit is now set.
							if (showWeather) {
								txt_main_weather.setVisibility(View.VISIBLE);
							}

						}
					}
				} else {
					comFunction.toastMsg(getString(R.string.toast_net_link),
							getApplicationContext());
				}
			}
		}

		/**
		 * 请求权限->sdk23以上
		 */
		private void showDialogTipUserRequestPermission2() {
			// Starts the scanner at once when the camera permission is held; otherwise the outcome
			// arrives under MY_PERMISSION_REQUEST_CODE_2.
			if (checkPermissionAllGranted(permissions2)) {
				scan();
			} else {
				ActivityCompat.requestPermissions(this, permissions2,
						MY_PERMISSION_REQUEST_CODE_2);
			}

		}

		private String[] permissions2 = { Manifest.permission.CAMERA };

		public class MyLocationListener extends BDAbstractLocationListener {

			@Override
			public void onReceiveLocation(BDLocation location) {
				String chooseCity;
				// Three outcomes: a null city and a blank city both fall back to the saved or
				// default area, and only a non-blank city can change the area.
				if (location.getCity() != null) {
					if (!"".equals(location.getCity().trim())) {
						placeUtil.setCity(location.getCity());
						placeUtil.setArea(location.getDistrict());
						placeUtil.setLat(location.getLatitude() + "");
						placeUtil.setLon(location.getLongitude() + "");
						// Nothing was saved at launch, so the located place is adopted and saved
						// without asking, and weather is fetched for it.
						if (cityMap == null) {
							// 没有设置城市
							// 有可能要选择一下
							province = location.getProvince();
							city = location.getCity();
							town = location.getDistrict();
							sp.putCity(city, province, town);
							tv_header_city.setText(location.getDistrict());
							// 获取天气
							getWeather();

						} else {
							chooseCity = cityMap.get("city");// 获取选取的城市
							// A saved map whose city is empty is treated the same as no saved
							// area: the located place is adopted without asking.
							if (!Regular.stringIsNotEmpty(chooseCity)) {

								// 有可能要选择一下
								province = location.getProvince();
								city = location.getCity();
								town = location.getDistrict();
								sp.putCity(city, province, town);
								tv_header_city.setText(location.getDistrict());
								// 获取天气
								getWeather();

							} else {
								// 原定位地址
								String townName = cityMap.get("town");
								String cityName = cityMap.get("city");
								/**
								 * 直辖市定位同一区的时候，跳过
								 */
								if (townName.equals(location.getDistrict())
										&& cityName.equals(location.getCity())
										&& Regular.stringIsNotEmpty(townName)) {
									getWeather();
								} else {
									String msg = "定位到您在 "
											+ location.getCity()
											+ location.getDistrict()
											+ " 是否切换到该地区？";
									dialogChoose = new DialogChoose(
											MainActivity.this, R.style.dialog,
											msg);
									dialogChoose
											.setBtn_submitText("切换");
									dialogChoose
											.setSumbitClick(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// 使用当前定位的城市

													province = location
															.getProvince();
													city = location.getCity();
													town = location
															.getDistrict();
													sp.putCity(city, province,
															town);
													tv_header_city
															.setText(location
																	.getDistrict());
													dialogChoose.dismiss();
												}
											});
									dialogChoose.show();
									dialogChoose
											.setOnDismissListener(new DialogInterface.OnDismissListener() {

												// Runs on both accept and cancel, so home data and
												// weather reload with whichever area is now current.
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													getWeatherAndAD();
												}
											});
								}

							}

						}

					} else {
						// With a blank located city, the default area is used when no city was
						// saved; otherwise the saved area is restored into the shared fields and
						// placeUtil.
						if (cityMap == null || !Regular.stringIsNotEmpty(cityMap.get("city"))) {
							placeUtil.setCity("杭州市");
							province = "浙江省";
							city = "杭州市";
							town = "";

							sp.putCity(city, province, town);
							tv_header_city.setText(city);
						} else {
							// 原定位地址
							province = cityMap.get("province");
							city = cityMap.get("city");
							town = cityMap.get("town");
							placeUtil.setCity(city);
							placeUtil.setArea(town);
							// 判断选择的是不是市级
							if (Regular.stringIsNotEmpty(town)) {
								tv_header_city.setText(town);
							} else {
								tv_header_city.setText(city);
							}
						}
						// 同样获取一下天气
						getWeather();
					}

				} else {
					// Same fallback as for a blank city: a null located city restores the saved
					// area, or the default one when none was saved.
					if (cityMap == null || !Regular.stringIsNotEmpty(cityMap.get("city"))) {
						placeUtil.setCity("杭州市");
						province = "浙江省";
						city = "杭州市";
						town = "";

						sp.putCity(city, province, town);
						tv_header_city.setText(city);
					} else {
						// 原定位地址
						province = cityMap.get("province");
						city = cityMap.get("city");
						town = cityMap.get("town");
						placeUtil.setCity(city);
						placeUtil.setArea(town);
						// 判断选择的是不是市级
						if (Regular.stringIsNotEmpty(town)) {
							tv_header_city.setText(town);
						} else {
							tv_header_city.setText(city);
						}
					}
					// 同样获取一下天气
					getWeather();
				}
				// Reached after every branch, so location runs for a single callback per start.
				mLocationClient.stop();
			}
		}

		private void getWeather() {
			// 判断城市,选到了市级再查询天气
			if (!"".equals(city)) {
				if (comFunction.isWiFi_3G(MainActivity.this)) {
					if (getWeatherTask == null) {
						getWeatherTask = new GetWeatherTask();
						getWeatherTask.execute();
					}
					// Any exception from getMain is ignored, so the weather request already
					// started still completes.
					try {
						//设置头布局
						homePageFragment.getMain();
					} catch (Exception e) {
					}
				} else {
					comFunction.toastMsg(getString(R.string.toast_net_link), this);
				}
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			// 记录
			MobclickAgent.onResume(this);
			// Handled only on the home tab and only when CityChooseActivity.change is set; the
			// flag is reset so each change is processed once.
			if (choose == 0 && CityChooseActivity.change) {
				//切换城市
				CityChooseActivity.change = false;
				// Province equal to the "all" string clears the whole area and the header; city
				// equal to it keeps only the province. Either way city becomes "", so
				// getWeatherAndAD fetches no weather.
				if (getString(R.string.all).equals(province)) {
					province = "";
					city = "";
					town = "";
					tv_header_city.setText("");
				} else if (getString(R.string.all).equals(city)) {
					city = "";
					town = "";
					tv_header_city.setText(province);
				} else {
					if (Regular.stringIsNotEmpty(town)) {
						tv_header_city.setText(town);
					} else {
						tv_header_city.setText(city);
					}
				}
				sp.putCity( city, province, town);
				getWeatherAndAD();
			}
		}

		
		@Override
		public void onPause() {
			super.onPause();
			// Pairs with the analytics onResume call so the time on this screen is recorded.
			MobclickAgent.onPause(this);
		}
}
