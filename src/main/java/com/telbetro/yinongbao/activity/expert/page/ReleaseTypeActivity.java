/*
 * Fetches the signed-in member's crop list from the server and shows it as rows of four selectable
 * labels, then hands the chosen fid and name back to the calling screen. onCreate reads the
 * incoming fid, wires the header and reload views, and starts a background request; on success
 * setData inflates the rows, and the entry whose fid matches the incoming one starts out selected.
 * The selection lives in pos, name, fid and textSelect, which the label click handlers and the
 * confirm button share. Tapping another label moves the selection, and tapping the selected one
 * clears it.
 */
package com.telbetro.yinongbao.activity.expert.page;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.ReleaseTypeUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReleaseTypeActivity extends Activity {

	private SPreferences sp;
	private GetDataTask getDataTask;
	private DialogWait pd;

	/**
	 * Result code given to setResult by the confirm button; the caller must check for this value.
	 */
	public static final int resultTypeCode =521;
	private TextView text_header_title,text_header_right;
	private View view_un_connect,ll_border,btn_relord_all;
	private TextView text_relord_all;
	private List<ReleaseTypeUnit> list_data;

	private String fid;
	private LinearLayout lin_ask_type_content;
	private String name;
	private int pos;
	private TextView textSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_release_type);
		MobclickAgent.setScenarioType(this,MobclickAgent.EScenarioType.E_UM_NORMAL);

		initData();
		initHeader();
		initUnLoad();
		getData();
	}

	private void initData() {
		// -1 means nothing is selected; setText changes it only when an entry's fid matches.
		pos = -1;
		// The launching intent must carry a "fid" extra, because setText calls equals on this
		// value.
		fid = getIntent().getExtras().getString("fid");
		//设置提示进度框
		pd = new DialogWait(ReleaseTypeActivity.this);
		list_data = new ArrayList<>();
		sp = new SPreferences(ReleaseTypeActivity.this);
	}


	private void setData() {
		// Cleared so that only an entry matching fid can set it.
		name ="";
		lin_ask_type_content = (LinearLayout) findViewById(R.id.lin_ask_type_content);
		// Each pass fills one row of four, with i advanced three times inside and once by the
		// loop. For example, with 6 items the first row takes 0 to 3 and the second takes 4 to 7,
		// where setText hides slots 6 and 7.
		for(int i=0;i<list_data.size();i++){
			View view =getLayoutInflater().inflate(R.layout.view_release_type,null);
			TextView text1 = (TextView)view.findViewById(R.id.text_ask_type_01);
			TextView text2 = (TextView)view.findViewById(R.id.text_ask_type_02);
			TextView text3 = (TextView)view.findViewById(R.id.text_ask_type_03);
			TextView text4 = (TextView)view.findViewById(R.id.text_ask_type_04);
			setText(text1,i);i++;
			setText(text2,i);i++;
			setText(text3,i);i++;
			setText(text4,i);
			lin_ask_type_content.addView(view);

		}
	}



	/**
	 * Parameters are final because the click listener captures them; an index past the end of the
	 * list hides the slot.
	 */
	private void setText(final TextView textView, final int i) {
		if(i < list_data.size()){
			textView.setVisibility(View.VISIBLE);
			textView.setText(list_data.get(i).getName());
			// Marks the initial selection. If several entries share the fid, each one is drawn
			// blue, but pos and textSelect keep the last.
			if(fid.equals(list_data.get(i).getFid())){
				name = list_data.get(i).getName();
				textView.setBackgroundResource(R.drawable.cg_round_blue_2dp);
				textView.setTextColor(getResources().getColor(R.color.tv_white));
				pos = i;
				textSelect = textView;
			}else{
				textView.setBackgroundResource(R.drawable.cg_round_white_fo_line_cb);
				textView.setTextColor(ColorHelper.getBlack(ReleaseTypeActivity.this));
			}
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on a label other than the selected one moves the highlight to it.
					if(pos != i){

						// textSelect is null when nothing is selected, for example after a
						// deselect.
						if(textSelect != null){
							textSelect.setBackgroundResource(R.drawable.cg_round_white_fo_line_cb);
							textSelect.setTextColor(ColorHelper.getBlack(ReleaseTypeActivity.this));
						}

						textSelect = textView;
						textSelect.setBackgroundResource(R.drawable.cg_round_blue_2dp);
						textSelect.setTextColor(getResources().getColor(R.color.tv_white));

						pos = i;
						name = list_data.get(i).getName();
						fid = list_data.get(i).getFid();

					}else{
						// Tapping the selected label clears it, so confirm would return empty fid
						// and name.
						pos = -1;
						name = "";
						fid = "";
						textSelect = null;
						textView.setBackgroundResource(R.drawable.cg_round_white_fo_line_cb);
						textView.setTextColor(ColorHelper.getBlack(ReleaseTypeActivity.this));
					}
				}
			});
		}else{
			textView.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private void initHeader() {
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//标题
		text_header_title = (TextView) findViewById(R.id.tv_header_title);
		text_header_title.setText(getString(R.string.tv_my_crop));
		//确定按钮
		text_header_right = (TextView) findViewById(R.id.tv_header_right);
		text_header_right.setVisibility(View.VISIBLE);
		text_header_right.setText(getString(R.string.sure));
		text_header_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the current selection as it stands, which may be empty strings after a
				// deselect.
				Intent data = new Intent();
				Bundle bd = new Bundle();
				bd.putString("fid", fid);
				bd.putString("name", name);
				data.putExtras(bd);
				setResult(resultTypeCode, data);
				finish();

			}
		});

	}
	//请求数据未加载出来处理
	private void initUnLoad() {
		view_un_connect = findViewById(R.id.view_un_connect);
		ll_border = findViewById(R.id.ll_border);
		text_relord_all = (TextView) findViewById(R.id.text_relord_all);
		btn_relord_all = findViewById(R.id.btn_relord_all);

		btn_relord_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries through getData, which ignores the tap while a request is still running.
				getData();
			}
		});

	}
	private void getData() {
		if(comFunction.isWiFi_3G(ReleaseTypeActivity.this))
		{
			// Prevents overlapping requests; onPostExecute sets the field back to null.
			if(getDataTask==null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else{

			// With no connection, only the error view is shown and no request is made.
			view_un_connect.setVisibility(View.VISIBLE);
		}
	}





	/**
	 * message acts as the flag that a response was parsed: it stays null when the request or the
	 * JSON parsing fails.
	 */
	private class GetDataTask extends AsyncTask<Void,Void,Void>{

		private String message = null;
		private JSONObject jobj;
		private String code;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ll_border.setVisibility(View.GONE);
			view_un_connect.setVisibility(View.GONE);
			paramsList = new ArrayList<HttpPostUnit>();
			// Credentials come from shared preferences, with empty strings if none are stored.
			paramsList.add(new HttpPostUnit("userId",sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token",sp.getSp().getString("token", "")));
			pd.setType(1144);
			pd.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			String backDataString =  comFunction.getDataFromServer("Show/get_member_crop",paramsList,ReleaseTypeActivity.this);
			Log.i("message", "==>" + backDataString);
			// A null response leaves message null, so onPostExecute shows the network-error toast.
			if(backDataString == null){
				return null;
			}
			try {
				jobj = new JSONObject(backDataString);
				code = jobj.getString("code");
				message = jobj.getString("message");

				// Only the success code fills list_data; other codes are left to onPostExecute to
				// handle.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					String expertsListString = jobj.getString("data");
					List<ReleaseTypeUnit> temp = new ToJson().toReleaseTypeJson(expertsListString);
					if(temp != null){
						list_data.addAll(temp);
					}else{
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			getDataTask = null;
			if(message!=null){
				// code is always set here, because it is read before message in doInBackground.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					ll_border.setVisibility(View.VISIBLE);
					setData();
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					// This code logs the user out instead of showing the list.
					outLogin();
				}else{
					view_un_connect.setVisibility(View.VISIBLE);
					// For any other server code, the reload button is hidden and the "none" text
					// is shown instead.
					btn_relord_all.setVisibility(View.GONE);
					text_relord_all.setText(getString(R.string.text_edit_skill_none));
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link),ReleaseTypeActivity.this);
				ll_border.setVisibility(View.GONE);
				view_un_connect.setVisibility(View.VISIBLE);
			}
			// Runs in every branch, so the wait dialog never stays on screen.
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(aVoid);
		}
	}
	private void outLogin() {
		// Clears the stored user before LoginCheck sends the user out of the session.
		sp.clearUser();
		LoginCheck.outLogin(ReleaseTypeActivity.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, which needs the onResume and onPause calls to come in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
