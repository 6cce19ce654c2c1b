/*
 * Provides a form for writing a help post and sending it to the server, either as a new post or as
 * an edit of an existing one. The optional "unit" extra selects the mode. Without it,
 * GetResultTask posts to "Mpublic/mpublic_buy_add" with the "mId" extra. With it, the form is
 * prefilled and the task posts to "User/get_buy_edit" with the post id. Two buttons pick the type
 * sent as "tId", the hint line is rendered from HTML with an inline drawable, and a tap outside
 * the focused text field hides the soft keyboard.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HosiHelpAddActivity extends Activity implements View.OnClickListener {
	private ContainsEmojiEditText edit_hosi_help_add;
	private Button btn_submit;
	private TextView tv_title;
	private RelativeLayout rl_back;
	
	private int color_blue;
	private int color_gray;
	
	private String mId;
	private String content;
	private MessageUnit unit;

	private SPreferences sp;
	
	/**
	 * Post type sent as "tId", "1" or "2"; it starts on the first type.
	 */
	private String tId = "1";
	
	private Button btn_hosi_help_add_01;
	private Button btn_hosi_help_add_02;
	
	private int bg_blue;
	private int bg_gray;
	private TextView text_hosi_hint;
	private DialogWait pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_help_add);
		// initData runs first because initBorder reads unit and the colors and backgrounds it
		// sets.
		initData();
		initHeader();
		initBorder();
	}

	private void initData() {
		this.color_blue = getResources().getColor(R.color.main_blue);
		this.color_gray = ColorHelper.getGrayHint(this);
		this.bg_blue = R.drawable.bg_blue;
		this.bg_gray = R.drawable.bg_gray;
		
		// Each extra is read in its own try, so a failure reading one does not skip the other. A
		// missing extra leaves the field null.
		try{
			Intent intent = getIntent();
			mId = intent.getStringExtra("mId");
		}catch(Exception e){}
		
		
		try{
			Intent intent = getIntent();
			unit = (MessageUnit)intent.getSerializableExtra("unit");
		}catch(Exception e){}
	
		sp = new SPreferences(this);
		pd = new DialogWait(this);
	}

	private void initBorder() {
		this.edit_hosi_help_add = (ContainsEmojiEditText) findViewById(R.id.edit_hosi_help_add);
		this.btn_hosi_help_add_01 = (Button) findViewById(R.id.btn_hosi_help_add_01);
		this.btn_hosi_help_add_02 = (Button) findViewById(R.id.btn_hosi_help_add_02);
		this.text_hosi_hint = (TextView) findViewById(R.id.text_hosi_hint);
		// Html.fromHtml passes the img source to the getter below, which turns it into the inline
		// icon.
		this.text_hosi_hint.setText(Html.fromHtml(descString(),getImageGetterInstance(),null));
		this.btn_submit = (Button) findViewById(R.id.btn_submit);
		this.btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check must run before the task starts, because it stores the trimmed text in
				// content, which onPreExecute sends.
				if (check()) {
					new GetResultTask().execute();
				}
			}
		});
		
		if(unit!=null){
			this.edit_hosi_help_add.setText(unit.getDescription());
			// In edit mode the stored type selects its button; if that type is already "1",
			// getTabData changes nothing.
			this.getTabData(unit.gettId());
		}
		
		this.btn_hosi_help_add_01.setOnClickListener(this);
		this.btn_hosi_help_add_02.setOnClickListener(this);
	}

	private boolean check() {
		content = edit_hosi_help_add.getText().toString().trim();
		if(!Regular.stringIsNotEmpty(content)) {
			comFunction.toastMsg(getString(R.string.toast_header_help_add),this);
			return false;
		}
		return true;
	}
	
	private String descString(){
		return "<img src='2131361844'/><font color='#999999'>" + getString(R.string.help_add_hint_01) +
				"</font><font color='#333333'>"+ getString(R.string.help_add_hint_02)+
				"</font><font color='#999999'>" + getString(R.string.help_add_hint_03) + "</font>";
	}
	
	public Html.ImageGetter getImageGetterInstance() {  
        Html.ImageGetter imgGetter = new Html.ImageGetter() {  
  
            public Drawable getDrawable(String source) {  
                Drawable drawable = null;  
                // 获取资源图片
                int sizeInt = (int) getResources().getDimension(R.dimen.ask_size);
                // The img source is parsed as an integer resource id, so descString may only use
                // numeric sources.
                int id = Integer.parseInt(source);  
                drawable = getResources().getDrawable(id);
                // 对drawable边界进行设定，不设定则不显示图片
                int  intrinsicWidth = drawable.getIntrinsicWidth();  
                int  intrinsicHeight = drawable.getIntrinsicHeight(); 
                // The width/height ratio is scaled by sizeInt before the cast, so the aspect is kept. A
                // 60x40 image gives 1.5 × sizeInt. A 100x40 image gives 2.5 ×
                // sizeInt.
                int width = (int)(((float)intrinsicWidth/(float)intrinsicHeight)*sizeInt);
                
                // When the scaled width truncates to 0, the intrinsic width is used instead; the
                // height is always sizeInt.
                if(width == 0){
                	width = intrinsicWidth;
                }
                drawable.setBounds(0, 0, width, sizeInt);
                return drawable;  
            }  
        };  
        return imgGetter;  
    }

	private class GetResultTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private String code;
		private String message = null;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The button stays disabled until onPostExecute, so a second tap cannot send the post
			// twice.
			btn_submit.setClickable(false);
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("tId", tId));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("content", content));
			// A new post is tied to the hospital by mId. An edit instead sends action "submit"
			// together with the post's Id.
			if(unit==null){
				paramsList.add(new HttpPostUnit("mId", mId));
			}else{
				paramsList.add(new HttpPostUnit("action", "submit"));
				paramsList.add(new HttpPostUnit("Id", unit.getId()));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			final String json;
			if(unit == null){
				json = comFunction.getDataFromServer("Mpublic/mpublic_buy_add", paramsList,HosiHelpAddActivity.this);
			}else{
				json = comFunction.getDataFromServer("User/get_buy_edit", paramsList,HosiHelpAddActivity.this);
			}
			
			// A null reply leaves message null, so onPostExecute shows the network toast.
			if (json == null) {
				return null;
			}
			
			try {
				jobj = new JSONObject(json);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			btn_submit.setClickable(true);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Any server message is shown as a toast. Success closes the form, SERVICE_OUT logs
			// the user out, and any other code keeps the form open for another try.
			if(message != null){
				comFunction.toastMsg(message, HosiHelpAddActivity.this);
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					finish();
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}
				super.onPostExecute(result);	
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), HosiHelpAddActivity.this);
			}
		}

	}

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.hosi_detail_txt_tytle_help_add));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void getTabData(String typeId){
		// Tapping the type that is already selected is ignored. Otherwise both buttons reset to
		// gray text and background, and the chosen one turns blue.
		if(!this.tId.equals(typeId)){
			this.btn_hosi_help_add_01.setTextColor(color_gray);
			this.btn_hosi_help_add_02.setTextColor(color_gray);

			this.btn_hosi_help_add_01.setBackgroundResource(this.bg_gray);
			this.btn_hosi_help_add_02.setBackgroundResource(this.bg_gray);
			
			switch (Integer.parseInt(typeId)) {
			case 1:
				this.btn_hosi_help_add_01.setTextColor(color_blue);
				this.btn_hosi_help_add_01.setBackgroundResource(this.bg_blue);
				break;

			case 2:
				this.btn_hosi_help_add_02.setTextColor(color_blue);
				this.btn_hosi_help_add_02.setBackgroundResource(this.bg_blue);
				break;
			}
			this.tId = typeId;
		}		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_hosi_help_add_01:
				getTabData("1");
				break;
				
			case R.id.btn_hosi_help_add_02:
				getTabData("2");
				break;
		}
	}
	
	private void outLogin() {
		// Stored user data is cleared before LoginCheck.outLogin is called.
		sp.clearUser();
		LoginCheck.outLogin(HosiHelpAddActivity.this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On touch down, the keyboard is hidden when the focused view is the emoji text field and
		// the touch lands outside it; the event is then dispatched normally.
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
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {
		// Compares the touch point with the field's rectangle from getLocationInWindow. The strict
		// comparisons count a touch exactly on the edge as outside. When any other view has focus,
		// the keyboard is never hidden.
		if (v != null && (v instanceof ContainsEmojiEditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Hides the keyboard when the screen stops, whichever view holds focus.
		View v = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, so the analytics session for this screen is
		// tracked.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
