/*
 * Shows the signed-in user's crop list in a list view. On create it builds the header and list,
 * then fetches the crops from "User/get_my_crop" in a background task using the stored member id
 * and token. On success the task's result replaces the adapter contents; the session-expired code
 * signs the user out, and any other code shows the server message as a toast. Tapping the add area
 * opens AddCropsActivity for a result, and a result of AddCropsActivity.ADD_CROPS triggers a fresh
 * fetch.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.person.InfoCropAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.Crop;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户 -- 我的种植
 */
public class PersonPlantActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private InfoCropAdapter adapter;
	private MyListView listView;
	
	/**
	 * Non-null while a fetch is running and cleared in onPostExecute, so it works as the busy flag
	 * that getData checks.
	 */
	private GetDataTask getDataTask;
	private DialogWait pd;
	private SPreferences sp;
	
	/** 请求码 -- 添加作物 **/
	public static final int RESULT_ADD_CROPS = 0x0003;
	
	/**
	 * Filled on the background thread, then handed to the adapter on the UI thread in
	 * onPostExecute.
	 */
	private List<Crop> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_person_plant);
		
		// initBorder creates the preferences, wait dialog and adapter that getData and the task
		// use, so it must run before getData.
		initHeader();
		initBorder();
		
		getData();
	}

	private void initBorder(){
		sp = new SPreferences(this);
		list = new ArrayList<>();
		pd = new DialogWait(this);
		listView = (MyListView) findViewById(R.id.listview_person);
		listView = (MyListView) findViewById(R.id.listview_person);
		// The adapter is given the member id read from preferences when the screen is built.
		adapter = new InfoCropAdapter(this,sp.getStringValues("memberId"));
		listView.setAdapter(adapter);
		findViewById(R.id.lin_user_add_crop).setOnClickListener(this);
	}
	
	private void initHeader(){
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
				
		tv_title.setText(getString(R.string.txt_person_plant));
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is reloaded only when both codes match, so a cancelled or different result
		// leaves the current list as it is.
		if(requestCode == RESULT_ADD_CROPS && resultCode == AddCropsActivity.ADD_CROPS){
			getData();
		}
	}
	
	private void outLogin(){
		// Stored user data is cleared before LoginCheck handles the sign-out.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}
	
	private void getData(){
		// With no network a toast is shown and no task is started.
		if(comFunction.isWiFi_3G(this)){
			// A request made while a fetch is running is dropped, not queued.
			if(getDataTask == null){
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer>{
		
		private String message = null;
		private JSONObject jobj;
		private JSONArray jArray;
		private String code;
		private List<HttpPostUnit> paramsList;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			pd.show();
			
			// Parameters are built on the UI thread before the request so the background step only
			// sends them.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("action", "init"));
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			// A null response returns at once, leaving message null, so onPostExecute shows the
			// network toast.
			String requery = comFunction.getDataFromServer("User/get_my_crop", paramsList, PersonPlantActivity.this);
			System.out.println("requery: "+requery);
			if(requery == null)
				return null;
			
			// Stays 0 when the code is not success or parsing throws before the array is read.
			int size = 0;
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					jArray = new JSONArray(jobj.getString("data"));
					size = jArray.length();
					
					// The shared list is cleared just before refilling, so each successful fetch
					// replaces the old entries. Each field is read with getString, so a missing
					// key throws, ends the loop, and keeps only the items added before it.
					list.clear();
					Crop model;
					for(int i=0;i<size;i++){
						model = new Crop();
						model.setAddress(jArray.getJSONObject(i).getString("address"));
						model.setFid(jArray.getJSONObject(i).getString("fid"));
						model.setId(jArray.getJSONObject(i).getString("id"));
						model.setName(jArray.getJSONObject(i).getString("name"));
						model.setResidecity(jArray.getJSONObject(i).getString("residecity"));
						model.setSize(jArray.getJSONObject(i).getString("size"));
						model.setResideprovince(jArray.getJSONObject(i).getString("resideprovince"));
						model.setResidedist(jArray.getJSONObject(i).getString("residedist"));
						list.add(model);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so a later getData can start a new task.
			getDataTask = null;
			
			// message is null when there was no response or parsing failed before "message" was
			// read.
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					// clearList then setList makes the adapter show exactly the newly fetched
					// list.
					adapter.clearList();
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else
					comFunction.toastMsg(message, PersonPlantActivity.this);
			}else
				comFunction.toastMsg(getString(R.string.toast_net_link),PersonPlantActivity.this);
			
			// The wait dialog is closed whatever the outcome.
			if(pd.isShowing())
				pd.dismiss(); 
			
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_user_add_crop:
			// The static flag is set before each launch, because its value persists across
			// launches of AddCropsActivity.
			AddCropsActivity.is_edit = false;
			Intent intent = new Intent(this,AddCropsActivity.class);
			startActivityForResult(intent,RESULT_ADD_CROPS);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the onPause call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
