/*
 * Lets the user write a text reply, attach up to nine picked images and post both to the server.
 * Taps on the photo grid either open the picker (after a storage permission check on API 23 and
 * up) or open CheckImageActivity to view and delete images. Both results return through
 * onActivityResult, which rebuilds listFiles, mSelected and mSelected_url so they stay in step.
 * The send button checks the text, then PostTask builds key/value fields from the intent extras
 * and saved preferences and uploads them with the file paths. On success the activity finishes
 * with RESULT_CODE; type, tid and pid from the launching intent choose the endpoint and the fields
 * sent.
 */
package com.telbetro.yinongbao.activity.knowledge;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.adapter.knowledge.AskGVAdapter;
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
import com.telbetro.yinongbao.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class KnowledgeMyAnswerActivity extends Activity implements
		View.OnClickListener {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    private RelativeLayout rl_back;
	private TextView tv_title;
	private DisplayMetrics dm;
	private AskGVAdapter adapter;
	private MyGridView gv_photo;
	private ContainsEmojiEditText mEditText;
	/** 上传button **/
	private Button mPushButton;
	/** 编辑框中的文字 **/
	private String text = "";
	/** 传回的type **/
	private int type;
	/** 传回的pid **/
	private String pid;
	/** 传回的tid **/
	private String tid;
	/** 活动 **/
	public static final int RESULT_CODE = 115544;
	/** 从知识一落地页过来 **/
	public static final int FROM_KNO_DETAIL = 12;
	/** 从知识二落地页过来 **/
	public static final int FROM_ANSWER_DETAIL = 25;
	/** 上传任务 **/
	private PostTask postTask;
	/** 进度条 **/
	private DialogWait pd;
	/** 数据 **/
	private List<String> listFiles;
	/**
	 * Form fields for the upload, each a map built by getMap; cleared and refilled at the start of
	 * every post.
	 */
	private List<HashMap<String, String>> listMap;
	/** sp **/
	private SPreferences sp;
	/**
	 * Picked images as Uris, handed back to the picker through resume; kept index-aligned with
	 * mSelected_url.
	 */
	private List<Uri> mSelected;
	private Uri imageUri = null;

	/**
	 * String forms of the picked Uris, parallel to listFiles (file paths); both lists go to
	 * CheckImageActivity and come back after deletions.
	 */
	private List<String> mSelected_url;

	private static final int RESULT_REQUEST_CODE = 3;
	/**
	 * Used both as the request code and as the result code expected from CheckImageActivity.
	 */
	private static final int RESULT_DEL = 1;

	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	DarkHelper.setDark(this);
		setContentView(R.layout.activity_knowledge_my_answer);
		listMap = new ArrayList<HashMap<String, String>>();
		sp = new SPreferences(this);
		listFiles = new ArrayList<String>();
		pd = new DialogWait(this);
        mSelected_url=new ArrayList<String>();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		text = getIntent().getStringExtra("text");
		// Defaults to FROM_KNO_DETAIL when no "type" extra is given; pid is read only for
		// FROM_ANSWER_DETAIL and otherwise stays null and is never sent.
		type = getIntent().getIntExtra("type", FROM_KNO_DETAIL);
		tid = getIntent().getStringExtra("tid");
		if (type == FROM_ANSWER_DETAIL) {
			pid = getIntent().getStringExtra("pid");
		}
		// initborder must run first because it creates the adapter that initPostPhotoView fills.
		initborder();
		initHeader();
		initPostPhotoView();
	}

	private void initborder() {
		mEditText = (ContainsEmojiEditText) findViewById(R.id.edt_comment_question);
		mEditText.setText(text);
		gv_photo = (MyGridView) findViewById(R.id.gv_photo);
		mPushButton = (Button) findViewById(R.id.btn_question);
		mPushButton.setOnClickListener(this);
		// Cells are one fifth of the screen width, e.g. 1080 px wide gives 216.
		adapter = new AskGVAdapter(this, dm.widthPixels / 5);
		gv_photo.setAdapter(adapter);
		gv_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no images yet, any tap opens the picker.
				if (listFiles.size() == 0) {
                    // 先判断当前手机的版本,做兼容
                    if (Build.VERSION.SDK_INT >= 23) {
                        showDialogTipUserRequestPermission();
                    } else {
                        selectImg();
                    }
                } else {
					// With at most nine cells, a tap on the last cell while listFiles holds one
					// fewer entry than the grid count is treated as the add cell; e.g. 3 files and
					// 4 cells: position 3 opens the picker, positions 0 to 2 preview.
					if (gv_photo.getCount() <= 9) {
						if (position == (gv_photo.getCount() - 1)) {
							if (listFiles.size() == gv_photo.getCount() - 1) {
								// 先判断当前手机的版本,做兼容
								if (Build.VERSION.SDK_INT >= 23) {
									showDialogTipUserRequestPermission();
								} else {
									selectImg();
								}
							} else {
								checkImg(position);
							}
						} else {
							checkImg(position);
						}
					} else {
						// With more than nine cells every tap previews.
						checkImg(position);
					}
				}
			}
		});
	}

    //浏览图片
    private void checkImg(int positon) {
        // Sends both parallel lists and the tapped index; the edited lists return under
        // RESULT_DEL.
        Bundle data = new Bundle();
        //查看多张图片
        data.putInt("type", 1);
        data.putInt("curPosition", positon);
        // The casts hold because listFiles is created as an ArrayList and mSelected_url is only
        // ever assigned ArrayList instances.
        data.putStringArrayList("image", (ArrayList<String>)listFiles);
        data.putStringArrayList("image2", (ArrayList<String>)mSelected_url);
        Intent intent = new Intent();
        intent.putExtras(data);
        intent.setClass(KnowledgeMyAnswerActivity.this, CheckImageActivity.class);
        startActivityForResult(intent, RESULT_DEL);
    }

    //打开图库
	private void selectImg() {
        // Limits selection to nine, enables the camera and restores the previous selection; the
        // result arrives in onActivityResult with RESULT_REQUEST_CODE.
        Picker.from(this)
                .count(9)
                .enableCamera(true)
                .setEngine(new GlideEngine())
                .resume(mSelected)
                .forResult(RESULT_REQUEST_CODE);
    }

    private void showDialogTipUserRequestPermission() {
        // If both permissions are already held the picker opens at once; otherwise it opens later
        // from onRequestPermissionsResult.
        if (checkPermissionAllGranted(permissions)) {
            selectImg();
        } else {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
        }
    }

    private String[] permissions={Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns false at the first permission not granted.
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
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            boolean isAllGranted = true;

            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                // One denied entry stops the loop and the picker stays closed, with no message to
                // the user.
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (isAllGranted) {
                // 如果所有的权限都授予了, 则打开图库
                selectImg();
            }
            return;
        }

    }

    private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_answer));

		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			// A non-null postTask means an upload is running, so repeated taps start no second
			// one; onPostExecute clears it.
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/** 上传类 **/
	private class PostTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private JSONObject json;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread: shows the wait dialog and rebuilds listMap from the current
			// text before the background work reads it.
			pd.show();
			listMap.clear();
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String response = "";
			// FROM_KNO_DETAIL users whose stored identity is "1" go to the answers endpoint, all
			// others to the comments endpoint; FROM_ANSWER_DETAIL always uses answers. Any other
			// type leaves response empty, so parsing fails below.
			if (type == FROM_KNO_DETAIL) {
				if (sp.getSp().getString("identity", "").equals("1")) {
					response = httpUtil.uploads(listMap, listFiles,
							getString(R.string.app_web_url)
									+ "Wen/add_wen_question_answers?",
							KnowledgeMyAnswerActivity.this);
				} else {
					response = httpUtil.uploads(listMap, listFiles,
							getString(R.string.app_web_url)
									+ "Wen/add_wen_question_comments?",
							KnowledgeMyAnswerActivity.this);
				}
			} else if (type == FROM_ANSWER_DETAIL) {
				response = httpUtil.uploads(listMap, listFiles,
						getString(R.string.app_web_url)
								+ "Wen/add_wen_question_answers",
						KnowledgeMyAnswerActivity.this);
			}
			try {
				// The reply must be JSON with "code" and "message"; any parse failure is caught
				// and leaves message null, which onPostExecute reports as a network error.
				json = new JSONObject(response);
				code = json.getString("code");
				message = json.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so a later tap can retry.
			postTask = null;
			if (message != null) {
				comFunction.toastMsg(message, KnowledgeMyAnswerActivity.this);
				// Success clears the inputs and returns RESULT_CODE with the launching intent;
				// SERVICE_OUT logs the user out; other codes only show the message.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					mEditText.setText("");
					listMap.clear();
					listFiles.clear();
					setResult(RESULT_CODE, getIntent());
					finish();
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeMyAnswerActivity.this);
			}
			// Reached on every path, so the dialog never stays open.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	private boolean check() {
		if (comFunction.isNullorSpace(mEditText.getText().toString())) {
			comFunction
					.toastMsg(getString(R.string.toast_knowledge_content_null),
							this);
			return false;
		}
		return true;
	}

	/**
	 * pId is added only for FROM_ANSWER_DETAIL; tId, content, userId and token are added for every
	 * type, with preferences defaulting to empty strings.
	 */
	private void initOtherList() {
		if (type == FROM_KNO_DETAIL) {
			listMap.add(getMap("content", mEditText.getText().toString()));
			listMap.add(getMap("userName", sp.getSp().getString("username", "")));
		}
		if (type == FROM_ANSWER_DETAIL) {
			listMap.add(getMap("pId", pid));
		}
		listMap.add(getMap("tId", tid));
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("userId", sp.getSp().getString("memberId", "")));
		listMap.add(getMap("token", sp.getSp().getString("token", "")));
	}

	/**
	 * Each field is a two-entry map, e.g. getMap("tId", "7") gives {key=tId, value=7}.
	 */
	private HashMap<String, String> getMap(String key, String v) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", v);
		return map;
	}

	@SuppressWarnings("unused")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rebuilds both lists from scratch; a Uri whose path lookup throws is skipped in both
        // lists, so they stay aligned.
        if((requestCode == RESULT_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            // 图片选择结果回调
            if (data != null) {
				try {
					mSelected = PicturePickerUtils.obtainResult(data);// 处理回调，得到Uri集合
					listFiles.clear();
					mSelected_url.clear();
					if (mSelected != null) {
						for (int i = 0; i < mSelected.size(); i++) {
							imageUri = mSelected.get(i);
							if (imageUri != null) {
								try {
									Uri photoUri = Uri.parse(getRealPathFromUri(imageUri));
									// Parsing then taking getPath yields a plain file path for the
									// upload.
									listFiles.add(photoUri.getPath());
									mSelected_url.add(imageUri.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					// The grid is refreshed whether or not the block throws.
					initPostPhotoView();
				} catch (Exception e) {
					e.printStackTrace();
					initPostPhotoView();
				}
			}
		}else if(requestCode == RESULT_DEL && resultCode==RESULT_DEL){
            //删除图片回调
            ArrayList<String> photos=data.getStringArrayListExtra("image");
            // listFiles is refilled in place rather than replaced, and mSelected is rebuilt from
            // the returned strings so the next picker opening resumes with only the kept images.
            listFiles.clear();
            listFiles.addAll(photos);
            mSelected_url=data.getStringArrayListExtra("image2");
            mSelected.clear();

            for (int i=0;i<mSelected_url.size();i++){
                Uri imageUri;
                imageUri = Uri.parse(mSelected_url.get(i));
                mSelected.add(imageUri);
            }
            initPostPhotoView();
        }
	}

    /**
     * Looks up the DATA column for the Uri and reads the first row; the finally block closes the
     * cursor even when the query or read throws.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	private void outLogin() {
		// Stored user data is cleared before LoginCheck.outLogin runs.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	@Override
	public void onClick(View v) {
		// Only the send button is handled.
		switch (v.getId()) {
		case R.id.btn_question:
			if (check()) {
				post();
			}
			break;
		}
	}

	private void initPostPhotoView() {
		// Hands the adapter the same listFiles list that the callbacks above modify.
		adapter.setListData(listFiles);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so MobclickAgent sees each visible period.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
