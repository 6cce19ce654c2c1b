/*
 * Shows the user's own invitation code with its QR image, and lets them copy the code, save the
 * image to the gallery, scan a QR code, or submit someone else's code. On creation GetDataTask
 * fetches the code and image URL. Only a success response reveals the panel and builds the QR
 * dialog, whose buttons lead to CaptureActivity and saveImageToGallery. Scan results are routed by
 * their shape: a URL opens a web page, a 20-character id (optionally followed by "&from=pc")
 * starts GetLoginTask, and anything else is offered as an invitation code for GetPostTask. The
 * tasks share invita, codeString, Clientid, qrFrom and the wait dialog pd with the activity.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.WebActivity;
import com.telbetro.yinongbao.activity.login.ScanLoginActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.Dialog2Code;
import com.telbetro.yinongbao.dialog.DialogChoose;
import com.telbetro.yinongbao.dialog.DialogHint2;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.zbar.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 邀请码页面
 */
public class InvitationActivity extends Activity {

	private SPreferences sp;
	private ImageLoader imageLoader;
	private RelativeLayout rl_back;
	private TextView tv_title;
	private String userId;
	private LinearLayout lin_invitation;
	private TextView text_invitation;
	private ContainsEmojiEditText edit_invitation;
	private Button btn_invitation,btn_copy,btn_inva_scan;
	private ImageView img_invitation;
	
	private Dialog2Code dialog2Code;
	
	//验证码
	private String invita = "";
	/**
	 * The code to submit. It is set just before each GetPostTask starts and read in that task's
	 * onPreExecute.
	 */
	private String codeString;
	private DialogWait pd;
	/**
	 * Non-null while a fetch is running, so getData() does not start a second one; onPostExecute
	 * clears it.
	 */
	private GetDataTask getDataTask;
	private GetLoginTask getLoginTask;
	private DialogHint2 dialogHint2;
	private DialogChoose dialogChoose;
	
