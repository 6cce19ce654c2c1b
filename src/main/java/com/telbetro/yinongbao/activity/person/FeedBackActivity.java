/*
 * Collects feedback text, an optional phone number and up to nine picked images, then uploads them
 * together. listFiles holds file paths, which are shown as thumbnails and uploaded, and
 * mSelected_url holds the matching content URI strings. mSelected holds the picker's URIs and is
 * handed back to the picker to restore the selection. Tapping the add tile checks storage
 * permissions on Android 6.0 or later, then opens Picker. Tapping a thumbnail opens
 * CheckImageActivity, whose result replaces both lists. Submitting checks the text, builds
 * key/value maps in listMap, and PostTask uploads them with the files. On success it returns
 * RESULT_CODE and finishes, and on a logged-out code it clears the user.
 */
package com.telbetro.yinongbao.activity.person;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.helper.httpUtil;
import com.telbetro.yinongbao.picker.Picker;
import com.telbetro.yinongbao.picker.engine.GlideEngine;
import com.telbetro.yinongbao.picker.utils.PicturePickerUtils;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Description:意见反馈
 */
public class FeedBackActivity extends Activity implements OnClickListener {

	//多图选择
		private static final int RESULT_REQUEST_CODE = 3;
		/**
		 * Matched in onRequestPermissionsResult to know the storage request has come back.
		 */
		private static final int MY_PERMISSION_REQUEST_CODE = 10000;
	private ContainsEmojiEditText mEditText;
	private ContainsEmojiEditText edt_comment_phone;
	private Button mPushButton;
	private PostTask postTask;
	private DialogWait pd;
	/**
	 * Sent back to the caller, with the launching intent, only after a successful submission.
	 */
	public static final int RESULT_CODE = 115544;
	private SPreferences sp;
	/**
	 * Each entry holds exactly a "key" and a "value" made by getMap. The list is rebuilt right
	 * before each upload.
	 */
	private List<HashMap<String, String>> listMap;

