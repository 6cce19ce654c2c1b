/*
 * Shows an account settings screen whose options panel stays hidden until a background request
 * posts the stored member id and token to "User/resetpwd". The response's integer data is kept in
 * the static field data. Tapping the first row reads that field: 1 shows a hint dialog, and any
 * other value opens UpdatePWDActivity. A logout code from the server clears the stored user and
 * hands off to LoginCheck.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogHint2;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 账户设置
 */
public class AccountSetActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so it outlives this activity and is shared by all instances; it starts at 0, so a
	 * tap before any response opens the password screen.
	 */
	public static int data = 0;
	private View ll_border;
	private GetDataTask mGetDataTask;
	private TextView tv_title;
	private DialogWait pd;
	private SPreferences sp;
	private DialogHint2 dialogHint2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_account_set);
		
		// Must run before getData, because the task's onPreExecute uses pd and sp; initBorder also
		// comes first so ll_border is set.
		initData();
		initHeader();
		initBorder();
		getData();
	}
	
	private void initData()
	{
		pd = new DialogWait(this);
		sp = new SPreferences(this);
	}
	
	private void initBorder()
	{
		ll_border = findViewById(R.id.ll_border);
		
		findViewById(R.id.lin_account_set_01).setOnClickListener(this);
		findViewById(R.id.lin_account_set_02).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.lin_account_set_01:
				// If the request has not finished, or it failed before reading data, the previous
				// value (or 0) decides here.
				if (AccountSetActivity.data == 1)
				{
					// Built once and reused on later taps.
					if (dialogHint2 == null)
					{
						dialogHint2 = new DialogHint2(this);
						dialogHint2.setText(getString(R.string.account_set_01), getString(R.string.account_set_02));
					}
					dialogHint2.show();
					
				} else
				{
					new IntentToOther(this, UpdatePWDActivity.class, null);
				}
				
				break;

			case R.id.lin_account_set_02:
				new IntentToOther(this, Cancellation01Activity.class, null);
				finish();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * 标题栏
	 */
	private void initHeader()
	{
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.account_set));
		
		//返回键
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				AccountSetActivity.this.finish();
			}
		});
	}
	
	/**
	 * 获取数据前检查网络
	 */
	private void getData()
	{
		if (comFunction.isWiFi_3G(this))
		{
			// Non-null while a request is running, so repeated calls start no second request;
			// onPostExecute resets it to null.
			if (mGetDataTask == null)
			{
				mGetDataTask = new GetDataTask();
				mGetDataTask.execute();
			}
		} else
		{
			comFunction.toastMsg(getString(R.string.toast_net_link), this); // 提示网络错误
		}
	}
	
	/**
	 * 网络请求获取数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>
	{
		private String code;
		/**
		 * Stays null unless both code and message parse, so null marks a network or parse failure.
		 */
		private String message =null;
		private JSONObject jobj;
		private JSONObject jobj_data;
		private List<HttpPostUnit> paramsList;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getSp().getString("token", "")));
		
			// Kept hidden until a success code arrives.
			ll_border.setVisibility(View.GONE);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			String returnStr = comFunction.getDataFromServer("User/resetpwd", paramsList, AccountSetActivity.this);
			Log.i("about", "==>" + returnStr);
			if (returnStr == null)
			{
				// Leaves message null, so onPostExecute shows the network toast.
				return null;
			}
			
			try
			{
				jobj = new JSONObject(returnStr);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// If data is missing or not an int, this throws after code and message are set, so
				// the success path still runs but data keeps its prior value.
				data = jobj.getInt("data");
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mGetDataTask = null;
			if(pd.isShowing()){
				pd.dismiss();
			}
			if(message!=null){
				// code is assigned before message, so a non-null message means code is non-null
				// here.
				if (code.equals(HttpCode.SERVICE_SUCCESS))
				{
					ll_border.setVisibility(View.VISIBLE);

				} else if (code.equals(HttpCode.SERVICE_OUT))
				{
					outLogin();
				} else
				{
					comFunction.toastMsg(message, AccountSetActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), AccountSetActivity.this);	
			}
			super.onPostExecute(result);
			
		}
		
	}
	
	/**
	 * 退出登录
	 */
	private void outLogin()
	{
		// 清空本地用户对象
		sp.clearUser();
		LoginCheck.outLogin(this);
	}
	
	/** 友盟统计页面*/
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
