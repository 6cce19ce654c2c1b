/*
 * Shows a screen where the user picks crops and experts to follow, filling fixed view slots from
 * two server lists. onCreate binds the header and slots, then starts GetCropsTask and
 * GetExperTask; each posts to the same endpoint with a different action, parses the reply into
 * listCrops or listExper on a background thread, and calls setCrops or setExper on the UI thread.
 * Tapping a slot's button calls focus with a list tag and index, and FocusTask posts that item's
 * id and greys the button on success. Each task field stays non-null while its request runs, so a
 * second tap or refresh starts nothing until onPostExecute clears it.
 */
package com.telbetro.yinongbao.activity.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.ChooseAttention;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseAttentionActivity extends Activity implements View.OnClickListener{
	/**
	 * Non-null only between focus() starting a follow request and FocusTask.onPostExecute clearing
	 * it; focus() starts nothing while it is set.
	 */
	private FocusTask focusTask;
	private TextView tv_title,txt_edit;
	private RelativeLayout rl_back;
	private GetCropsTask getCropsTask;
	private GetExperTask getExperTask;
	private SPreferences sp;
	private ImageLoader imageLoader;
	private DialogWait pd;
	/**
	 * Assigned a fresh list in the matching task's doInBackground, then read on the UI thread by
	 * setCrops/setExper and by FocusTask to turn a slot index back into an item id.
	 */
	private List<ChooseAttention> listCrops;
	private List<ChooseAttention> listExper;
	
	private LinearLayout lin_border_cho_attention_01,lin_border_cho_attention_02,lin_border_cho_attention_03;
	
	/**
	 * Filled in initBorder in slot order 01 to 06, so index i here is the slot that shows
	 * listCrops.get(i); the image, text and button lists must stay the same length and order.
	 */
	private List<ImageView> img_crops_list;
	private List<TextView> txt_crops_list;
	private List<Button> btn_crops_list;
	
	private List<ImageView> img_exper_list;
	private List<TextView> txt_exper_list;
	private List<Button> btn_exper_list;
	
	/**
	 * Passed as the first FocusTask argument to choose which list, button list and module value
	 * the request uses.
	 */
	private static final String FROM_CRO = "CROPS";//作物
	private static final String FROM_EXP = "EXPER";//专家
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_choose_attention);
		
		// initData must run before initBorder because initBorder adds views into the lists
		// initData creates, and both must precede the fetches, which use sp, pd and those lists.
		initHeader();
		initData();
		initBorder();
		
		getCrops();
		getExper();
	}
	private void initData(){
		img_crops_list = new ArrayList<ImageView>();
		img_exper_list = new ArrayList<ImageView>();
		txt_crops_list = new ArrayList<TextView>();
		txt_exper_list = new ArrayList<TextView>();
		btn_crops_list = new ArrayList<Button>();
		btn_exper_list = new ArrayList<Button>();
		sp = new SPreferences(ChooseAttentionActivity.this);
		imageLoader = new ImageLoader(ChooseAttentionActivity.this);
		pd = new DialogWait(ChooseAttentionActivity.this);
	}
	
	/**
	 * A call while getCropsTask is still running does nothing, so repeated refresh taps start at
	 * most one request; without a network only a toast is shown.
	 */
	private void getCrops(){
		if (comFunction.isWiFi_3G(ChooseAttentionActivity.this)) {
			if (getCropsTask == null) {
				getCropsTask = new GetCropsTask();

				getCropsTask.execute();
			}
		} else {
			comFunction.toastMsg(
					ChooseAttentionActivity.this.getString(R.string.toast_net_link),
					ChooseAttentionActivity.this);
		}
	}
	
	/**
	 * Same guard as getCrops, applied to the expert request.
	 */
	private void getExper(){
		if (comFunction.isWiFi_3G(ChooseAttentionActivity.this)) {
			if (getExperTask == null) {
				getExperTask = new GetExperTask();
				
				getExperTask.execute();
			}
		} else {
			comFunction.toastMsg(
					ChooseAttentionActivity.this.getString(R.string.toast_net_link),
					ChooseAttentionActivity.this);
		}
	}
	
	private void initBorder(){
		lin_border_cho_attention_01 = (LinearLayout) this.findViewById(R.id.lin_border_cho_attention_01);
		lin_border_cho_attention_02 = (LinearLayout) this.findViewById(R.id.lin_border_cho_attention_02);
		lin_border_cho_attention_03 = (LinearLayout) this.findViewById(R.id.lin_border_cho_attention_03);
		
		img_crops_list.add((ImageView) this.findViewById(R.id.img_cho_att_crops_01));
		img_crops_list.add((ImageView) this.findViewById(R.id.img_cho_att_crops_02));
		img_crops_list.add((ImageView) this.findViewById(R.id.img_cho_att_crops_03));
		img_crops_list.add((ImageView) this.findViewById(R.id.img_cho_att_crops_04));
		img_crops_list.add((ImageView) this.findViewById(R.id.img_cho_att_crops_05));
		img_crops_list.add((ImageView) this.findViewById(R.id.img_cho_att_crops_06));
		txt_crops_list.add((TextView) this.findViewById(R.id.txt_cho_att_crops_01));
		txt_crops_list.add((TextView) this.findViewById(R.id.txt_cho_att_crops_02));
		txt_crops_list.add((TextView) this.findViewById(R.id.txt_cho_att_crops_03));
		txt_crops_list.add((TextView) this.findViewById(R.id.txt_cho_att_crops_04));
		txt_crops_list.add((TextView) this.findViewById(R.id.txt_cho_att_crops_05));
		txt_crops_list.add((TextView) this.findViewById(R.id.txt_cho_att_crops_06));
		btn_crops_list.add((Button) this.findViewById(R.id.btn_cho_att_crops_01));
		btn_crops_list.add((Button) this.findViewById(R.id.btn_cho_att_crops_02));
		btn_crops_list.add((Button) this.findViewById(R.id.btn_cho_att_crops_03));
		btn_crops_list.add((Button) this.findViewById(R.id.btn_cho_att_crops_04));
		btn_crops_list.add((Button) this.findViewById(R.id.btn_cho_att_crops_05));
		btn_crops_list.add((Button) this.findViewById(R.id.btn_cho_att_crops_06));
		
		img_exper_list.add((ImageView) this.findViewById(R.id.img_cho_att_exper_01));
		img_exper_list.add((ImageView) this.findViewById(R.id.img_cho_att_exper_02));
		img_exper_list.add((ImageView) this.findViewById(R.id.img_cho_att_exper_03));
		txt_exper_list.add((TextView) this.findViewById(R.id.txt_cho_att_exper_01));
		txt_exper_list.add((TextView) this.findViewById(R.id.txt_cho_att_exper_02));
		txt_exper_list.add((TextView) this.findViewById(R.id.txt_cho_att_exper_03));
		btn_exper_list.add((Button) this.findViewById(R.id.btn_cho_att_exper_01));
		btn_exper_list.add((Button) this.findViewById(R.id.btn_cho_att_exper_02));
		btn_exper_list.add((Button) this.findViewById(R.id.btn_cho_att_exper_03));
		
		// These two buttons reload each list through onClick; the per-slot follow buttons get
		// their listeners later in setCrops and setExper.
		this.findViewById(R.id.btn_cho_att_crops).setOnClickListener(this);
		this.findViewById(R.id.btn_cho_att_exper).setOnClickListener(this);
	}
	
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		txt_edit = (TextView) this.findViewById(R.id.txt_edit);
		tv_title.setText(getString(R.string.txt_choost_attention));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChooseAttentionActivity.this.finish();
			}
		});
		txt_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ChooseAttentionActivity.this.finish();
			}
		});
	}
	
	/**
	 * Fills at most min(slots, items) crop slots: with 4 items count is 4 and slots 5 and 6 are
	 * left untouched, with 10 items only the first 6 are shown. A null or empty list hides both
	 * crop border layouts instead.
	 */
	private void setCrops(){
		int count = 0;
		if(listCrops!=null){
			if(listCrops.size() > 0){
				lin_border_cho_attention_01.setVisibility(View.VISIBLE);
				lin_border_cho_attention_02.setVisibility(View.VISIBLE);
				
				if(img_crops_list.size()>listCrops.size()){
					count = listCrops.size();
				}else{
					count = img_crops_list.size();
				}
				
				for(int i=0;i<count;i++){
					imageLoader.DisplayImage(listCrops.get(i).getIcon(), img_crops_list.get(i), false);
					txt_crops_list.get(i).setText(listCrops.get(i).getName());
					
					// Status "1" marks an item already followed, so its button shows the followed
					// text, the grey background and takes no taps.
					if("1".equals(listCrops.get(i).getStatus())){
						btn_crops_list.get(i).setText(getString(R.string.focused));
						btn_crops_list.get(i).setBackgroundResource(R.drawable.cg_gary);
						btn_crops_list.get(i).setClickable(false);
					}else{
						btn_crops_list.get(i).setText(getString(R.string.focuse));
						btn_crops_list.get(i).setBackgroundResource(R.drawable.cg_orange);
						btn_crops_list.get(i).setClickable(true);
					}
					
					 // i is copied into a final local so each listener keeps its own slot index;
					 // it is sent as a string and parsed back in FocusTask.
					 final int pos = i;
				     btn_crops_list.get(i).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								focus(FROM_CRO, pos+"");
							}
						});
					// setOnClickListener makes the view clickable again, so clickability is set
					// once more after it to keep followed items inert.
					btn_crops_list.get(i).setClickable(!"1".equals(listCrops.get(i).getStatus()));
				}
			}else{
				lin_border_cho_attention_01.setVisibility(View.INVISIBLE);
				lin_border_cho_attention_02.setVisibility(View.INVISIBLE);
			}
		}else{
			lin_border_cho_attention_01.setVisibility(View.INVISIBLE);
			lin_border_cho_attention_02.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same as setCrops for up to three expert slots under a single border layout; 2 experts fill
	 * slots 1 and 2 and leave slot 3 as it was.
	 */
	private void setExper(){
		int count = 0;
		if(listExper!=null){
			if(listExper.size() > 0){
				lin_border_cho_attention_03.setVisibility(View.VISIBLE);

				if(img_exper_list.size()>listExper.size()){
					count = listExper.size();
				}else{
					count = img_exper_list.size();
				}

				for(int i=0;i<count;i++){
					imageLoader.DisplayImage(listExper.get(i).getIcon(), img_exper_list.get(i), false);
					txt_exper_list.get(i).setText(listExper.get(i).getName());
					
					if("1".equals(listExper.get(i).getStatus())){
						btn_exper_list.get(i).setText(getString(R.string.focused));
						btn_exper_list.get(i).setBackgroundResource(R.drawable.cg_gary);
						btn_exper_list.get(i).setClickable(false);
					}else{
						btn_exper_list.get(i).setText(getString(R.string.focuse));
						btn_exper_list.get(i).setBackgroundResource(R.drawable.cg_orange);
						btn_exper_list.get(i).setClickable(true);
					}
					
					final int pos = i;
				      btn_exper_list.get(i).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							focus(FROM_EXP, pos+"");
						}
					});
					// Restores clickability after setOnClickListener made the button clickable, as
					// in setCrops.
					btn_exper_list.get(i).setClickable(!"1".equals(listExper.get(i).getStatus()));
				}
			}else{
				lin_border_cho_attention_03.setVisibility(View.INVISIBLE);
			}
		}else{
			lin_border_cho_attention_03.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		// Only the two reload buttons are routed here; any other id is ignored.
		switch (v.getId()) {
		case R.id.btn_cho_att_crops:
			getCrops();
			break;
		case R.id.btn_cho_att_exper:
			getExper();
			break;
		default:
			break;
		}
	}
	/**
	 * Clears the stored user before handing off to LoginCheck; each task calls this when the
	 * server answers with the logged-out code.
	 */
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(ChooseAttentionActivity.this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics library sees each time the screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * from is FROM_CRO or FROM_EXP and pos is the slot index as a string; taps that arrive while a
	 * follow request is running are dropped.
	 */
	private void focus(String from, String pos){
		if (comFunction.isWiFi_3G(ChooseAttentionActivity.this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				
				focusTask.execute(from, pos);
			}
		} else {
			comFunction.toastMsg(
					ChooseAttentionActivity.this.getString(R.string.toast_net_link),
					ChooseAttentionActivity.this);
		}
	}
	
	/**
	 * Loads the crop list; message stays null unless a reply was parsed, and onPostExecute treats
	 * null as a network failure.
	 */
	private class GetCropsTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_exper;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The wait dialog is shown here and dismissed only by this task's onPostExecute;
			// GetExperTask never touches it.
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();

			paramsList.add(new HttpPostUnit("action", "zuowu"));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));

			
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Blocking request made on the background thread; a null reply returns early with
			// message still null.
			String requery = comFunction
					.getDataFromServer(
							"User/member_local_push", paramsList,
							ChooseAttentionActivity.this);
			Log.i("json", "==>" + requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The data field holds a JSON array encoded as a string, so it is read as a
					// string and parsed again.
					jArray_exper = new JSONArray(jobj.getString("data"));
					// listCrops is replaced before the loop, so if parsing throws partway after
					// code and message were read, onPostExecute still takes the success branch and
					// shows the entries added so far.
					listCrops = new ArrayList<ChooseAttention>();
					for(int i=0;i<jArray_exper.length();i++){
						ChooseAttention ca = new ChooseAttention();
						ca.setFid(jArray_exper.getJSONObject(i).getString("fid"));
						ca.setIcon(jArray_exper.getJSONObject(i).getString("icon"));
						ca.setName(jArray_exper.getJSONObject(i).getString("name"));
						ca.setStatus(jArray_exper.getJSONObject(i).getString("status"));
						
						listCrops.add(ca);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		/**
		 * Clears the task field first so a later refresh can start, then chooses: success fills
		 * the slots, the logged-out code signs out, any other code toasts the server message.
		 */
		protected void onPostExecute(Void result) {
			getCropsTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					setCrops();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message,
							ChooseAttentionActivity.this);
				}
			} else {
				comFunction
						.toastMsg(
								ChooseAttentionActivity.this
										.getString(R.string.toast_net_link),
								ChooseAttentionActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads the expert list from the same endpoint as GetCropsTask with a different action value,
	 * and runs without the wait dialog.
	 */
	private class GetExperTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private JSONArray jArray_exper;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("action", "expert"));
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String requery = comFunction
					.getDataFromServer(
							"User/member_local_push", paramsList,
							ChooseAttentionActivity.this);
			Log.i("json", "==>" + requery);
			if (requery == null) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_exper = new JSONArray(jobj.getString("data"));
					listExper = new ArrayList<ChooseAttention>();
					for(int i=0;i<jArray_exper.length();i++){
						ChooseAttention ca = new ChooseAttention();
						// Expert records use uid, avatar and realname, stored in the same fid,
						// icon and name fields that crop records use, so setExper and FocusTask
						// treat both lists alike.
						ca.setFid(jArray_exper.getJSONObject(i).getString("uid"));
						ca.setIcon(jArray_exper.getJSONObject(i).getString("avatar"));
						ca.setName(jArray_exper.getJSONObject(i).getString("realname"));
						ca.setStatus(jArray_exper.getJSONObject(i).getString("status"));
						listExper.add(ca);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		protected void onPostExecute(Void result) {
			// Clears the guard so getExper can run again; no dialog is dismissed here.
			getExperTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					setExper();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message,
							ChooseAttentionActivity.this);
				}
			} else {
				comFunction
						.toastMsg(
								ChooseAttentionActivity.this
										.getString(R.string.toast_net_link),
								ChooseAttentionActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
/**
 * Sends a follow request for one slot, taking the list tag and slot index as its two arguments,
 * and updates that slot's button if the server reports success.
 */
private class FocusTask extends AsyncTask<String, Void, Void> {
		
		private List<HttpPostUnit> paramsList;
		private String message = null;
		private String code;
		private JSONObject jobj;
		private Button button;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// The member id is read with an empty-string default here, while the other tasks use
			// getStringValues.
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString(
					"memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("action", "add"));
			
		}

		@Override
		protected Void doInBackground(String... params) {
			// The index was built from an int in setCrops or setExper, so parseInt gets a plain
			// number string.
			int pos = Integer.parseInt(params[1]);
			if(FROM_EXP.equals(params[0])){//专家
				// The list may have been replaced by a shorter reload since the button was set up;
				// an index past its end returns with message null, which onPostExecute reports as
				// a network failure.
				if (pos >= listExper.size()) {
					return null;
				}
				// The chosen button is kept in a field so onPostExecute can update it after the
				// request finishes.
				button = btn_exper_list.get(pos);
				paramsList.add(new HttpPostUnit("Id", listExper.get(pos).getFid()));
				paramsList.add(new HttpPostUnit("module", "expert"));
			}else if(FROM_CRO.equals(params[0])){//作物
				if (pos >= listCrops.size()) {
					return null;
				}
				button = btn_crops_list.get(pos);
				paramsList.add(new HttpPostUnit("Id", listCrops.get(pos).getFid()));
				paramsList.add(new HttpPostUnit("module", "type"));
			}
			
			// Sends the three base parameters from onPreExecute plus the Id and module added
			// above.
			String requery = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					ChooseAttentionActivity.this);
			System.out.println("requery: "
					+ requery);
			if (requery == null) {
				return null;
			}

			try {
				// Only code and message are read from the reply; nothing else in it changes the
				// screen.
				jobj = new JSONObject(requery);

				code = jobj.getString("code");
				message = jobj.getString("message");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void result) {
			// Clears the guard and hides the dialog before handling the reply, so another follow
			// can start even if the steps below fail.
			focusTask = null;
			if(pd.isShowing()){
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// On success the slot is switched to the followed look without reloading the
					// list, matching what setCrops or setExper would show for status "1".
					button.setText(getString(R.string.focused));
					button.setBackgroundResource(R.drawable.cg_gary);
					button.setClickable(false);
					comFunction.toastMsg(message,
							ChooseAttentionActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message,
							ChooseAttentionActivity.this);
				}
			} else {
				comFunction
						.toastMsg(
								ChooseAttentionActivity.this
										.getString(R.string.toast_net_link),
								ChooseAttentionActivity.this);
			}
			super.onPostExecute(result);
		}

	}
}
