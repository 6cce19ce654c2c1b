/*
 * Composes and uploads a post of up to nine images and a text of at most 300 characters. Taps on
 * the grid open either the picker or the preview page. On Android 6 and later the picker first
 * needs storage permissions. onActivityResult keeps listFiles (file paths sent in the upload) and
 * mSelected_url (URI strings) aligned by index and refreshes the adapter after each change. A type
 * picked on ReleaseTypeActivity sets fid, which PostTask uploads in the background along with the
 * text, member id and token; on the success code it sets the static change flag and finishes with
 * SUCCESS.
 */
package com.telbetro.yinongbao.activity.expert.page;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.adapter.knowledge.AskGVAdapter;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.EditEmojiHelper;
import com.telbetro.yinongbao.helper.IntentToOtherForResult;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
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
import com.umeng.analytics.MobclickAgent.EScenarioType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 专家版 专家风采发布页面
 **/
public class ReleaseFengCaiActivity extends Activity implements OnClickListener {
    /**
     * Static flag that is reset to false in onCreate and set to true only after the server reports
     * a successful upload.
     */
    public static boolean change;
    /**
     * Result code passed to setResult just before finishing after a successful upload.
     */
    public static final int SUCCESS = 554;

    /**
     * Request code for the image picker; onActivityResult accepts it only together with RESULT_OK
     * and non-null data.
     */
    private static final int RESULT_REQUEST_CODE = 3;
    /**
     * Result code the preview page (request code 1) returns together with an edited image list.
     */
    private static final int RESULT_DEL = 1;
    /**
     * Request code for the storage permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;

    private SPreferences sp;
    /**
     * Non-null only while an upload runs: post() starts a task only when this is null, and
     * onPostExecute clears it, so repeated taps on send start no second upload.
     */
    private PostTask postTask;
    private Uri imageUri = null;
    private DialogWait pd;
    private DialogChoose dialogChoose;
    /**
     * File-system paths of the chosen images in picker order; the adapter shows them and the
     * upload sends them as files.
     */
    private List<String> listFiles;
    /**
     * URIs last returned by the picker, passed back to the picker's resume call; null until the
     * first pick.
     */
    private List<Uri> mSelected;
    /**
     * URI strings kept at the same indexes as listFiles and exchanged with the preview page.
     */
    private List<String> mSelected_url;
    /**
     * Text form fields for the upload, each a map with "key" and "value" entries; rebuilt before
     * every upload.
     */
    private List<HashMap<String, String>> listMap;
    private TextView text_header_title, text_header_right, text_cancel;
    private ContainsEmojiEditText edt_ask_context;
    private MyGridView mGridView;
    private AskGVAdapter adapter;
    private DisplayMetrics dm;

