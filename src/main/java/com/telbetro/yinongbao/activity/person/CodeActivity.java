/*
 * Shows the signed-in user's QR code page. onCreate applies night mode, binds the header, creates
 * helpers and screen metrics, sizes the two images from the screen width, then starts one
 * background request. GetDataTask posts the stored member id and token to "User/GetUserQrcode" and
 * parses the JSON reply into the shared field unit. On a success code the hidden panel is shown
 * and setData fills the name, id, avatar and QR image from unit. A logged-out code clears the
 * stored user and hands off to LoginCheck, and any other code toasts the server message.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.CodeUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Description:我的二维码
 */
public class CodeActivity extends Activity {

	private RelativeLayout rl_back;
	private TextView tv_title;
	// data
	private GetDataTask getDataTask;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);//夜间模式设置
		setContentView(R.layout.activity_person_code);
		initHeader();
		// init must run before initBorder and getData, because initBorder reads dm for sizing and
		// the task's onPreExecute uses sp and pd.
		init();
		initBorder();
		getData();
	}

	private void initHeader(){
		rl_back = (RelativeLayout)findViewById(R.id.rl_header_back);
		tv_title = (TextView)findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_person_code));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init(){
		sp = new SPreferences(CodeActivity.this);
		pd = new DialogWait(CodeActivity.this);
		imageLoader = new ImageLoader(CodeActivity.this);
        // 获取屏幕宽度
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The same header view already got a listener in initHeader; this one replaces it, and
		// both just close the screen.
		findViewById(R.id.rl_header_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initBorder(){
		ll_border = findViewById(R.id.ll_border);
		text_person_code_name = (TextView)findViewById(R.id.text_person_code_name);
		text_person_code_id = (TextView)findViewById(R.id.text_person_code_id);
		img_person_code_header = (ImageView)findViewById(R.id.img_person_code_header);
		// The avatar is a square one fifth of the screen width, so a 1080 px screen gives 216 x
		// 216.
		img_person_code_header.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels / 5, dm.widthPixels / 5));
		img_person_code_code = (ImageView)findViewById(R.id.img_person_code_code);
		// Division comes before multiplication, so 1080/3*2 = 720, while 1000 px gives 1000/3 =
		// 333, then 666.
		img_person_code_code.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels / 3 * 2, dm.widthPixels / 3 * 2));
	}
	
	/**
	 * Needs unit to be filled, which only happens after a success reply.
	 */
	private void setData(){
		text_person_code_name.setText(unit.getUser_name());
		text_person_code_id.setText(unit.getMember_id());
		imageLoader.DisplayImage(unit.getAvatar(), img_person_code_header, false);
		imageLoader.DisplayImage(unit.getQrcode(), img_person_code_code, false);
	}
	
	//联网
		private void getData(){
			if(comFunction.isWiFi_3G(CodeActivity.this)){
				// The null check keeps a second tap or call from starting a parallel request while
				// one is still running.
				if(getDataTask == null){
					getDataTask = new GetDataTask();
					getDataTask.execute();
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), CodeActivity.this);
			}
		}
		
		private class GetDataTask extends AsyncTask<Void , Void, Integer>
		{
			private List<HttpPostUnit> paramsList;
			private JSONObject jobj;
			private JSONObject jobj_data;
			private String code;
			private String message = null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The panel stays hidden until a success reply, so empty views are never shown.
				ll_border.setVisibility(View.INVISIBLE);
				pd.show();
				paramsList = new ArrayList<HttpPostUnit>();
				paramsList.add(new HttpPostUnit("userId",sp.getStringValues("memberId")));
				paramsList.add(new HttpPostUnit("token",sp.getStringValues("token")));
			}
			@Override
			protected Integer doInBackground(Void... params) {
				// Runs off the UI thread. A null reply returns early with message still null, so
				// onPostExecute only dismisses the dialog.
				String requery = comFunction.getDataFromServer("User/GetUserQrcode", paramsList, CodeActivity.this);
				System.out.println("==>mu+requery: " + requery);
				if(requery != null){
					try {
						jobj = new JSONObject(requery);
						code = jobj.getString("code");
						message = jobj.getString("message");
						if(code.equals(HttpCode.SERVICE_SUCCESS)){
							jobj_data = new JSONObject(jobj.getString("data"));
							// unit is only replaced on a success code. A parse error resets
							// message to null, so nothing is shown or toasted.
							unit  =  new CodeUnit();
							unit.setUser_name(jobj_data.getString("user_name"));
							unit.setAvatar(jobj_data.getString("avatar"));
							unit.setMember_id(jobj_data.getString("member_id"));
							unit.setQrcode(jobj_data.getString("qrcode"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						message = null;
					}
				}else{
					return null;
				}
				return 0;
			}
			@Override
			protected void onPostExecute(Integer result) {
				// Clearing the reference lets getData start a new request later.
				getDataTask = null;
				if(message != null){
					getDataTask = null;
					if(message != null){
						if(code.equals(HttpCode.SERVICE_SUCCESS)){
							ll_border.setVisibility(View.VISIBLE);
							setData();//填充页面
						}else if(code.equals(HttpCode.SERVICE_OUT)){
							outLogin();
						}else{
							comFunction.toastMsg(message, CodeActivity.this);
						}
					}else{
						comFunction.toastMsg(getString(R.string.toast_net_link), CodeActivity.this);
					}
				}
				// The wait dialog is dismissed on every path, including a failed request.
				if(pd.isShowing()){
					pd.dismiss();
				}
			}
		}
	private SPreferences sp;
	private DisplayMetrics dm;
	private DialogWait pd;
	private ImageLoader imageLoader;
	private View ll_border;
	private TextView text_person_code_name;
	private TextView text_person_code_id;
	private ImageView img_person_code_header;
	private ImageView img_person_code_code;
	private CodeUnit unit;
	//退出登录
	private void outLogin(){
		// Stored user data is cleared before LoginCheck takes over the screen.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}
}
