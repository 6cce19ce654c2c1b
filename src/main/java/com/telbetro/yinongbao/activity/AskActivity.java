/*
 * Collects a crop question and uploads it with up to nine photos: the content text, an optional
 * expert, a chosen crop, a planting mode, an affected part, weather and medication notes. onCreate
 * wires the views, may prompt the user to complete their profile, and starts GetDataTask, which
 * loads the user's crops into parallel title and fid lists and builds the crop chooser dialog.
 * Submitting runs check, then a confirm dialog, then PostTask, which fills listMap through
 * initOtherList and uploads it with listFiles. The picker, the image viewer, the expert chooser
 * and the add-crop screen all report back through onActivityResult. Every result handler keeps
 * listFiles and mSelected_url index-aligned before it redraws the thumbnail strip.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.PriExpActivity;
import com.telbetro.yinongbao.activity.person.AddCropsActivity;
import com.telbetro.yinongbao.activity.person.edit.UserInfoActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogPerAdd;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AskActivity extends Activity implements OnClickListener {
	/**
	 * Serves both as the request code for CheckImageActivity and as the result code expected back
	 * when images were removed there.
	 */
	private static final int RESULT_DEL = 1;				//删除
	/**
	 * Picker request code; it has the same value 3 as RESULT_ADD_CROPS, so onActivityResult tells
	 * the two apart by result code and checks the add-crop case first.
	 */
	private static final int RESULT_REQUEST_CODE = 3;
	private DialogChoose dialogChoose;
	private DialogChoose dialogClose;						//退出
	private RelativeLayout rl_back;
	private TextView tv_title;
	private TextView text_ask_hint;
	private TextView text_ask_exp;
	private LinearLayout lin_choose_exp;
	private LinearLayout ll_image;
	private ContainsEmojiEditText edit_ask_weather;
	private ContainsEmojiEditText edit_ask_medicine;
	private ContainsEmojiEditText edt_context;
	private Button btn_submit;				//提交
	private Button btn_ask_add;				//添加成长种类
	private Button btn_ask_select;			//成长种类选择
	private Button btn_ask_model_01;		//种植模式1
	private Button btn_ask_model_02;		//种植模式2
	private Button btn_ask_degee_01;		//部位1
	private Button btn_ask_degee_02;		//部位2
	private Button btn_ask_degee_03;		//部位3
	/**
	 * Comes from the "id" extra or from the expert chooser's "expid" result; initOtherList sends
	 * it as expertId.
	 */
	private String expertId;			//专家id
	/**
	 * Holds the fid of the crop picked in the chooser. GetDataTask resets it to null on every
	 * reload, so the post omits fId until the user picks a crop again.
	 */
	private String fId;				//成长ID
	private DialogPerAdd dialogPerAdd;
	private PostTask postTask;			//提交问题
	private DialogWait pd;
	private GetDataTask getDataTask;						//请求成长数据
	private SPreferences iSPreferences;
	private DisplayMetrics dm;				//度量值
	/**
	 * Form fields for the upload, one map per field with "key" and "value" entries, rebuilt by
	 * initOtherList before each post.
	 */
	private List<HashMap<String, String>> listMap;
	/**
	 * Local file paths shown as thumbnails and uploaded; index i here matches index i in
	 * mSelected_url, which keeps the original URI strings.
	 */
	private List<String> listFiles;
	private ImageLoader mImageLoader;
	private List<String> mSelected_url;
	/**
	 * URIs handed back to the picker via resume so it reopens with the current selection; null
	 * until the first pick returns.
	 */
	private List<Uri> mSelected;
	private Uri imageUri = null;
	/**
	 * Filled in the same loop as list_fid, so the dialog position of a title is also the index of
	 * its fid.
	 */
	private List<HashMap<String, String>> list_crop;
	private List<String> list_fid;
	/**
	 * 0 means nothing selected; 1 or 2 marks the highlighted mode button, and the value is sent as
	 * crop_pattern.
	 */
	private int select_modle = 0;					//种植模式
	/**
	 * 0 means nothing selected; 1 to 3 marks the highlighted part button, and the value is sent as
	 * crop_position.
	 */
	private int select_part = 0;					//部位
	private int color_gray;							//按钮文字颜色
	private int color_blue;							//按钮文字颜色
	private int bag_blue;							//里面背景
	private int bag_gray;							//里面背景
	private String expName;							//专家名字
	private final int RESULT_ADD_CROPS = 3;
	private String expId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_ask);
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		// The screen width read here sizes each thumbnail in initListView.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSelected_url = new ArrayList<String>();
		mImageLoader = new ImageLoader(this);
		listMap = new ArrayList<HashMap<String,String>>();
		listFiles = new ArrayList<String>();
		iSPreferences = new SPreferences(this);
		color_gray = ColorHelper.getGrayHint(this);			//颜色
		color_blue = getResources().getColor(R.color.main_blue);
		bag_blue = R.drawable.bg_blue;					//里面背景
		bag_gray = R.drawable.bg_gray;
		pd = new DialogWait(this);
		dialogChoose = new DialogChoose(this, R.style.dialog,
				"确定提交吗？");
		dialogClose = new DialogChoose(this, R.style.dialog,
				"确定退出吗？");
		// The back arrow in the header and the back key both show this dialog, so leaving always
		// needs confirmation.
		dialogClose.setSumbitClick(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogClose.dismiss();
				AskActivity.this.finish();
			}
		});		
		// A missing extra leaves the field null; a non-empty name later hides the expert chooser
		// row.
		try {
			expName =  getIntent().getStringExtra("name");
			expertId = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}
		// initBorder must run before initListView, since it looks up ll_image, and after the
		// colors above, since setModle and setMedicine paint with them.
		initHeader();
		initBorder();				//初始化
		initListView();
		// A missing "self_status" defaults to "0", so users with no stored status also see the
		// profile prompt.
		if(iSPreferences.getSp().getString("self_status", "0").equals("0")){
			showDialog();
		}
		getData();					//获取数据
	}
	/**
	 * Shows a two-button prompt: "next time" only closes it, while "yes" closes it and opens
	 * UserInfoActivity with no extras.
	 */
	private void showDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.show_dialog, null);
		final TextView tvNextTime = (TextView) view.findViewById(R.id.tv_nexttime);
		final TextView tvYes = (TextView) view.findViewById(R.id.tv_yes);
		final Dialog mDialog  = new Dialog(this, R.style.iDialog2);
		mDialog.setContentView(view);
		mDialog.show();
		tvNextTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		tvYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				new IntentToOther(AskActivity.this, UserInfoActivity.class, null);
			}
		});
	}
	/**
	 * 标题头
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_ask));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogClose.show();
			}
		});
	}
	/**
	 * 初始化
	 */
	private void initBorder() {
		text_ask_hint = (TextView) findViewById(R.id.text_ask_hint);
		// The hint is HTML with an inline image; getImageGetterInstance turns the img src into a
		// drawable sized to the text line.
		text_ask_hint.setText(Html.fromHtml(descString(), getImageGetterInstance(), null));
		edit_ask_weather = (ContainsEmojiEditText) findViewById(R.id.edit_ask_weather);
		edit_ask_medicine = (ContainsEmojiEditText) findViewById(R.id.edit_ask_medicine);
		text_ask_exp = (TextView) findViewById(R.id.text_ask_exp);
		lin_choose_exp = (LinearLayout) findViewById(R.id.lin_choose_exp);
		lin_choose_exp.setOnClickListener(this);
		// When an expert name arrived with the intent, the chooser row is hidden and the name is
		// shown as "@name", so the expert cannot be changed here.
		if (Regular.stringIsNotEmpty(expName)) {
			lin_choose_exp.setVisibility(View.GONE);
			text_ask_exp.setVisibility(View.VISIBLE);
			text_ask_exp.setText("@"+expName);
		}
		ll_image = (LinearLayout) findViewById(R.id.ll_ask_addimage);
		edt_context = (ContainsEmojiEditText) findViewById(R.id.edt_ask_context);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_ask_select = (Button) findViewById(R.id.btn_ask_select);
		btn_ask_add = (Button) findViewById(R.id.btn_ask_add);
		btn_ask_model_01 = (Button) findViewById(R.id.btn_ask_model_01);
		btn_ask_model_02 = (Button) findViewById(R.id.btn_ask_model_02);
		btn_ask_degee_01 = (Button) findViewById(R.id.btn_ask_degee_01);
		btn_ask_degee_02 = (Button) findViewById(R.id.btn_ask_degee_02);
		btn_ask_degee_03 = (Button) findViewById(R.id.btn_ask_degee_03);
		btn_submit.setOnClickListener(this);
		btn_ask_select.setOnClickListener(this);
		btn_ask_add.setOnClickListener(this);
		btn_ask_model_01.setOnClickListener(this);
		btn_ask_model_02.setOnClickListener(this);
		btn_ask_degee_01.setOnClickListener(this);
		btn_ask_degee_02.setOnClickListener(this);
		btn_ask_degee_03.setOnClickListener(this);
		// Both selections start at 0, so calling with 0 matches the current value: every button is
		// painted gray and the selection stays 0.
		setModle(0);				//初始化
		setMedicine(0);
	}
	private String descString() {
		// The img src is a numeric string that the ImageGetter parses with Integer.parseInt and
		// loads as a drawable resource id; the hint text is drawn in gray.
		String desc = "<img src='2131361844'/><font color='#999999'>"  
				+ getString(R.string.ask_hint) + "</font>"; 
		return desc;
	}
	//设置图片大小
	public Html.ImageGetter getImageGetterInstance(){  
	    Html.ImageGetter imgGetter = new Html.ImageGetter() {  
	        @Override  
	        public Drawable getDrawable(String source) {  
	            Drawable drawable = null;  
	            // The height is fixed to the ask_size dimension and the width keeps the drawable's
	            // aspect ratio; for example, an intrinsic 40x20 image with open_width 30 gives p =
	            // 2.0 and a = 60, so the bounds are 60x30.
	            int open_width = (int) AskActivity.this.getResources().getDimension(R.dimen.ask_size);
	            int unit = Integer.parseInt(source);  
	            drawable = getResources().getDrawable(unit); 
	            float p = (float)drawable.getIntrinsicWidth() /(float)drawable.getIntrinsicHeight();  
	            int a = (int)(p * open_width); 
	            
	            // If the scaled width rounds down to 0, the drawable's own intrinsic width is used
	            // instead.
	            drawable.setBounds(0, 0,a == 0?drawable.getIntrinsicWidth():a , open_width);  
	            return drawable;  
	        }  
	    };  
	    return imgGetter;  
	}  
	/**
	 * 设置成长模式
	 * @param i
	 */
	private void setModle(int i) {
		btn_ask_model_01.setTextColor(color_gray);
		btn_ask_model_01.setBackgroundResource(bag_gray);
		btn_ask_model_02.setTextColor(color_gray);
		btn_ask_model_02.setBackgroundResource(bag_gray);
		if (i == select_modle) {
			select_modle = 0;
		} else {
			switch (i) {
			case 1:
				btn_ask_model_01.setTextColor(color_blue);
				btn_ask_model_01.setBackgroundResource(bag_blue);
				break;
			case 2:
				btn_ask_model_02.setTextColor(color_blue);
				btn_ask_model_02.setBackgroundResource(bag_blue);
				break;
			default:
				break;
			}
			select_modle = i;
		}
	}
	/**
	 * 设置部位
	 * @param i
	 */
	private void setMedicine(int i) {
		btn_ask_degee_01.setTextColor(color_gray);
		btn_ask_degee_01.setBackgroundResource(bag_gray);
		btn_ask_degee_02.setTextColor(color_gray);
		btn_ask_degee_02.setBackgroundResource(bag_gray);
		btn_ask_degee_03.setTextColor(color_gray);
		btn_ask_degee_03.setBackgroundResource(bag_gray);
		if (i == select_part) {
			select_part = 0;
		} else {
			switch (i) {
			case 1:
				btn_ask_degee_01.setTextColor(color_blue);
				btn_ask_degee_01.setBackgroundResource(bag_blue);
				break;
			case 2:
				btn_ask_degee_02.setTextColor(color_blue);
				btn_ask_degee_02.setBackgroundResource(bag_blue);
				break;
			case 3:
				btn_ask_degee_03.setTextColor(color_blue);
				btn_ask_degee_03.setBackgroundResource(bag_blue);
				break;
			default:
				break;
			}
			select_part = i;
		}
	}
	/**
	 * The content must be non-blank and 10 to 250 characters long, counted on the raw text
	 * including spaces; 9 characters fail, 10 and 250 pass, and 251 fail. Only the first rule that
	 * fails shows its toast.
	 */
	private boolean check() {
		if (comFunction.isNullorSpace(edt_context.getText().toString())) {
			comFunction.toastMsg(getString(R.string.toast_ask_context),
					AskActivity.this);
			return false;
		}
		if (edt_context.getText().toString().length() < 10) {
			comFunction.toastMsg(getString(R.string.toast_ask_context_length),
					AskActivity.this);
			return false;
		}
		if (edt_context.getText().toString().length() > 250) {
			comFunction.toastMsg(getString(R.string.toast_ask_context_length_max),
					AskActivity.this);
			return false;
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_choose_exp:
			// Request code 159 and result code 233 are the pair onActivityResult checks for the
			// expert choice; the current expertId goes along under "expertId".
			Intent intent = new Intent(AskActivity.this,PriExpActivity.class);
			Bundle b = new Bundle();
			b.putString("expertId", expertId);
			intent.putExtras(b);
			startActivityForResult(intent, 159);
			break;
		case R.id.btn_submit:
			if(check()){
				dialogChoose.show();
				// The submit listener is set again on each valid tap; post runs only once the user
				// confirms.
				dialogChoose.setSumbitClick(new OnClickListener() {
					@Override
					public void onClick(View v) {
						post();
						dialogChoose.dismiss();
					}
				});
			}
			break;
		case R.id.btn_ask_add:
			AddCropsActivity.is_edit = false;
			// A successful add comes back with AddCropsActivity.ADD_CROPS and triggers a reload of
			// the crop list.
			startActivityForResult(new Intent(this, AddCropsActivity.class), RESULT_ADD_CROPS);
			break;
		case R.id.btn_ask_select:
			// dialogPerAdd exists only after a successful crop fetch; before that the exception
			// from show is swallowed and the tap does nothing.
			try { //防止崩溃
				dialogPerAdd.show();
			} catch (Exception e) {
			}
			break;
		case R.id.btn_ask_model_01:
			setModle(1);
			break;
		case R.id.btn_ask_model_02:
			setModle(2);
			break;
		case R.id.btn_ask_degee_01:
			setMedicine(1);
			break;
		case R.id.btn_ask_degee_02:
			setMedicine(2);
			break;
		case R.id.btn_ask_degee_03:
			setMedicine(3);
			break;
		default:
			break;
		}
	}
	/**
	 * 初始化其他参数
	 */
	private void initOtherList() {
		// Clearing first keeps a repeated submit from sending each field twice.
		listMap.clear();
		listMap.add(getMap("content", edt_context.getText().toString()));
		// expertId wins over expId; if neither is set, an empty expertId is still sent, so the
		// field is always present.
		if (Regular.stringIsNotEmpty(expertId)) {
			listMap.add(getMap("expertId", expertId));	
		}else if (Regular.stringIsNotEmpty(AskActivity.this.expId)) {
			listMap.add(getMap("expertId", AskActivity.this.expId));
		}else {
			listMap.add(getMap("expertId", ""));	
		}
		// Credentials come from shared preferences and default to empty strings.
		listMap.add(getMap("userName", iSPreferences.getSp().getString("username", "")));
		listMap.add(getMap("userId", iSPreferences.getSp().getString("memberId", "")));
		listMap.add(getMap("token", iSPreferences.getSp().getString("token", "")));
		// The optional fields are added only when set, so the server never receives 0 for "no
		// selection".
		if (select_modle!=0) {
			listMap.add(getMap("crop_pattern", select_modle+""));	
		}
		if (select_part!=0) {
			listMap.add(getMap("crop_position", select_part+""));	
		}
		if (fId!=null) {
			listMap.add(getMap("fId", fId));	
		}
		String crop_weather = edit_ask_weather.getText().toString();
		if (Regular.stringIsNotEmpty(crop_weather)) {
			listMap.add(getMap("crop_weather", crop_weather));	
		}
		
		String crop_amp = edit_ask_medicine.getText().toString();
		if (Regular.stringIsNotEmpty(crop_amp)) {
			listMap.add(getMap("crop_amp", crop_amp));	
		}
	}
	/**
	 * Wraps one form field as a two-entry map in the shape httpUtil.uploads receives through
	 * listMap.
	 */
	private HashMap<String, String> getMap(String key,String value) {
		HashMap<String, String> map= new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
	/**
	 * 初始化图片显示列表
	 */
	private void initListView() {
		// Rebuilds the whole strip from listFiles on each call, so every change to the list must
		// be followed by a call here.
		ll_image.removeAllViews();
		ll_image.setGravity(Gravity.CENTER_VERTICAL);
		// Each cell is a square one fifth of the screen width; for example, a 1080-pixel-wide
		// screen gives 216 x 216 cells.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels / 5,
				dm.widthPixels / 5);
		params.setMargins(10, 0, 0, 0);
		// The add tile appears only while fewer than 9 images are chosen, matching the picker's
		// count of 9.
		if (listFiles.size() < 9) {
			ImageView img = new ImageView(this);
			img.setLayoutParams(params);
			img.setBackgroundResource(R.mipmap.pub_po);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// On Android 6.0 and later the storage permissions are checked first; older
					// versions open the picker directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showDialogTipUserRequestPermission();
        } else {
            selectImg();
        }
				}
			});
			ll_image.addView(img);
		}
		
		// Each thumbnail is inserted at index i ahead of the add tile, which was added first; with
		// two images the order is image0, image1, add tile.
		for (int i = 0; i < listFiles.size(); i++) {
			ImageView img = new ImageView(this);
			img.setLayoutParams(params);
			
			mImageLoader.DisplayImage(listFiles.get(i), img, false);
			// A final copy of the loop index lets each click listener open the viewer at its own
			// image.
			final int pos = i;
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					checkImg(pos);
				}
			});
			ll_image.addView(img, i);
		}
	}

	/**
	 * 查看大图
	 * 
	 * @param curPosition
	 */
	private void checkImg(int curPosition) {
		// Sends both parallel lists so the viewer can delete an image and return both lists
		// trimmed alike; type 1 and curPosition select the viewer's start state.
		Bundle b = new Bundle();
		b.putInt("type", 1);
		b.putInt("curPosition", curPosition);
		b.putStringArrayList("image", (ArrayList<String>) listFiles);
		b.putStringArrayList("image2", (ArrayList<String>) mSelected_url);
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.setClass(AskActivity.this, CheckImageActivity.class);
		startActivityForResult(intent, RESULT_DEL);
	}

	/**
	 * 选择图片 
	 */
	private void selectImg() {
		// Allows up to 9 images with the camera enabled, and reopens with mSelected preselected so
		// the user edits the current set rather than starting over.
		Picker.from(this)
        .count(9)
        .enableCamera(true)
        .setEngine(new GlideEngine())
        .resume(mSelected)
        .forResult(RESULT_REQUEST_CODE);
	}
	 private static final int MY_PERMISSION_REQUEST_CODE = 10000; 
	 /**
	  * Both storage permissions must be granted before the picker opens.
	  */
	 private String[] permissions = new String[]{
			 android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
	  /**
		 * 弹出打开相机储存的权限个提示框
		 */
		private void showDialogTipUserRequestPermission() {

					// When both are already granted the picker opens at once; otherwise the system
					// prompt is shown and onRequestPermissionsResult opens the picker.
					if (checkPermissionAllGranted(
							permissions
					)) {
						selectImg();
					} else {
						ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
					}

		  }

		  /**
			 * 判断是否拥有全部的权限
			 */
			private boolean checkPermissionAllGranted(String[] permissions) {
					// Returns false at the first permission not granted.
					for (String permission : permissions) {
						  if (ContextCompat.checkSelfPermission(this, permission) !=
									 PackageManager.PERMISSION_GRANTED) {
									// 只要有一个权限没有被授予, 则直接返回 false
									return false;
							}
					}
					return true;
		  }

			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );

				// Other request codes are ignored; if any permission is denied, nothing further
				// happens and no message is shown.
				if ( requestCode == MY_PERMISSION_REQUEST_CODE ){
					boolean isAllGranted = true;

					// 判断是否所有的权限都已经授予了
					for ( int grant : grantResults ){
						if ( grant != PackageManager.PERMISSION_GRANTED ){
							isAllGranted = false;
							break;
						}
					}

					if ( isAllGranted ){
						// 如果所有的权限都授予了, 则选择图片
						selectImg();
					}
				}

			}
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new crop was added, so the chooser list is reloaded.
		if (requestCode==RESULT_ADD_CROPS && resultCode==AddCropsActivity.ADD_CROPS) {
			getData();
		}else if (requestCode == RESULT_REQUEST_CODE && resultCode == RESULT_OK) {// 选择图片
			// Without data there is no selection to read, so the current images are kept.
			if (data == null) {
				return;
			}
			try { //防止选择图片崩溃
				mSelected = PicturePickerUtils.obtainResult(data);
				
				// The picker returns the full selection, so both lists are replaced instead of
				// appended to.
				listFiles.clear();
				mSelected_url.clear();
				if (mSelected != null) {
					for (int i = 0; i < mSelected.size(); i++) {
						imageUri = mSelected.get(i);
						if (imageUri != null) {
							try {
								// Each content URI is resolved to a file path; if resolving fails,
								// that image is skipped in both lists, which keeps them aligned.
								Uri  uri = Uri.parse(this.getRealPathFromUri(imageUri));
								mSelected_url.add(imageUri.toString());
								listFiles.add(uri.getPath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				initListView();
			} catch (Exception e) {
				e.printStackTrace();
				// Redrawing even after a failure keeps the strip in step with whatever was
				// gathered before the exception.
				initListView();
			}
		} else if (requestCode == RESULT_DEL && resultCode == RESULT_DEL) {// 大图删除返回
			// The viewer returns the remaining paths and URI strings; mSelected is rebuilt from
			// those strings so the next picker session starts from the trimmed set.
			ArrayList<String> mAdds = data.getStringArrayListExtra("image");
			listFiles.clear();
			listFiles.addAll(mAdds);
			mSelected_url = data.getStringArrayListExtra("image2");
			mSelected.clear();
			for (int i = 0; i < mSelected_url.size(); i++) {
				mSelected.add(Uri.parse(mSelected_url.get(i)));
			}
			initListView();
		} else if (requestCode == 159 && resultCode == 233) {// 专家选择返回
			try{
				// expertId is replaced by the returned id; a null name hides the label rather than
				// showing an empty one.
				expertId = data.getExtras().getString("expid");
				String expName = data.getExtras().getString("expname");
				if(expName != null){
					text_ask_exp.setText(expName);
					text_ask_exp.setVisibility(View.VISIBLE);
				}else{
					text_ask_exp.setVisibility(View.GONE);
				}
			}catch(Exception e){
				
			}
		}
	}
	/**
     * 通过uri获取文件的绝对路径
     */
    public String getRealPathFromUri(Uri contentUri) {
        // Queries the MediaStore DATA column for the URI and reads the first row; the cursor is
        // closed in finally even when the query or the read throws, and the exception then reaches
        // the caller.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	private void post() {
		// A non-null postTask means an upload is still running, so a second confirm is ignored
		// until onPostExecute clears it.
		if (comFunction.isWiFi_3G(this)) {
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					AskActivity.this);
		}
	}
	/**
	 * 退出重新登陆
	 */
	private void outLogin(){
		// Clears the stored user before handing control to the login flow.
		iSPreferences.clearUser();
		LoginCheck.outLogin(this);
		
	}

	/**
	 * 数据请求成长
	 */
	private void getData() {
		// Uses the same guard as post: there is no new fetch while one is running, and only a
		// toast is shown when offline.
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key opens the exit confirmation instead of closing the screen.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialogClose.show();
		}
		return false;
	}

	/*
	 * 点击非输入框区域 隐藏输入法
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each press, the keyboard is hidden if an emoji edit text has focus and the touch
		// falls outside it; the event is then dispatched normally so the tap still reaches its
		// target.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other actions go to the window first and fall back to onTouchEvent when it does not
		// consume them.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Only a focused ContainsEmojiEditText can trigger hiding; other views, or no focus,
		// return false.
		if (v != null && (v instanceof ContainsEmojiEditText)) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置 
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// The bounds test is strict, so a touch exactly on an edge counts as outside; for a
			// box at (100, 200) sized 300x80, inside means 100 < x < 400 and 200 < y < 280.
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件 
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	/**
	 * 友盟
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking needs matching onResume and onPause calls.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 联网请求数据
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray;

		protected void onPreExecute() {
			super.onPreExecute();

			// The wait dialog stays up until onPostExecute dismisses it, whatever the outcome.
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", iSPreferences
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", iSPreferences
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("action", "index"));

			// The crop button is hidden and the old choice cleared, so a stale fid cannot be
			// posted while the list reloads.
			btn_ask_select.setVisibility(View.GONE);
			fId = null;
		}
		@Override
		protected Integer doInBackground(Void... arg0) {
			// A null response returns early with message still null, which onPostExecute reports
			// as a network failure.
			String result = comFunction.getDataFromServer("User/get_my_crop",
					paramsList, AskActivity.this);
			System.out.println("==>dddd+requery: " + result);
			if (result == null) {
				return null;
			}
			int size = 0;
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Crop data is parsed only on the success code; each entry adds its name as a
				// dialog title and its fid at the same index.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray = new JSONArray(jobj.getString("data"));
					size = jArray.length();
					list_crop = new ArrayList<HashMap<String, String>>();
					list_fid = new ArrayList<String>();
					for (int i = 0; i < size; i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("title", jArray.getJSONObject(i).getString("name"));
						list_crop.add(map);
						list_fid.add(jArray.getJSONObject(i).getString("fid"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Clearing the field lets the next getData call start a new fetch.
			getDataTask = null;
			if (message != null) {					//判断是否获取成功
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					btn_ask_select.setVisibility(View.VISIBLE);
					dialogPerAdd = new DialogPerAdd(AskActivity.this, R.style.dialog,list_crop, "选择作物");
					dialogPerAdd.setSumbitClick(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String place = "";
							// Names longer than 3 characters are shortened to their first 2 plus
							// "..."; for example, a 5-character name shows 2 characters and "...",
							// while a 3-character name shows whole.
							if(dialogPerAdd.getProvince().length() > 3){
								place = dialogPerAdd.getProvince().substring(0, 2) + "...";
							}else{
								place = dialogPerAdd.getProvince();
							}
							// The dialog position indexes list_fid directly, which relies on the
							// two lists being filled in the same order.
							fId = list_fid.get(dialogPerAdd.getPosition());
							btn_ask_select.setText(place);
							dialogPerAdd.dismiss();
						}
					});
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					// The server code for an expired session sends the user back to login.
					outLogin();			//重新登陆
				} else {
					comFunction.toastMsg(message, AskActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						AskActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	private class PostTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private String message = null;
		private String code;

		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// initOtherList runs here on the UI thread because it reads the edit texts before the
			// background upload starts.
			initOtherList();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Uploads the form fields and every path in listFiles to the ask endpoint under the
			// configured base URL.
			String result = httpUtil
					.uploads(listMap,
							listFiles,
							getString(R.string.app_web_url) + "Ask/add_wen_question?",
							AskActivity.this);
			Log.i("Tag", "===>" + result);
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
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
			// Clearing postTask allows a new submission after a failure.
			postTask = null;
			if (message != null) {		//判断是否提交成功
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// On success the screen closes, and the server message is still shown as a
					// toast.
					finish();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();			//重新登陆
				}
				comFunction.toastMsg(message, AskActivity.this);
			} else {
				// When no message was parsed, an expired-session code still forces a new login;
				// any other case is reported as a network problem.
				if(HttpCode.SERVICE_OUT.equals(code)){
					outLogin();			//重新登陆
				}else{
					comFunction.toastMsg(getString(R.string.toast_net_link),
							AskActivity.this);
				}
				
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
}
