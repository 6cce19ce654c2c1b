/*
 * Lets a signed-in user write a post with a title, a two-level category and body text plus up to
 * nine images, then uploads it. On create it loads the category tree in GetTypeTask, and only a
 * successful load builds the category dialog that the type field opens. The chosen images live in
 * three index-aligned lists: file paths, URI strings and URIs. These lists are rebuilt from the
 * picker's result or from the image viewer's result, then redrawn as a thumbnail strip. Submit
 * runs check(), then PostTask, which gathers the form fields into listMap on the UI thread and
 * uploads them together with the file paths.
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
import com.telbetro.yinongbao.dialog.DialogCity;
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
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BioPostsActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_public_post);
		// initData must run first: it creates the lists, display metrics and image loader that
		// initListView and both tasks use.
		initData();
		initHeader();
		initView();
		// With no images chosen yet, this first draw shows only the add tile.
		initListView();
		getType();
	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_post));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		titleView = (ContainsEmojiEditText) findViewById(R.id.ed_title);
		contentView = (ContainsEmojiEditText) findViewById(R.id.ed_content);
		typeView = (ContainsEmojiEditText) findViewById(R.id.edt_type);
		submitButton = (Button) findViewById(R.id.btn_sub);
		ll_image = (LinearLayout) findViewById(R.id.ll_ask_addimage);
		typeView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	private void initCityDialog() {
		// The dialog is built once, and later taps reuse it with the lists GetTypeTask filled.
		if (dialogCity == null) {
			dialogCity = new DialogCity(this, R.style.dialog, listTypeOne,
					listTypeTwo);

			dialogCity.setTitle(getString(R.string.txt_person_crops),
					getString(R.string.txt_person_type));

			dialogCity.setSumbitClick(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					typeOne = dialogCity.getProvince();
					typeTwo = dialogCity.getCity();
					// A first-level choice is required; a blank one leaves the dialog open with a
					// toast.
					if (comFunction.isNullorSpace(typeOne)) {
						comFunction.toastMsg(
								getString(R.string.toast_info_crop),
								BioPostsActivity.this);
						return;
					}
					// With first level A and second level B the field reads A/B; with no second
					// level it reads just A.
					if (comFunction.isNullorSpace(typeTwo)) {
						typeView.setText(typeOne);
					} else {
						typeView.setText(typeOne + "/" + typeTwo);
					}

					// catId, taken from the dialog's child id, is the category value the upload
					// sends.
					catId = dialogCity.getChildId();
					dialogCity.dismiss();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sub:
			if (check()) {
				post();
			}
			break;
		case R.id.edt_type:
			// Until the category load succeeds the dialog does not exist, so tapping the type
			// field does nothing.
			if (dialogCity != null) {
				dialogCity.show();
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 3 is the picker's result; request code 1 comes back from
		// CheckImageActivity, opened by checkImg.
		if (requestCode == RESULT_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {
				try {
					mSelected = PicturePickerUtils.obtainResult(data);

					// Both lists are rebuilt from scratch so they match the new selection exactly.
					listFiles.clear();
					mSelected_url.clear();
					if (mSelected != null) {
						List<Uri> resolved = new ArrayList<Uri>();
						for (int i = 0; i < mSelected.size(); i++) {
							imageUri = mSelected.get(i);
							if (imageUri != null) {
								// A URI whose file path can't be resolved throws, and continue
								// skips it before it reaches any list, so the three lists keep the
								// same length and order.
								try {
									Uri uri = Uri
											.parse(getRealPathFromUri(imageUri));
									listFiles.add(uri.getPath());
								} catch (Exception e) {
									e.printStackTrace();
									continue;
								}
								mSelected_url.add(imageUri.toString());
								resolved.add(imageUri);
							}
						}
						// mSelected then holds only the resolved URIs, keeping index i the same
						// image in every list.
						mSelected = resolved;
					}

					initListView();
				} catch (Exception e) {

				}
			}

		} else if (requestCode == 1 && resultCode == RESULT_DEL) {

			// The viewer returns the remaining file paths under image and their URI strings under
			// image2; mSelected is rebuilt from those strings in the same order.
			ArrayList<String> ali_url = data
					.getStringArrayListExtra("image");
			listFiles.clear();
			listFiles.addAll(ali_url);

			mSelected_url = data
					.getStringArrayListExtra("image2");
			mSelected.clear();
			for (int i = 0; i < mSelected_url.size(); i++) {
				mSelected.add(Uri.parse(mSelected_url.get(i)));
			}

			initListView();
		}

	}

	/**
	 * Queries the media content provider for the DATA column of the first row and returns it; the
	 * finally block closes the cursor whether or not the lookup throws.
	 */
	public String getRealPathFromUri(Uri uri) {
		// 通过uri得到图片路径
		Cursor cursor = null;
		try {
			String[] proj = new String[] { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void initListView() {
		ll_image.removeAllViews();
		ll_image.setGravity(Gravity.CENTER_VERTICAL);
		// Each tile is a square one fifth of the screen width, for example 216 by 216 on a
		// 1080-pixel-wide display, with a 10-pixel left margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				dm.widthPixels / 5, dm.widthPixels / 5);
		params.setMargins(10, 0, 0, 0);

		// The add tile appears only while fewer than nine images are chosen, the same cap the
		// picker is given.
		if (listFiles.size() < 9) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params);
			iv.setBackgroundResource(R.mipmap.pub_po);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// From API 23 the storage permissions are checked at run time before the
					// picker opens.
					if (Build.VERSION.SDK_INT >= 23) {
						showDialogTipUserRequestPermission();
					} else {
						selectImg();
					}
				}
			});
			ll_image.addView(iv);
		}

		for (int i = 0; i < listFiles.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params);
			mImageLoader.DisplayImage(listFiles.get(i), iv, false);
			// pos is copied into a final local so each tile's listener keeps its own index.
			final int pos = i;
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkImg(pos);
				}
			});
			// Inserting at index i puts the images ahead of the add tile: with three images the
			// strip ends as image 0, 1, 2, then the add tile.
			ll_image.addView(iv, i);
		}
	}

	private void checkImg(int pos) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", 1);
		bundle.putInt("curPosition", pos);
		// The casts hold because listFiles and mSelected_url are ArrayLists, created in initData
		// or taken from getStringArrayListExtra.
		bundle.putStringArrayList("image", (ArrayList<String>) listFiles);
		bundle.putStringArrayList("image2", (ArrayList<String>) mSelected_url);

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(this, CheckImageActivity.class);
		startActivityForResult(intent, 1);

	}

	/**
	 * 选择图片
	 */
	private void selectImg() {
		// Passing mSelected lets the picker start from the current selection; the result arrives
		// in onActivityResult under code 3.
		Picker.from(this).count(9).enableCamera(true)
				.setEngine(new GlideEngine()).resume(mSelected)
				.forResult(RESULT_REQUEST_CODE);
	}

	private void showDialogTipUserRequestPermission() {
		// Opens the picker at once when both storage permissions are granted; otherwise it asks
		// for them and leaves the next step to onRequestPermissionsResult.
		if (checkPermissionAllGranted(permissions)) {
			selectImg();
		} else {
			boolean state = ActivityCompat.shouldShowRequestPermissionRationale(
					this, permissions[0]);
			// The request is sent whether or not a rationale should be shown for the first
			// permission.
			ActivityCompat
					.requestPermissions(this, permissions,
							MY_PERMISSION_REQUEST_CODE);
		}
	}

	private boolean checkPermissionAllGranted(String[] permissionList) {
		for (String p : permissionList) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissionList, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissionList,
				grantResults);
		// The picker opens only if every returned result is granted; a denial leaves the screen as
		// it was.
		if (requestCode == MY_PERMISSION_REQUEST_CODE) {
			boolean isAllGranted = true;

			// 判断是否所有的权限都已经授予了
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					isAllGranted = false;
					break;
				}
			}

			if (isAllGranted) {
				// 如果所有的权限都授予了
				selectImg();
			}
			return;
		}
	}

	/**
	 * Each field becomes a key/value map; userId and token come from the saved memberId and token
	 * preferences, or are blank if absent.
	 */
	private void initSubmitList() {
		listMap.clear();
		listMap.add(getMap("content", contentView.getText().toString().trim()));
		listMap.add(getMap("catId", catId));
		listMap.add(getMap("title", titleView.getText().toString().trim()));
		listMap.add(getMap("userId", sp.getSp().getString("memberId", "")));
		listMap.add(getMap("token", sp.getSp().getString("token", "")));
	}

	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}

	/**
	 * Checks title, category text and body text in that order, toasting for the first one that is
	 * blank and returning false.
	 */
	private boolean check() {
		if (comFunction.isNullorSpace(titleView.getText().toString().trim())) {
			comFunction.toastMsg(getString(R.string.toast_ask_title), this);
			return false;
		}
		if (comFunction.isNullorSpace(typeView.getText().toString().trim())) {
			comFunction.toastMsg(
					getString(R.string.toast_group_create_type_null), this);
			return false;
		}

		if (comFunction.isNullorSpace(contentView.getText().toString())
				&& listFiles.size() <= 0) {
			comFunction.toastMsg(
					getString(R.string.toast_knowledge_content_null), this);
			return false;
		}
		if (comFunction.isNullorSpace(contentView.getText().toString())) {
			comFunction.toastMsg(
					getString(R.string.toast_knowledge_content_null), this);
			return false;
		}

		return true;
	}

	private class GetTypeTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private JSONArray jArray, jArray_child;
		private List<HttpPostUnit> paramsList;
		/**
		 * message stays null unless a reply was parsed at least that far; onPostExecute treats
		 * null as a network failure.
		 */
		private String code, message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
		}

		protected Void doInBackground(Void... params) {

			String requeryString = comFunction.getDataFromServer(
					"User/get_blog_category", paramsList, BioPostsActivity.this);
			System.out.println("requery: " + requeryString);
			if (requeryString == null) {
				return null;
			}

			try {
				jobj = new JSONObject(requeryString);
				code = jobj.getString("code");
				message = jobj.getString("message");

				// Each top-level entry adds an id/title map to listTypeOne and the list of its
				// forumlists children to listTypeTwo at the same index, which is how the dialog
				// pairs the two levels.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("id", jArray.getJSONObject(i).getString("catid"));
						map.put("title",
								jArray.getJSONObject(i).getString("catname"));

						jArray_child = new JSONArray(jArray.getJSONObject(i)
								.getString("forumlists"));

						LinkedList<HashMap<String, String>> list_child = new LinkedList<HashMap<String, String>>();
						for (int j = 0; j < jArray_child.length(); j++) {
							HashMap<String, String> map_child = new HashMap<String, String>();
							map_child.put("id", jArray_child.getJSONObject(j)
									.getString("catid"));
							map_child.put("title",
									jArray_child.getJSONObject(j).getString(
											"catname"));
							list_child.add(map_child);
						}
						listTypeOne.add(map);
						listTypeTwo.add(list_child);

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			// Clearing the field lets getType start another load; while it is set, repeat calls
			// are ignored.
			getTypeTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Only a successful load builds the category dialog.
					initCityDialog();
				} else {
					comFunction.toastMsg(message, BioPostsActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						BioPostsActivity.this);
			}

			if (pd.isShowing())
				pd.dismiss();
		}

	}

	private void getType() {
		if (comFunction.isWiFi_3G(this)) {
			if (getTypeTask == null) {
				getTypeTask = new GetTypeTask();
				getTypeTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class PostTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private String code, message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();

			// The form fields are read here, on the UI thread, before doInBackground sends
			// listMap.
			initSubmitList();
		}

		protected Void doInBackground(Void... params) {

			// Sends the form fields in listMap together with the image files at the paths in
			// listFiles.
			String requeryString = httpUtil
					.uploads(listMap, listFiles, getString(R.string.app_web_url)
							+ "User/add_int_my_blog?", BioPostsActivity.this);

			try {
				jobj = new JSONObject(requeryString);
				code = jobj.getString("code");
				message = jobj.getString("message");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			postTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Raises the static change flag on MyTieziActivity before this screen closes.
					MyTieziActivity.change = true;

					finish();
					comFunction.toastMsg(message, BioPostsActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, BioPostsActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						BioPostsActivity.this);
			}

			if (pd.isShowing())
				pd.dismiss();
		}

	}

	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			// postTask stays non-null while an upload runs, so a second tap on submit during it
			// starts nothing.
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initData() {
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		// dm holds the screen size that initListView uses to size the thumbnails.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		listPost = new ArrayList<Object>();
		listMap = new ArrayList<HashMap<String, String>>();
		listFiles = new ArrayList<String>();
		listTypeOne = new ArrayList<HashMap<String, String>>();
		listTypeTwo = new ArrayList<LinkedList<HashMap<String, String>>>();

		sp = new SPreferences(BioPostsActivity.this);

		mSelected_url = new ArrayList<String>();
		mImageLoader = new ImageLoader(BioPostsActivity.this);
	}

	private ImageLoader mImageLoader;
	/**
	 * mSelected_url, mSelected and listFiles are index-aligned views of the same chosen images.
	 */
	private List<String> mSelected_url;
	private List<Uri> mSelected;

	private DialogWait pd;
	private GetTypeTask getTypeTask;
	// 帖子
	private PostTask postTask;
	private List<Object> listPost;

	private RelativeLayout rl_back;
	private TextView tv_title;
	private LinearLayout ll_image;
	private DisplayMetrics dm;

	private DialogCity dialogCity;
	private ContainsEmojiEditText titleView;
	private ContainsEmojiEditText contentView;
	private ContainsEmojiEditText typeView;
	private Button submitButton;
	private List<HashMap<String, String>> listMap;
	private List<String> listFiles;
	private String TMP_IMAGE_FILE_NAME = "";
	private String IMAGE_FILE_NAME = "";
	private Uri imageUri = null;

	/**
	 * listTypeTwo at index i holds the children of the entry at index i of listTypeOne.
	 */
	private List<HashMap<String, String>> listTypeOne;
	private List<LinkedList<HashMap<String, String>>> listTypeTwo;

	private SPreferences sp;
	private String catId = "";
	private String typeOne = "";
	private String typeTwo = "";

	/**
	 * This is the picker's request code; RESULT_DEL is the result code from the image viewer,
	 * matched together with request code 1.
	 */
	private static final int RESULT_REQUEST_CODE = 3;
	private static final int RESULT_DEL = 1;

	private String permissions[] = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private static final int MY_PERMISSION_REQUEST_CODE = 10000;
}