    private String fid;
    private TextView text_ask_type;
    /**
     * Request code for the type chooser; its result supplies fid and the name to display.
     */
    private final int requestTypeCode = 0x000000FD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_release_fengcai);
        MobclickAgent.setScenarioType(this, EScenarioType.E_UM_NORMAL);

        listMap = new ArrayList<>();
        listFiles = new ArrayList<>();
        mSelected_url = new ArrayList<>();
        //确认退出对话框
        dialogChoose = new DialogChoose(this, R.style.dialog, "确定退出吗？");
        dialogChoose.setSumbitClick(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogChoose.dismiss();
                finish();
            }
        });
        // Cleared on each creation so a true left from an earlier visit is not reported again.
        change = false;
        pd = new DialogWait(this);
        dm = new DisplayMetrics();
        // The width is read here because initBorder sizes grid cells from it.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        sp = new SPreferences(this);
        // Stays empty until a type is chosen, and is sent as an empty string if none is.
        fid = "";
        // Order matters: initBorder creates the adapter that initListView then fills.
        initTitle();
        initBorder();
        initListView();
    }

    private void checkImg(int position) {
        // Opens the preview page on the tapped image with both aligned lists; it can send back an
        // edited pair with RESULT_DEL.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);// 图片位置类的标识
        bundle.putInt("curPosition", position);
        bundle.putStringArrayList("image", (ArrayList<String>) listFiles);
        bundle.putStringArrayList("image2", (ArrayList<String>) mSelected_url);
        // request code 1: image preview / delete page
        new IntentToOtherForResult(this, CheckImageActivity.class, bundle, 1);
    }

    private void selectImg() {
        // Opens the picker with a limit of nine images and camera capture, preselecting earlier
        // picks; the result arrives under RESULT_REQUEST_CODE.
        Picker.from(this)
                .count(9)
                .enableCamera(true)
                .setEngine(new GlideEngine())
                .resume(mSelected)
                .forResult(RESULT_REQUEST_CODE);
    }

    private String permissions[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Opens the picker at once when both storage permissions are held; otherwise it asks, and
     * onRequestPermissionsResult opens the picker after a grant.
     */
    private void showDialogTipUserRequestPermission() {
        if (checkPermissionAllGranted(permissions)) {
            selectImg();
        } else {
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Returns false at the first permission not granted; true only when every one in the array is
     * granted.
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // The picker opens only when every requested permission came back granted; after a
            // denial nothing more happens until the user taps again.
            boolean isAllGranted = true;
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                selectImg();
            }
        }
    }

    private void initBorder() {
        mGridView = (MyGridView) findViewById(R.id.gridview);
        // Cell size is one fifth of the screen width, e.g. 1080 / 5 = 216 pixels.
        adapter = new AskGVAdapter(this, dm.widthPixels / 5);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no images chosen, any tap opens the picker.
                if (listFiles.size() == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showDialogTipUserRequestPermission();
                    } else {
                        selectImg();
                    }
                } else {
                    // Otherwise a tap on the last cell opens the picker only when there are at
                    // most nine cells and exactly one more cell than images. Every other tap
                    // previews the tapped image. For example, 3 images in 4 cells: position 3
                    // picks, positions 0 to 2 preview.
                    if (mGridView.getCount() <= 9) {
                        if (position == mGridView.getCount() - 1) {
                            if (listFiles.size() == mGridView.getCount() - 1) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                        checkImg(position);
                    }
                }
            }
        });
        //问题描述
        edt_ask_context = (ContainsEmojiEditText) findViewById(R.id.edt_ask_context);
        // Caps the text at 300 characters and passes typed input through the emoji filter.
        edt_ask_context.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300),
                EditEmojiHelper.emojiFilter});
        text_ask_type = (TextView) findViewById(R.id.text_ask_type);//选择类型
        findViewById(R.id.lin_ask_type).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the type row is handled here; it passes the current fid to the type chooser.
        int id = v.getId();
        if (id == R.id.lin_ask_type) {
            Bundle bundle = new Bundle();
            bundle.putString("fid", fid);
            new IntentToOtherForResult(this, ReleaseTypeActivity.class, bundle, requestTypeCode);
        }
    }

    private void initOtherList() {
        // Cleared first because each send rebuilds the fields. Emoji are stripped from the text
        // once more, and member id and token fall back to empty strings when not stored.
        listMap.clear();
        listMap.add(getMap("content", EditEmojiHelper.filterEmoji(edt_ask_context.getText().toString())));
        listMap.add(getMap("userId", sp.getSp().getString("memberId", "")));
        listMap.add(getMap("token", sp.getSp().getString("token", "")));
        listMap.add(getMap("fId", fid));
    }

    /**
     * Wraps one form field as a two-entry map under the fixed keys "key" and "value".
     */
    private HashMap<String, String> getMap(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", key);
        map.put("value", value);
        return map;
    }

    private void initListView() {
        // Hands listFiles to the adapter; called again after every change to the list.
        adapter.setListData(listFiles);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker result replaces both lists at once. listFiles gets file paths for upload and
        // mSelected_url gets the original URI strings, at matching indexes. On any exception the
        // lists are emptied and the user is told the images could not be read.
        if (requestCode == RESULT_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    mSelected = PicturePickerUtils.obtainResult(data);
                    listFiles.clear();
                    mSelected_url.clear();
                    if (mSelected != null) {
                        for (int i = 0; i < mSelected.size(); i++) {
                            imageUri = mSelected.get(i);
                            if (imageUri != null) {
                                mSelected_url.add(imageUri.toString());
                                Uri real_uri = Uri.parse(getRealPathFromUri(imageUri));
                                listFiles.add(real_uri.getPath());
                            }
                        }
                    }
                    initListView();
                } catch (Exception e) {
                    e.printStackTrace();
                    listFiles.clear();
                    mSelected_url.clear();
                    mSelected = new ArrayList<>();
                    initListView();
                    comFunction.toastMsg("图片读取失败", this);
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_DEL) {
            // The preview page returns the images that remain. listFiles is refilled in place,
            // mSelected_url is replaced by the returned list, and mSelected is rebuilt from it so
            // the picker reopens with the same selection.
            ArrayList<String> listB = data.getStringArrayListExtra("image");
            listFiles.clear();
            listFiles.addAll(listB);
            mSelected_url = data.getStringArrayListExtra("image2");
            mSelected.clear();
            for (int i = 0; i < mSelected_url.size(); i++) {
                mSelected.add(Uri.parse(mSelected_url.get(i)));
            }
            initListView();
        }else if(requestCode == requestTypeCode && resultCode == ReleaseTypeActivity.resultTypeCode){
            // Stores the chosen type's id for the upload and shows its name in the type row.
            fid = data.getExtras().getString("fid");
            text_ask_type.setText(data.getExtras().getString("name"));
        }

    }

    /**
     * Looks up the file path in the media store's DATA column for a content URI. The cursor is
     * closed in finally even when the query throws, and the exception reaches onActivityResult,
     * which treats it as a failed read.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int columIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read; a single image URI yields one row.
            cursor.moveToFirst();
            return cursor.getString(columIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uploads only when a network connection is reported and no upload is running; otherwise it
     * shows the connection toast.
     */
    private void post() {
        if (comFunction.isWiFi_3G(this)) {
            if (postTask == null) {
                postTask = new PostTask();
                postTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    //返回登录
    private void outLogin() {
        // Stored user data is cleared before handing control to the login flow.
        sp.clearUser();
        LoginCheck.outLogin(this);
    }

    private void initTitle() {
        // The back arrow is hidden and replaced by a cancel text, which asks for confirmation when
        // text or images would be lost.
        findViewById(R.id.rl_header_back).setVisibility(View.GONE);
        text_cancel = (TextView) findViewById(R.id.text_cancel);
        text_cancel.setVisibility(View.VISIBLE);
        text_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Regular.stringIsNotEmpty(edt_ask_context.getText().toString().trim())) {
                    dialogChoose.show();
                } else if (listFiles.size() != 0) {
                    dialogChoose.show();
                } else {
                    finish();
                }
            }
        });
        text_header_title = (TextView) findViewById(R.id.tv_header_title);
        text_header_title.setText(getString(R.string.tv_expert_detail_fengcai_send_title));
        text_header_right = (TextView) findViewById(R.id.tv_header_right);
        text_header_right.setText(getString(R.string.fengcai_send));
        text_header_right.setVisibility(View.VISIBLE);
        text_header_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Send does nothing while the trimmed text is empty, so images alone cannot be
                // posted.
                if (Regular.stringIsNotEmpty(edt_ask_context.getText().toString().trim())) {
                    post();
                }
            }
        });
    }

    private class PostTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null unless the reply parses with both code and message; onPostExecute uses this
         * to tell a failed request from a server answer.
         */
        private String message = null;
        private String code;
        private JSONObject jobj;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            pd.setType(3344);
            // Form fields are read from the views here on the UI thread, before doInBackground
            // runs.
            initOtherList();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends listMap as text fields and listFiles as files to the add endpoint; a null
            // result leaves message null, which shows the connection toast.
            String result = httpUtil.uploads(listMap, listFiles, getString(R.string.app_web_url) + "Show/add_my_show?", ReleaseFengCaiActivity.this);
            Log.i("ssssaa","==>"+result);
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
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Cleared first so a later send can start a new task whatever the outcome.
            postTask = null;
            if (message != null) {
                // On success, the flag and result are set before finish so the caller can read
                // them. The session-expired code logs the user out, and any other code shows the
                // server's message.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    change = true;
                    setResult(SUCCESS);
                    finish();
                    comFunction.toastMsg(message, ReleaseFengCaiActivity.this);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    comFunction.toastMsg(message, ReleaseFengCaiActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), ReleaseFengCaiActivity.this);
            }
            // The wait dialog is dismissed on every path, success or failure.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses the same rule as the cancel text: confirm when text or images exist, otherwise
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (Regular.stringIsNotEmpty(edt_ask_context.getText().toString().trim())) {
                dialogChoose.show();
            } else if (listFiles.size() != 0) {
                dialogChoose.show();
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch down, a tap outside the focused emoji edit box hides the soft keyboard,
        // then normal dispatch goes on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * True only when the focused view is the emoji edit box and the touch falls outside its strict
     * bounds. For example, a box with left 0 and width 100: x = 50 keeps the keyboard, while x =
     * 100 or more hides it.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof ContainsEmojiEditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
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

}