	/**
	 * Clientid and qrFrom are set from a scan result before getLogin(). GetLoginTask reads them
	 * for its request and for the bundle it passes on success.
	 */
	private String Clientid;
	private String qrFrom;
	/**
	 * Request code that onActivityResult uses to recognise the scanner's result.
	 */
	private final int qrCode=1359;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_invitation);
		initHeader();
		initBodyer();
	}
	
	//控件绑定与赋值操作
	private void initBodyer(){
		sp = new SPreferences(this);
		imageLoader = new ImageLoader(this);
		dialogHint2 = new DialogHint2(this);
		pd = new DialogWait(this);
		// An empty string if no member id is stored; it is sent to the server as is.
		userId=sp.getSp().getString("memberId", "");
		lin_invitation=(LinearLayout)findViewById(R.id.lin_invitation);
		// Stays hidden until the user's own code has loaded successfully.
		lin_invitation.setVisibility(View.GONE);
		text_invitation=(TextView)findViewById(R.id.text_invitation);
		edit_invitation=(ContainsEmojiEditText)findViewById(R.id.edit_invitation);
		btn_invitation=(Button)findViewById(R.id.btn_invitation);
		btn_copy=(Button)findViewById(R.id.btn_copy);
		btn_invitation.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// When check() refuses, it shows its own toast.
				if(check()){
					codeString=edit_invitation.getText().toString();
					// Each click runs a fresh GetPostTask, which reads codeString in onPreExecute.
					new GetPostTask().execute();//提交验证码
				}
			}
		});
		btn_copy.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				try{
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// Copies whatever invita holds at the moment of the click.
					cmb.setText(invita); 
					comFunction.toastMsg(getString(R.string.toast_success), InvitationActivity.this);
				}catch(Exception e){}
			}
		});
		img_invitation=(ImageView)findViewById(R.id.img_invitation);
		btn_inva_scan = (Button) findViewById(R.id.btn_inva_scan);
		btn_inva_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialog2Code exists only after a successful fetch, which is also when this button
				// is made visible.
				if(dialog2Code!=null){
					dialog2Code.show();
				}
			}
		});
		getData();
	}
	//获取验证码TAsk
	private void getData(){
		// With no connection, only a toast is shown and no task starts.
		if(comFunction.isWiFi_3G(this)){
			if(getDataTask==null){
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	//提交验证码时验证
	private boolean check(){
		if(comFunction.isNullorSpace(edit_invitation.getText().toString())){
			comFunction.toastMsg(getString(R.string.invitation_hint), this);
			return false;
		}
		// Refuses to submit the user's own code as the code to verify.
		if(invita.equals(edit_invitation.getText().toString())){
			comFunction.toastMsg(getString(R.string.invitation_hint_false), this);
			return false;
		}
		return true;
	}
	//标题栏及点击
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title=(TextView)findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.invitation_header));
		rl_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void outLogin(){
		// Clears the stored user before LoginCheck performs the logout.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}
	/**
	 * 初始化二维码面板
	 */
	private void initDialog2Code(){
		// The dialog receives invita when it is built, so it must be built after invita is loaded;
		// the only caller, GetDataTask's success branch, guarantees this.
		dialog2Code=new Dialog2Code(this, R.style.dialog,invita);
		Window dialogWindow = dialog2Code.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Anchors the dialog at the top-right, so x and y act as offsets from that corner.
		dialogWindow.setGravity(Gravity.RIGHT|Gravity.TOP);
		lp.y = 90;
		lp.x = 20;
		dialog2Code.onWindowAttributesChanged(lp);
		dialog2Code.setSumbit1Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog2Code.dismiss();
				Intent openCameraIntent = new Intent(InvitationActivity.this, CaptureActivity.class);
				startActivityForResult(openCameraIntent,qrCode);
			}
		});
		dialog2Code.setSumbit3Click(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog2Code.dismiss();
				// The drawing cache must be on for getDrawingCache to return the rendered bitmap;
				// saveImageToGallery turns it off again at the end.
				img_invitation.setDrawingCacheEnabled(true); 
				saveImageToGallery(img_invitation.getDrawingCache(),invita);
			}
		});
	}
	
	/**
	 * 截图保存
	 * @param bmp
	 */
	public void saveImageToGallery(Bitmap bmp,String name) {        
        // 首先保存图片      
       File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");      
        if (!appDir.exists()) {      
            appDir.mkdir();      
        }      
       // The file is named after the code, so saving again writes to the same file.
       String fileName = name + ".png";      
       File file = new File(appDir, fileName);      
       FileOutputStream fos = null;
       try {      
            fos = new FileOutputStream(file);      
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);      
            fos.flush();      
        } catch (FileNotFoundException e) {      
            e.printStackTrace();      
        } catch (IOException e) {      
           e.printStackTrace();      
       } finally {
           if (fos != null) {
               try {
                   fos.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }      
       // 其次把文件插入到系统图库      
        try {      
           // Registers the file with the gallery. A failure here shows the failure toast, while
           // errors writing the file above are only logged.
           MediaStore.Images.Media.insertImage(getContentResolver(),      
                    file.getAbsolutePath(), fileName, null);      
            comFunction.toastMsg("保存成功", InvitationActivity.this);
        } catch (FileNotFoundException e) {      
           e.printStackTrace(); 
           comFunction.toastMsg("保存失败", InvitationActivity.this);
        }      
        // 最后通知图库更新      
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        img_invitation.setDrawingCacheEnabled(false);  
    }   
	/**
	 * 扫描二维码返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == qrCode) {
			if (resultCode == RESULT_OK) {
				Bundle bunde;
				String content = data.getStringExtra("QR_CODE");
				// The order of tests matters. A URL is checked first, then an exact 20-character
				// id, then an id followed by "&from=pc". For example, the 28-character
				// "ABCDEFGHIJKLMNOPQRST&from=pc" gives Clientid "ABCDEFGHIJKLMNOPQRST" and qrFrom
				// "pc".
				if (Regular.stringIsUrl(content)) {
					bunde = new Bundle();
					bunde.putString("url", content);
					bunde.putString("name", "");
					new IntentToOther(InvitationActivity.this,
							WebActivity.class, bunde);
				}else if(content.trim().length()==20){
					// The length is tested on the trimmed text, but the untrimmed content is
					// stored.
					Clientid=content;
					qrFrom="";
					getLogin();
				}else if(content.trim().length()>20 && content.trim().substring(20).equals("&from=pc")){
					Clientid=content.trim().substring(0, 20);
					qrFrom="pc";
					getLogin();
				}else{
					// Any other content is treated as an invitation code, and the user must
					// confirm it before it is submitted.
					setDialogChoose(content);
					edit_invitation.setText(content);
				}
			} else {
				comFunction.toastMsg("无法获取扫码结果", InvitationActivity.this);
			}
		}
	}
	//二步验证
	private void getLogin(){
		if (comFunction.isWiFi_3G(this)) {
			// The same single-task guard as getData, cleared in GetLoginTask's onPostExecute.
			if (getLoginTask == null) {
				getLoginTask = new GetLoginTask();
				getLoginTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	/**
	 * 其他不成功的提示选择
	 * @param mess提示
	 */
	private void setDialogChoose(final String mess){
		// A new dialog is built on every call, carrying the scanned text in its message.
		dialogChoose=new DialogChoose(
				InvitationActivity.this,
				R.style.dialog,
				"你已通过扫描二维码得到"+mess+"邀请码，是否通过这个邀请码验证（注：每个账户只能验证一个邀请码）");
		dialogChoose.setSumbitClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogChoose.dismiss();
				// codeString is set only on confirmation, so the submitted code is the scanned
				// one.
				codeString=mess;
				new GetPostTask().execute();//提交验证码
			}
		});
		edit_invitation.setText(mess);
		dialogChoose.show();
	}
	
	
	/**
	 * 获取验证码
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		private List<HttpPostUnit> paramsList;

		private String message = null;
		private String code;
		private JSONObject jobj;
		private String imgUrl;

		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// Parameters are built on the UI thread, with the token read from preferences.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", userId));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));

		}

		@Override
		protected Integer doInBackground(Void... params) {
			String data = comFunction.getDataFromServer("User/get_my_promo_code",paramsList,InvitationActivity.this);
			Log.i("invi", "==>"+data);
			// A null response leaves message null, which onPostExecute reports as a network
			// problem.
			if (data == null) {
				return null;
			}
			try {
				jobj=new JSONObject(data);
				code=jobj.getString("code");
				message = jobj.getString("message");
				// invita and imgUrl are written here on the background thread and read in
				// onPostExecute, but only for a success code.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					invita=jobj.getString("data");
					imgUrl = jobj.getString("imgurl");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// Clearing the field lets getData start a new fetch later.
			getDataTask = null;
			if (message != null) {
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					text_invitation.setText(invita);
					lin_invitation.setVisibility(View.VISIBLE);
					try {
						// An image load failure is only logged; the panel is still shown.
						imageLoader.DisplayImage(imgUrl, img_invitation, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					btn_inva_scan.setVisibility(View.VISIBLE);
					// The dialog is built here so that it carries the freshly loaded invita.
					initDialog2Code();
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					// The session-expired code logs the user out instead of showing a message.
					outLogin();
				}else{
					comFunction.toastMsg(message, InvitationActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), InvitationActivity.this);
			}
			// The dismiss is guarded because the wait dialog may already be closed.
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 验证验证码
	 */
	private class GetPostTask extends AsyncTask<Void, Void, Integer> {

		private List<HttpPostUnit> paramsList;

		private String message = null;
		private String code;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", userId));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("code", codeString));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Submits codeString along with the user id and token.
			String data = comFunction.getDataFromServer("User/post_my_promo_code",paramsList,InvitationActivity.this);
			if (data == null) {
				return null;
			}
			try {
				jobj=new JSONObject(data);
				code=jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			getDataTask = null;
			if (message != null) {
				// Success shows the server's message and closes the page; any other code keeps the
				// page open so the user can retry.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){	
					comFunction.toastMsg(message, InvitationActivity.this);
					finish();
				}else{
					comFunction.toastMsg(message, InvitationActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), InvitationActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}

	}
	/**
	 * 二步验证
	 */
	private class GetLoginTask extends AsyncTask<Void, Void, Void> {

		private String message = null;
		private List<HttpPostUnit> paramsList;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This task shows no wait dialog.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Clientid", Clientid));
			paramsList.add(new HttpPostUnit("from", qrFrom));
			// appId is read from preferences again rather than taken from userId.
			paramsList.add(new HttpPostUnit("appId", sp.getSp().getString("memberId", "")));
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Uses the overload that takes a base URL from a string resource, unlike the other two
			// tasks.
			String data = comFunction.getDataFromServer(
					getString(R.string.app_web_url_title),
					"User/LongPushMessage", paramsList,
					InvitationActivity.this);
			Log.i("weather", "==>" + data);
			// Parse errors are swallowed, leaving message null, so the user sees the network
			// toast.
			try {
				JSONObject jobjs = new JSONObject(data);
				code = jobjs.getString("code");
				message = jobjs.getString("message");
			} catch (Exception e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getLoginTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					Bundle bunde = new Bundle();
					bunde.putString("Clientid", Clientid);
					bunde.putString("from", qrFrom);
					// Passes Clientid and from on to ScanLoginActivity for the second step of the
					// login.
					new IntentToOther(InvitationActivity.this,
							ScanLoginActivity.class, bunde);
				} else {
					// A failure message from the server is shown in the hint dialog rather than a
					// toast.
					dialogHint2.setText(message);
					dialogHint2.show();
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), 
						getApplicationContext());
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