	private RelativeLayout rl_back;
	private TextView tv_title;
	// 上传图片
	private LinearLayout ll_image;
	private List<String> listFiles;
	private List<Object> listPost;
	private ImageLoader mImageLoader;
	//查看大图
	private static final int RESULT_DEL = 1;
	private DisplayMetrics dm;
	private Uri imageUri = null;
	//多图选择
	private List<Uri> mSelected;
	private List<String> mSelected_url;
	/**
	 * Every permission here must be granted before the picker opens.
	 */
	private String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);//夜间模式设置
		setContentView(R.layout.activity_feed_back);
		listMap = new ArrayList<HashMap<String, String>>();
		sp = new SPreferences(FeedBackActivity.this);
		listPost = new ArrayList<Object>();
		listFiles = new ArrayList<String>(); // 图片
		mSelected_url = new ArrayList<String>();// 图片
		mImageLoader = new ImageLoader(FeedBackActivity.this);
		pd = new DialogWait(FeedBackActivity.this);
        // 获取屏幕宽度
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		initborder();
		initHeader();
	}
	private void initborder(){
		ll_image = (LinearLayout) findViewById(R.id.ll_ask_addimage);
		mEditText = (ContainsEmojiEditText) findViewById(R.id.edt_comment_question);
		edt_comment_phone = (ContainsEmojiEditText) findViewById(R.id.edit_feedback_phone);
		mPushButton = (Button) findViewById(R.id.btn_question);
		mPushButton.setOnClickListener(this);
		
		initListView();
	}
	
	private void initListView() {
		// The strip is rebuilt from scratch each time listFiles changes.
		ll_image.removeAllViews(); // 清空
		ll_image.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels / 5, dm.widthPixels / 5);
		params.setMargins(10, 0, 0, 0);
		// The add tile is shown only while fewer than 9 images are chosen, which matches the
		// picker's count(9); at 9 it disappears.
		if (listFiles.size() < 9) {
			ImageView mImageView = new ImageView(FeedBackActivity.this);
			mImageView.setLayoutParams(params);
			mImageView.setBackgroundResource(R.mipmap.pub_po);
			mImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Build.VERSION.SDK_INT >= 23){//即开发版本是Android6.0或以上时，就需要动态权限申请
						showDialogTipUserRequestPermission();//申请权限
					}else {
						selectImg();
					}
				}
			});
			ll_image.addView(mImageView);
		}
		for (int i = 0; i < listFiles.size(); i++) {
			ImageView view = new ImageView(FeedBackActivity.this);
			view.setLayoutParams(params);
			mImageLoader.DisplayImage(listFiles.get(i), view, false);
			final int pos = i;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkImg(pos);
				}
			});
			// Inserting at index i puts the thumbnails before the add tile. With two files, the
			// tile starts at 0, file 0 goes in at 0 and file 1 at 1, so the tile ends at 2.
			ll_image.addView(view, i);
		}
	}
	//查看大图
		private void checkImg(int pos){
			Intent in=new Intent();
			Bundle bundle=new Bundle();
			bundle.putInt("type",1);
			bundle.putInt("curPosition",pos);
			// Both casts hold because these lists are ArrayLists: they are created that way in
			// onCreate, and they are only replaced with getStringArrayListExtra results.
			bundle.putStringArrayList("image", (ArrayList<String>) listFiles);
			bundle.putStringArrayList("image2", (ArrayList<String>) mSelected_url);
			in.putExtras(bundle);
			in.setClass(FeedBackActivity.this, CheckImageActivity.class);
			startActivityForResult(in, RESULT_DEL);
		}
		
		//调用手机内部图库，添加新图片
		private void selectImg(){
			Picker.from(FeedBackActivity.this)
					.count(9)
					.enableCamera(true)
					.setEngine(new GlideEngine())
					.resume(mSelected).forResult(RESULT_REQUEST_CODE);
		}
	
	private void initHeader(){
		rl_back = (RelativeLayout)findViewById(R.id.rl_header_back);
		tv_title = (TextView)findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_feedback));
		rl_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void post(){
		if(comFunction.isWiFi_3G(FeedBackActivity.this)){
			// Only one upload runs at a time; the reference is cleared in onPostExecute.
			if(postTask == null){
				postTask = new PostTask();
				postTask.execute();
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), FeedBackActivity.this);
		}
	}
	
	private class PostTask extends AsyncTask<Void , Void, Void> {
		
		private JSONObject jobj;
		private String code;
		private String message=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Reads the text fields here on the UI thread, before the background step.
			initOtherList();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The URL is the base web string resource plus the path and "?". A null or non-JSON
			// reply is caught, leaving message null, so the network toast is shown.
			String res = httpUtil.uploads(listMap, listFiles, getString(R.string.app_web_url)+"User/member_index_guestbook"+"?", FeedBackActivity.this);//上传
			//解析答案
			try {
				jobj = new JSONObject(res);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			postTask = null;
			if(message != null){
				comFunction.toastMsg(message, FeedBackActivity.this);
				// On success the input and lists are cleared before finishing. Any other code
				// besides logged-out only shows the toast.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					mEditText.setText("");
					listMap.clear();
					listFiles.clear();
					setResult(RESULT_CODE, getIntent());
					finish();
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), FeedBackActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
		}
	}
	
	private void  initOtherList(){
		listMap.clear();
		listMap.add(getMap("content",mEditText.getText().toString()));
		// A missing member id or token is sent as an empty string.
		listMap.add(getMap("userId",sp.getSp().getString("memberId", "")));
		listMap.add(getMap("token",sp.getSp().getString("token", "")));
		listMap.add(getMap("mobile",edt_comment_phone.getText().toString()));
	}
	private boolean check(){
		// Only the content is required; the phone number may be blank.
		if(comFunction.isNullorSpace(mEditText.getText().toString())){
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null), FeedBackActivity.this);
			return false;
		}
		return true;
	}
	private HashMap<String, String> getMap(String key,String value){
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
	
	/**
	 * The colons are removed from the formatted time, leaving fourteen digits (yyyyMMddHHmmss)
	 * followed by ".jpg".
	 */
	private String getTempName() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		String format2 = format.format(date);
		format2 = format2.replace(":", "");
		return format2 + ".jpg";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Handles only a completed pick; a cancelled picker leaves the current lists untouched.
        if (requestCode == RESULT_REQUEST_CODE && resultCode == RESULT_OK) {
            if (null != data) {
                try{
                	mSelected = PicturePickerUtils.obtainResult(data);
                	// The picker returns the whole selection, so both lists are rebuilt rather
                	// than appended. They stay index-aligned; a null URI, or one with no file
                	// path, is skipped in both.
                	listFiles.clear();
                	mSelected_url.clear();
                	boolean unreadable=false;
                	if(mSelected!=null&&mSelected.size()>0){//保存图片地址 
                		for(int i=0;i<mSelected.size();i++){
                			imageUri = mSelected.get(i);
        	            	if(imageUri!=null){
                				String path=null;
                				try{
                					path=getRealPathFromUri(imageUri);
                				}catch(Exception e){
                					e.printStackTrace();
                				}
                				if(path==null){
                					unreadable=true;
                					continue;
                				}
        	            		mSelected_url.add(imageUri.toString());//add到map
                				// For a plain file-system path, parsing and calling getPath gives
                				// the same path back.
                				Uri uri=Uri.parse(path);
                				listFiles.add(uri.getPath());
        	            	}
                		}
                	}
                	// Shows a single toast after the loop, however many images were skipped.
                	if(unreadable){
                		comFunction.toastMsg("部分图片无法读取", FeedBackActivity.this);
                	}
                	initListView();
                }catch(Exception e){}
            }
        }else if (requestCode == RESULT_DEL && resultCode == RESULT_DEL) {
			// The viewer returns the remaining paths under "image" and their URI strings under
			// "image2". mSelected is rebuilt from them so the next picker session restores the
			// same set.
			ArrayList<String> delUrl=data.getStringArrayListExtra("image");
			listFiles.clear();
			listFiles.addAll(delUrl);
			mSelected_url = data.getStringArrayListExtra("image2");
			mSelected.clear();
			for(int i=0;i<mSelected_url.size();i++){
				mSelected.add(Uri.parse(mSelected_url.get(i)));
			}
			initListView();
		}
	}
	
	/**
	 * Reads the DATA column of the first row of the query. A null cursor or a missing column
	 * throws, and the caller catches it. The cursor is closed in every case.
	 */
	public String getRealPathFromUri(Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(contentUri, proj, null, null,
					null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	//退出登录
		private void outLogin(){
			sp.clearUser();
			LoginCheck.outLogin(this);
		}
		
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_question){
			if(check())
				post();
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 已授权则直接选图，否则申请存储权限
	 */
	private void showDialogTipUserRequestPermission() {
		// If permissions are already granted the picker opens at once; otherwise the system
		// dialog's answer arrives in onRequestPermissionsResult.
		if (checkPermissionAllGranted(permissions)) {//判断权限是否都授权
			selectImg();
		} else {
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
		}
	}
	/**
	 * 判断参数里的权限数组里面的每个权限是不是都授权了
	 *	true:所有权限都授权了,false:未完全授权
	 */
	private boolean checkPermissionAllGranted(String[] permissions) {
		for (String permission : permissions) {
			// Stops at the first permission not granted.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	//权限申请结果的回调
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_PERMISSION_REQUEST_CODE) {
			boolean isAllGranted = true;
			// 判断是否所有的权限都已经授予
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					isAllGranted = false;
					break;
				}
			}
			// On any denial the picker is not opened, and the user has to tap the add tile again.
			if (isAllGranted) {
				selectImg();
			}
		}
	}
}
