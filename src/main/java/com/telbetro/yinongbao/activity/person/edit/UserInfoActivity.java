/*
 * Shows and edits the signed-in user's profile. onCreate builds the views and the city dialog,
 * then GetDataTask loads the profile into unit, and on success initData fills the views. Edits
 * take three routes: sex and residence go through paramsList and SubmitTask; name, bio, company
 * and position go to EditDataActivity and come back through onActivityResult; the avatar goes from
 * gallery or camera through a crop step to SubmitPhotoTask. Each task field is nulled in its
 * onPostExecute, so at most one task of each kind runs at a time. On API 23 and up the camera and
 * gallery paths first pass the runtime permission methods.
 */
package com.telbetro.yinongbao.activity.person.edit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.FileManager;
import com.telbetro.yinongbao.cache.GetRoundImg;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.CityDialog;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.helper.httpUtil;
import com.telbetro.yinongbao.picker.utils.PhotoUtils;
import com.telbetro.yinongbao.unit.BaiduUnit;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.edit.UserInfoUnit;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles every click in the screen and in both popups through one onClick switch, so the popup
 * rows must have ids that match the cases there.
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {

    private PopupWindow dialog;// 修改头像分类的pop
    private PopupWindow sexDialog;// 修改性别的pop
    private RelativeLayout backLayout; // 返回键
    private TextView titleView; //标题
    private DialogWait pd;  //等待对话框
    private SPreferences sp; //保存用户信息

    private ImageView headView; //用户头像
    private TextView nameView; //用户名
    private TextView realNameView; //真实姓名
    private TextView addressView; //现居住地
    private TextView sexView; //性别
    private TextView descripView; //个人描述
    private TextView txt_person_rank;//职级
    private TextView txt_person_skill;//擅长
    private TextView txt_person_company;//公司
    private TextView txt_person_position;//职位

    private View lin_person_expert;//专家区域

    private ImageLoader loader; //网络获取图片
    private GetRoundImg getRoundImg; //图片转圆角

    private GetDataTask getDataTask;//获取数据异步
    private UserInfoUnit unit; //人员信息实体

    /**
     * Request body for SubmitTask. Callers clear it and add the edited fields, then SubmitTask
     * appends userId and token, so it must be filled before submitModifyInfo is called.
     */
    private List<HttpPostUnit> paramsList; //网络请求使用的参数实体


    private SubmitTask submitTask; //修改个人信息的异步

    /**
     * The three photo request codes chain together: gallery or camera returns, the image is sent
     * to the cropper with CODE_RESULT_REQUEST, and the crop result is uploaded.
     */
    private static final int CODE_GALLERY_REQUEST = 160; //修改头像，图库的requestcode
    private static final int CODE_CAMERA_REQUEST = 161;//修改头像，相机的requestcode
    private static final int CODE_RESULT_REQUEST = 162;//修改头像，裁剪后的requestcode
    /**
     * Cropped avatar side length in pixels; the crop is requested 1:1, so the output is 400 by
     * 400.
     */
    private static final int OUTPUT_X = 400; //头像像素

    /**
     * These values are both the "type" extra sent to EditDataActivity and its request code, and
     * onActivityResult switches on them to know which field came back.
     */
    public static final int RESULT_MODIFY_NAME = 3; // 修改真实姓名的 requestCode
    public static final int TYPE_DUTY = 4; // 修改职位的 requestCode
    public static final int RESULT_MODIFY_DESC = 5; // 修改个人描述的 requestCode
    public static final int TYPE_COMPANY = 6; // 修改公司的 requestCode


    /**
     * Fixed file in the external storage root. Each camera capture overwrites it, and the camera
     * is told to write here through imageUri.
     */
    private File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg"); //拍照，手机储存的图片文件位置
    /**
     * Fixed target of every crop; after CODE_RESULT_REQUEST it is decoded for display and its path
     * is uploaded.
     */
    private File fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg"); //剪辑，手机储存的图片文件位置
    /**
     * Set in autoObtainCameraPermission before the camera starts and read again in
     * onActivityResult, so it must survive until the camera returns.
     */
    private Uri imageUri; //拍照保存的Uri
    private Uri cropImageUri; //剪辑后保存的Uri

    private SubmitPhotoTask submitPhotoTask; //上传头像的异步

    /**
     * Holds a pending address from the city dialog until SubmitTask finishes. SubmitTask stores it
     * in preferences on success and resets all three to empty in every outcome except a successful
     * submit with an empty city.
     */
    private String province=""; //修改居住地，获取选择的省份
    private String city="";  //修改居住地，获取选择的城市
    private String dist="";  //修改居住地，获取选择的地区

    /**
     * Reused between uploads; initOtherList clears it and SubmitPhotoTask adds the single crop
     * path.
     */
    private List<String> listFiles; //上传图片使用的文件列表
    private List<HashMap<String, String>> listMap; //上传图片使用的其他参数列表

    private CityDialog dialogCity; //城市选择对话框

    /**
     * The helpers are created before initBodyer and getData because GetDataTask's onPreExecute
     * uses pd, sp and ll_bodyer right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_person_information);

        // Source of userId and token for every request and the local cache for the avatar, QR code
        // and residence.
        sp = new SPreferences(this);

        loader = new ImageLoader(this);

        pd = new DialogWait(this);

        getRoundImg = new GetRoundImg();

        // Activity-wide list used by SubmitTask; GetDataTask builds its own separate list.
        paramsList = new ArrayList<>();
        initHeader();
        initBodyer();
        // The city dialog is built once here and reused for each address click.
        initCity();
        getData();
    }

    private void initHeader() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_header_back);
        titleView = (TextView) findViewById(R.id.tv_header_title);

        titleView.setText(getString(R.string.tv_person_edit_data));

        backLayout.setOnClickListener(this);

    }

    /**
     * Binds the profile views and registers this activity as click listener for each editable row.
     * The rows act on unit, so clicking them before GetDataTask succeeds works on the empty
     * placeholder it creates.
     */
    private void initBodyer() {
        findViewById(R.id.ll_person_photo).setOnClickListener(this);
        headView = (ImageView) findViewById(R.id.img_person_headview);
        nameView = (TextView) findViewById(R.id.txt_person_usernameedit);
        realNameView = (TextView) findViewById(R.id.txt_person_realnameedit);
        addressView = (TextView) findViewById(R.id.txt_person_addressedit);
        sexView =  (TextView) findViewById(R.id.txt_person_sexedit);
        descripView =  (TextView) findViewById(R.id.txt_person_noteedit);
        txt_person_rank =  (TextView) findViewById(R.id.txt_person_rank);
        txt_person_skill =  (TextView) findViewById(R.id.txt_person_skill);
        txt_person_company =  (TextView) findViewById(R.id.txt_person_company);
        txt_person_position =  (TextView) findViewById(R.id.txt_person_position);

        // Body container, hidden while the profile loads and shown only after a successful
        // GetDataTask.
        ll_bodyer =  findViewById(R.id.ll_bodyer);
        lin_person_expert = findViewById(R.id.lin_person_expert);

        findViewById(R.id.lin_person_sex).setOnClickListener(this);
        findViewById(R.id.lin_person_address).setOnClickListener(this);
        findViewById(R.id.lin_person_note).setOnClickListener(this);
        findViewById(R.id.lin_person_realnameedit).setOnClickListener(this);
        findViewById(R.id.lin_person_company).setOnClickListener(this);
        findViewById(R.id.lin_person_position).setOnClickListener(this);
        findViewById(R.id.lin_person_code).setOnClickListener(this);
        findViewById(R.id.lin_person_skill).setOnClickListener(this);
    }

     /**
      * Copies the loaded unit into the views; it runs only from GetDataTask.onPostExecute after a
      * success code, so unit holds server data here.
      */
     private void initData() {
         // 获取头像并设置为圆角（本地缓存）
         loader.setIS_ROUND(true, 8, false);
         loader.DisplayImage(unit.getAvatar(), headView, false);

        //设置姓名
         nameView.setText(unit.getUserName());
         realNameView.setText(unit.getRealname());

         //设置性别
         if (unit.getGender().equals("1")){
             sexView.setText(getString(R.string.txt_person_sexman));
         }else{
             sexView.setText(getString(R.string.txt_person_sexwoman));
         }

         //设置专家
         if (unit.getIdentity().equals("1")){
             lin_person_expert.setVisibility(View.VISIBLE);
             findViewById(R.id.img_person_realnameedit).setVisibility(View.GONE);
         }else{
             lin_person_expert.setVisibility(View.GONE);
             if (unit.getImportuser().equals("1")){
                 findViewById(R.id.img_person_realnameedit).setVisibility(View.GONE);
             }
         }

         //设置居住地
         if(unit.getResideprovince().trim().equals(unit.getResidecity())){
             addressView.setText(unit.getResidecity() + unit.getResidedist());
         }else {
             addressView.setText(unit.getResideprovince() + unit.getResidecity() + unit.getResidedist());
         }


         //描述
         descripView.setText(unit.getBio());
         //职级
         txt_person_rank.setText(unit.getGrouptitle());
         //擅长
         txt_person_skill.setText(unit.getSkills());
         //公司
         txt_person_company.setText(unit.getCompany());
         //职位
         txt_person_position.setText(unit.getPosition());
    }

    /**
     * Shows a just-cropped bitmap with the same corner radius the loader uses, so the avatar
     * updates before the upload finishes.
     */
    private void showImages(Bitmap bitmap) { //变更图片为圆角（本地缓存）

        bitmap = getRoundImg.getRoundedCornerBitmap(bitmap, 8,false);
        headView.setImageBitmap(bitmap);
    }

    private View ll_bodyer; // 获取成功后 界面让用户可见



    /**
     * Builds a new bottom popup on each call and dims the activity window to half alpha while it
     * is open. The dismiss listener puts alpha back to 1, so every close path, buttons or outside
     * touch, restores the screen.
     */
    private void showSex(){ // 展示选择性别pop
        LinearLayout lay_list = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_sex, null);

        sexDialog = new PopupWindow(lay_list
                , LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sexDialog.setOutsideTouchable(true);
        sexDialog.setFocusable(true);

        // A background drawable is set so touches outside the popup can dismiss it.
        sexDialog.setBackgroundDrawable(new BitmapDrawable());
        sexDialog.setAnimationStyle(android.R.style.Animation_Dialog);

        sexDialog.showAtLocation((View) findViewById(R.id.img_person_headview), Gravity.BOTTOM, 0, 0);

        lay_list.findViewById(R.id.tv_man).setOnClickListener(this);
        lay_list.findViewById(R.id.tv_woman).setOnClickListener(this);
        lay_list.findViewById(R.id.tv_sex_cancel).setOnClickListener(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        sexDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.gravity = Gravity.TOP;
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Opens EditDataActivity with the current value; type serves as both the field selector and
     * the request code checked in onActivityResult.
     */
    private void intentForResult(int type,String da){
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        bundle.putString("data",da);
        Intent intent = new Intent(this, EditDataActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, type);
    }

    /**
     * Opens the skills editor without asking for a result, so the skills text here is not
     * refreshed from this screen's onActivityResult.
     */
    private void intentToSkill(String da){
        Bundle bundle = new Bundle();
        bundle.putString("data",da);
        new IntentToOther(this, EditSkillActivity.class, bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each popup row dismisses its popup before acting, and dismissing triggers the
            // listener that restores window alpha.
            case R.id.rl_header_back:
                finish();
                break;
            case R.id.ll_person_photo:
                showPop();
                break;
            case R.id.tv_album:
                dialog.dismiss();
                // On API 23 and up the request goes through the permission-check method first.
                // Below that, runtime checks report install-time grants, so the autoObtain method
                // can run directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //6.0的时候需要自己写代码申请权限
                    showDialogTipUserRequestPermission2();
                } else {
                    //6.0以下直接获取权限
                    autoObtainStoragePermission();
                }
                break;
            case R.id.tv_photo:
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //6.0的时候需要自己写代码申请权限
                    showDialogTipUserRequestPermission();
                } else {
                    //6.0以下直接获取权限
                    autoObtainCameraPermission();
                }
                break;
            case R.id.tv_cancel:
                dialog.dismiss();
                break;
            case R.id.lin_person_sex:
                showSex();
                break;

            case R.id.lin_person_address:
                dialogCity.show();
                break;
            case R.id.lin_person_realnameedit:
                // The name editor opens only for users who are neither experts nor imported,
                // matching the arrow that initData hides for them.
                if (!unit.getIdentity().equals("1") && !unit.getImportuser().equals("1")) {
                    intentForResult(RESULT_MODIFY_NAME, unit.getRealname());
                }

                break;
            case R.id.lin_person_note:
                intentForResult(RESULT_MODIFY_DESC, unit.getBio());
                break;
            case R.id.lin_person_company:
                intentForResult(TYPE_COMPANY, unit.getCompany());
                break;
            case R.id.lin_person_position:
                intentForResult(TYPE_DUTY, unit.getPosition());
                break;
            case R.id.lin_person_code:
                new IntentToOther(this, MineQRCodeActivity.class, null);
                break;
            case R.id.lin_person_skill:
                intentToSkill(unit.getSkills());
                break;
            // The label changes at once, and paramsList is replaced with just the gender field
            // before the submit; "1" is man and "2" is woman, as initData reads them.
            case R.id.tv_man:
                sexDialog.dismiss();
                sexView.setText(getString(R.string.txt_person_sexman));
                paramsList.clear();
                paramsList.add(new HttpPostUnit("gender", "1"));
                submitModifyInfo();
                break;
            case R.id.tv_woman:
                sexDialog.dismiss();
                sexView.setText(getString(R.string.txt_person_sexwoman));
                paramsList.clear();
                paramsList.add(new HttpPostUnit("gender", "2"));
                submitModifyInfo();
                break;
            // Falls through to default, which only breaks.
            case R.id.tv_sex_cancel:
                sexDialog.dismiss();
            default:
                break;
        }

    }


    /**
     * Starts the camera when both CAMERA and READ_EXTERNAL_STORAGE are granted, otherwise requests
     * both with CAMERA_PERMISSIONS_REQUEST_CODE. onRequestPermissionsResult calls this method
     * again after a full grant, so it re-checks instead of assuming.
     */
    private void autoObtainCameraPermission() {

        //判断用户是否同意了授权
        if (ContextCompat.checkSelfPermission(this, permissions[0]) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            //（调用之前判断是否有sd卡，避免部分机型上没有内置卡，这里处理死为直接拍照）
            if (hasSdcard()) {
                imageUri = Uri.fromFile(fileUri);

                //通过FileProvider创建一个content类型的Uri（android 7.0需要这样的方法跨应用访问）
                if (Build.VERSION.SDK_INT >= 24)
                    imageUri = FileProvider.getUriForFile(this, "com.telbetro.yinongbao.fileprovider",fileUri);

                PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
            } else {
                comFunction.toastMsg("设备没有SD卡",this);
            }
        } else {
            // The rationale check is true only after an earlier denial, so the toast appears on
            // repeat attempts and the request is still made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                comFunction.toastMsg("您已经拒绝过一次",this);
            }
            //申请相机和文件读写权限,CAMERA_PERMISSIONS_REQUEST_CODE是相机和读取内存的请求码，用于返回时判断。
            ActivityCompat.requestPermissions(this, new String[]{permissions[0],"android.permission.READ_EXTERNAL_STORAGE"}, CAMERA_PERMISSIONS_REQUEST_CODE);
        }


    }


    /**
     * 判断是否有SD卡
     */
    public static boolean hasSdcard() {
        // Only a state of MEDIA_MOUNTED counts; read-only or missing storage returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the gallery when READ_EXTERNAL_STORAGE is granted, otherwise requests it with
     * STORAGE_PERMISSIONS_REQUEST_CODE. The result handler comes back here after a grant, so this
     * method is the single point that opens the gallery.
     */
    private void autoObtainStoragePermission() {

        //判断用户是否同意了授权
        if (ContextCompat.checkSelfPermission(UserInfoActivity.this,
                "android.permission.READ_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            //申请读取内存权限,STORAGE_PERMISSIONS_REQUEST_CODE是读取内存的请求码，用于返回时判断。
            ActivityCompat.requestPermissions(UserInfoActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, STORAGE_PERMISSIONS_REQUEST_CODE);
        } else {
            //如果同意了，打开图库
            PhotoUtils.openPic(UserInfoActivity.this, CODE_GALLERY_REQUEST);
        }
    }



    /**
     * Request codes for the permission requests made before opening the camera or gallery.
     * onRequestPermissionsResult also handles CAMERA_PERMISSIONS_REQUEST_CODE and
     * STORAGE_PERMISSIONS_REQUEST_CODE.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    /**
     * Request code for the storage permissions in permissions2, asked for by
     * showDialogTipUserRequestPermission2.
     */
    private static final int MY_PERMISSION_REQUEST_CODE_2=10100;


    /**
     * The camera flow checks only this one permission up front; autoObtainCameraPermission adds
     * the read-storage check itself.
     */
    private String[] permissions = {
            Manifest.permission.CAMERA
    };

    /**
     * Checked before the gallery is opened on API 23 and up, while autoObtainStoragePermission
     * afterwards checks read access alone.
     */
    private String[] permissions2 = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * These two codes share the numbers 3 and 4 with RESULT_MODIFY_NAME and TYPE_DUTY, but
     * permission results and activity results arrive through separate callbacks, so they are never
     * compared with each other.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 3;
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 4;


    /**
     * Starts SubmitTask only when none is running. submitTask is cleared in its onPostExecute, and
     * that is what allows the next submit.
     */
    private void submitModifyInfo() { //提交其他数据修改
        if (submitTask == null) {
            submitTask = new SubmitTask();
            submitTask.execute();
        }
    }

    /**
     * Same popup pattern as showSex, with album, camera and cancel rows. The dialog field keeps
     * the popup so onClick can dismiss it.
     */
    private void showPop() { // 展示关于头像的pop
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_modify_head, null);

        dialog = new PopupWindow(layout
                , LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setOutsideTouchable(true);
        dialog.setFocusable(true);

        dialog.setBackgroundDrawable(new BitmapDrawable());
        dialog.setAnimationStyle(android.R.style.Animation_Dialog);

        dialog.showAtLocation((View) findViewById(R.id.img_person_headview), Gravity.BOTTOM, 0, 0);

        layout.findViewById(R.id.tv_album).setOnClickListener(this);
        layout.findViewById(R.id.tv_photo).setOnClickListener(this);
        layout.findViewById(R.id.tv_cancel).setOnClickListener(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.gravity = Gravity.TOP;
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // EDIT_DATA_BACK results come only from the text editors. The requestCode is the type
            // given to intentForResult, and the new value arrives in the "result" extra, which is
            // copied into unit and onto its view.
            if (resultCode == EditDataActivity.EDIT_DATA_BACK) { // 编辑页返回修改结果
                switch (requestCode) {

                    case RESULT_MODIFY_NAME:
                        unit.setRealname(data.getExtras().getString("result"));
                        realNameView.setText(unit.getRealname());
                        break;
                    case RESULT_MODIFY_DESC:
                        unit.setBio(data.getExtras().getString("result"));
                        descripView.setText(unit.getBio());
                        break;
                    case TYPE_DUTY:
                        unit.setPosition(data.getExtras().getString("result"));
                        txt_person_position.setText(unit.getPosition());
                        break;
                    case TYPE_COMPANY:
                        unit.setCompany(data.getExtras().getString("result"));
                        txt_person_company.setText(unit.getCompany());
                        break;

                }
            }

            // RESULT_OK results come from the gallery, camera and cropper. A cancelled pick or
            // capture therefore ends the chain with no crop or upload.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case CODE_GALLERY_REQUEST://如果是直接从相册获取
                        // The picked content Uri is turned into a file path by PhotoUtils.getPath
                        // and parsed back into a Uri. On API 24 and up that file is wrapped in a
                        // FileProvider Uri before it goes to the cropper, which writes its output
                        // to cropImageUri.
                        if (hasSdcard()) {
                            cropImageUri = Uri.fromFile(fileCropUri);
                            Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                            if (Build.VERSION.SDK_INT < 24) {
                                PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_X, CODE_RESULT_REQUEST);
                            } else {
                                newUri = FileProvider.getUriForFile(this, "com.telbetro.yinongbao.fileprovider", new File(newUri.getPath()));
                                PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_X, CODE_RESULT_REQUEST);
                            }
                        } else {
                            // Without mounted storage there is nowhere to write the crop, so the
                            // gallery is simply opened again.
                            PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
                        }
                        break;
                    case CODE_CAMERA_REQUEST://调用相机拍照
                        // Crops the image the camera wrote through imageUri, so imageUri must
                        // still hold the value set before the capture.
                        cropImageUri = Uri.fromFile(fileCropUri);
                        PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_X, CODE_RESULT_REQUEST); //设置宽高比例
                        break;
                    case CODE_RESULT_REQUEST:
                        // Decodes the cropped file; a null bitmap skips both display and upload.
                        // The upload gets fileCropUri.toString(), which for a File is its path.
                        Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                        if (bitmap != null) {
                            showImages(bitmap);
                            postPhoto(fileCropUri.toString());
                        }
                        break;
                    default:

                        break;
                }
            }
    }

    /**
     * Registers the submit handler on the city dialog. The handler turns the chosen levels into
     * resideprovince, residecity and residedist and submits them.
     */
    private void initCity(){
        dialogCity = new CityDialog(this, R.style.dialog); // 地址详细选择，初始化
        dialogCity.setSumbitClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no district the place has only two levels, so the province is stored again
                // as city and the city moves to dist. For province "A" and city "B" it sends A, A,
                // B and shows "AB", the form initData recognises.
                if (Regular.stringIsNotEmpty(dialogCity.getmCurrentDistrictName())){
                    province = dialogCity.getmCurrentProviceName();
                    city = dialogCity.getmCurrentCityName();
                    dist = dialogCity.getmCurrentDistrictName();
                    addressView.setText(province+city+dist);
                }else{ // 表示该地二级地址
                    province = dialogCity.getmCurrentProviceName();
                    city = dialogCity.getmCurrentProviceName();
                    dist = dialogCity.getmCurrentCityName();
                    addressView.setText(city+dist);
                }
                // paramsList is cleared first so fields from an earlier gender submit are not sent
                // again with the address.
                paramsList.clear();
                paramsList.add(new HttpPostUnit("resideprovince", province));
                paramsList.add(new HttpPostUnit("residecity", city));
                paramsList.add(new HttpPostUnit("residedist", dist));
                submitModifyInfo();
                dialogCity.dismiss(); //隐藏对话框
            }
        });
    }

    /**
     * 上传头像
     * @param path
     */
    private void postPhoto(String path) {
        // Checks for a connection before uploading, and at most one upload runs at once; the task
        // clears submitPhotoTask when it finishes.
        if (comFunction.isWiFi_3G(UserInfoActivity.this)) {
            if (submitPhotoTask == null) {
                submitPhotoTask = new SubmitPhotoTask();
                submitPhotoTask.execute(path);
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /**
     * 修改头像图片时，需要结合一些其他参数使用post请求
     */
    private void initOtherList() {
        // Runs in SubmitPhotoTask.onPreExecute on the UI thread, so both lists are ready before
        // doInBackground adds the file path.
        if (listFiles == null) {
            listFiles = new ArrayList<String>();
        } else {
            listFiles.clear();
        }
        listMap = new ArrayList<HashMap<String, String>>();
        // userId and token are read from preferences, each falling back to an empty string.
        listMap.add(getMap("userId", sp.getSp().getString("memberId", "")));
        listMap.add(getMap("token", sp.getSp().getString("token", "")));
    }

    /**
     * Each upload parameter is a two-entry map in the form {"key": name, "value": value}, the
     * shape passed to httpUtil.uploads.
     */
    private HashMap<String, String> getMap(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", key);
        map.put("value", value);
        return map;
    }

    /**
     * Uploads the cropped avatar as a multipart request with userId and token. On a success code
     * it saves the returned avatar URL in preferences before onPostExecute runs.
     */
    private class SubmitPhotoTask extends AsyncTask<String, Void, Void> {

        private String code;
        private String message = null;
        private JSONObject jobj; //json数据

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initOtherList();
            pd.show();
        }

        @Override
        protected Void doInBackground(String... path) {
            // The path is the only argument passed by postPhoto.
            listFiles.add(path[0]);
            String img = httpUtil.uploads(listMap, listFiles, getString(R.string.app_web_url) + "User/member_update_avatar?", UserInfoActivity.this);
            Log.i("user", "==>" + img);
            // A null reply leaves message null, which onPostExecute reports as a network error.
            if (img == null) {
                return null;
            }

            try {
                jobj = new JSONObject(img);
                code = jobj.getString("code");
                message = jobj.getString("message");

                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    sp.updateSp("avatar", jobj.getJSONObject("data").getString("avatar"));
                    Log.i("user", "==>" + jobj.getJSONObject("data").getString("avatar"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Cleared first so a new upload can start even if the handling below fails.
            submitPhotoTask = null;
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    //清除本地缓存的原图片
                    String _FilePath = FileManager.getSaveFilePath() + String.valueOf(sp.getSp().getString("avatar", "").hashCode());
                    File _FileImage = new File(_FilePath);
                    if (_FileImage.exists()) {
                        _FileImage.delete();
                    }
                    comFunction.toastMsg(message, UserInfoActivity.this);
                } else {
                    // SERVICE_OUT means the session is no longer valid, so local user data is
                    // cleared and the login flow starts.
                    if (code.equals(HttpCode.SERVICE_OUT)) {
                        outLogin();
                    } else {
                        comFunction.toastMsg(message, UserInfoActivity.this);
                    }
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), UserInfoActivity.this);
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * 通过activity的生命周期，在onResume开启统计
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 通过activity的生命周期，在onPause停止统计
     */
    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }


    /**
     * Loads the profile only when a network is available; without one the body stays as the layout
     * inflated it and a toast is shown.
     */
    private void getData() {
        if (comFunction.isWiFi_3G(UserInfoActivity.this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /**
     * Fetches the profile and fills unit. It uses its own paramsList field, separate from the
     * activity's list used by SubmitTask, so a load and a submit never share request fields.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private String code;
        private String message = null;
        private JSONObject jobj; //json数据
        private List<HttpPostUnit> paramsList;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The body stays hidden until a success, and unit starts as an empty object so clicks
            // before the load finishes work on that placeholder.
            ll_bodyer.setVisibility(View.GONE);
            unit = new UserInfoUnit();
            if (!pd.isShowing()) {
                pd.show();
            }

            paramsList = new ArrayList<>();
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("baiduId", BaiduUnit.BAIDU_USERID));
            paramsList.add(new HttpPostUnit("baiduFrom", "android"));
        }

        @Override
        protected Void doInBackground(Void... v) {
            // Posts userId, token, baiduId and baiduFrom to member_count_reload; a null reply
            // means no response.
            String json = comFunction.getDataFromServer("User/member_count_reload", paramsList, UserInfoActivity.this);
            System.out.println("==>+person+requery: "+json);
            if (json == null) {
                return null;
            }
            try {
                jobj = new JSONObject(json);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // On a success code the data object is parsed into unit, and the QR code,
                    // avatar and residence are cached in preferences for other screens.
                    ToJson tj = new ToJson();
                    unit = tj.toUserInfoJson(jobj.getString("data"));
                    // 更新本地缓存 个人用户的二维码
                    sp.updateSp("qrcode",unit.getQrcode());
                    sp.updateSp("avatar",unit.getAvatar());
                    sp.updateSp("resideprovince",unit.getResideprovince());
                    sp.updateSp("residecity",unit.getResidecity());
                    sp.updateSp("residedist",unit.getResidedist());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure resets message to null, so a broken reply is reported as a
                // network error instead of a server message.
                message = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            getDataTask = null;
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    ll_bodyer.setVisibility(View.VISIBLE);
                    initData();
                } else {
                    if (code.equals(HttpCode.SERVICE_OUT)) {
                        outLogin();
                    } else {
                        comFunction.toastMsg(message, UserInfoActivity.this);
                    }
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), UserInfoActivity.this);
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }



    /**
     * Sends the fields placed in the activity's paramsList to user_update_info. On success it
     * caches a pending address; in most outcomes it resets the pending address fields.
     */
    private class SubmitTask extends AsyncTask<Void, Void, Void> {

        private String code;
        private String message = null;
        private JSONObject jobj; //json数据
        private JSONObject jobj_data; //data内容
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            // Appends credentials after the fields the caller added, so the list must not be
            // cleared between submitModifyInfo and this point.
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
        }

        @Override
        protected Void doInBackground(Void... v) {
            String json = comFunction.getDataFromServer("User/user_update_info", paramsList, UserInfoActivity.this);
            Log.i("user", "==>" + json);
            if (json == null)
                return null;
            try {
                jobj = new JSONObject(json);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if(code.equals(HttpCode.SERVICE_SUCCESS)){
                    jobj_data = new JSONObject(jobj.getString("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            submitTask = null;
            // Unlike the other tasks this checks code rather than message. A reply whose code was
            // read still takes the server branch even if reading message failed.
            if (code != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // A non-empty city means the submit came from the city dialog, so the new
                    // address is stored and the pending values cleared. A gender submit leaves
                    // city empty and skips this.
                    if (Regular.stringIsNotEmpty(city)){
                        sp.updateSp("resideprovince", province);
                        sp.updateSp("residecity", city);
                        sp.updateSp("residedist", dist);
                        province = "";
                        city = "";
                        dist = "";
                    }
                    comFunction.toastMsg(message, UserInfoActivity.this);
                } else {
                    province = "";
                    city = "";
                    dist = "";
                    if (code.equals(HttpCode.SERVICE_OUT)) {
                        outLogin();
                    } else {
                        comFunction.toastMsg(message, UserInfoActivity.this);
                    }
                }
            } else {
                province = "";
                city = "";
                dist = "";
                comFunction.toastMsg(getString(R.string.toast_net_link), UserInfoActivity.this);
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    //清除个人数据做登出处理
    private void outLogin() {
        sp.clearUser();
        LoginCheck.outLogin(UserInfoActivity.this);
    }

    /**
     * Asks for the camera permission when it is missing. When everything is
     * already granted it goes straight to autoObtainCameraPermission.
     */
    private void showDialogTipUserRequestPermission() {

        if(checkPermissionAllGranted(permissions)){
            autoObtainCameraPermission();
        }else {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    MY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     *
     * @param permissions
     * @return 判断权限集合
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        // An empty array returns true, since there is nothing to deny.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
// 只要有一个权限没有被授予, 则直接返回 false
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true and turns false at the first denied entry, so both permission groups need
        // every requested permission granted.
        boolean hasAllGranted = true;

        switch (requestCode) {
            // Both camera-related codes end up in autoObtainCameraPermission, which checks the
            // permissions itself and either opens the camera or requests what is still missing.
            case MY_PERMISSION_REQUEST_CODE:
            case CAMERA_PERMISSIONS_REQUEST_CODE: {
//循环判断是否同意了权限
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasAllGranted = false;
                        break;
                    }
                }
                //如果同意了权限则直接打开相机
                if (hasAllGranted) {
                    autoObtainCameraPermission();
                }
                break;
            }
            // Both storage-related codes retry through autoObtainStoragePermission, which opens
            // the gallery once read access is present. This case then falls through to default,
            // which only breaks.
            case STORAGE_PERMISSIONS_REQUEST_CODE:
            case MY_PERMISSION_REQUEST_CODE_2:{

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasAllGranted = false;
                        break;
                    }
                }
                //如果同意了权限则直接打开图库
                if (hasAllGranted) {
                    autoObtainStoragePermission();
                }
            }
            default:
                break;

        }
    }

    /**
     * Gallery counterpart of showDialogTipUserRequestPermission: it checks both storage
     * permissions and goes to autoObtainStoragePermission only when both are granted.
     */
    private void showDialogTipUserRequestPermission2() {
        if (checkPermissionAllGranted(permissions2)){
            autoObtainStoragePermission();
        }else {
            ActivityCompat.requestPermissions(this,
                    permissions2,
                    MY_PERMISSION_REQUEST_CODE_2);
        }
    }

}
