/*
 * Lists hospitals with a logo, name, introduction, type icons, a recommended badge and a follow
 * button, and sends follow changes to the server. A row tap opens the hospital detail screen with
 * the entry's mid and name. A follow tap, when logged in and online, flips the entry's status
 * between "1" and "0", restyles the button at once, and passes the row index and an add or cancel
 * action to sendCollect, which starts GetCollResultTask. The task posts the user id, token,
 * module, the entry's mid and the action, then on the UI thread toasts the server message and logs
 * out on the session-out code.
 */
package com.telbetro.yinongbao.adapter.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.helper.hospital.HospitalTypeHelper;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.hospital.HosiMainPageUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HosiMainPageAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Activity context;
	private List<HosiMainPageUnit> list,list2;
	private ImageLoader mImageLoader;
	private int width;
	/**
	 * The request in flight; null means none. It is set back to null in onPostExecute, which lets
	 * the next follow tap send again.
	 */
	private GetCollResultTask getCollResultTask;
	private DialogWait pd;
	private SPreferences sp;

	public HosiMainPageAdapter(Activity context, List<HosiMainPageUnit> list, int width) {
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		list2 = new ArrayList<HosiMainPageUnit>();
		for (int i = 0; i < list.size(); i++) {
			list2.add(list.get(i));
		}
		this.width = width;
		this.context = context;
		pd = new DialogWait(context);
		sp = new SPreferences(context);
	}
	
	public void clearList(){
		list.clear();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		view = inflater.inflate(R.layout.list_hospital_mainpage, null);
		ImageView image = (ImageView) view.findViewById(R.id.img_list_hospital);
		TextView title = (TextView) view.findViewById(R.id.text_list_ho_tytle);
		TextView level = (TextView) view.findViewById(R.id.text_list_ho_level);
		ImageView title_img = (ImageView) view.findViewById(R.id.img_list_ho_title);
		final Button btn_focuse = (Button) view.findViewById(R.id.btn_focuse);
		LinearLayout lin_hosi_type = (LinearLayout)view.findViewById(R.id.lin_hosi_type);
		HospitalTypeHelper.setType(lin_hosi_type, list.get(pos).getHospitalTypes(), mImageLoader, context);
		RelativeLayout rela_list_hosi_main = (RelativeLayout)view.findViewById(R.id.rela_list_hosi_main);
		// Flags are strings compared as constant-first equals with "1", so a null field counts as
		// not set.
		if("1".equals(list.get(pos).getIsrecom())){
			title_img.setVisibility(View.VISIBLE);
		}else{
			title_img.setVisibility(View.GONE);
		}
		// The logo is a square one sixth of the given width, e.g. 720 gives 120 by 120.
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(width/6, width/6);
		image.setLayoutParams(lay);
		mImageLoader.DisplayImage(list.get(pos).getLogo(), image, false);
		if("1".equals(list.get(pos).getStatus())){
			btn_focuse.setText(context.getString(R.string.focused));
			btn_focuse.setBackgroundResource(R.drawable.cg_gary);
		}else{
			btn_focuse.setText(context.getString(R.string.focuse));
			btn_focuse.setBackgroundResource(R.drawable.cg_blue);
		}
		title.setText(list.get(pos).getName());
		level.setText(list.get(pos).getIntroduce());
		rela_list_hosi_main.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("mid",list.get(pos).getMid());
				bundle.putString("name",list.get(pos).getName());
				new IntentToOther(context, HospitalDetailActivity.class, bundle);
			}
		});
		btn_focuse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (LoginCheck.isLogin(context)) {
					// An offline tap shows a toast and returns before the status changes, so the
					// button keeps its old look.
					if (!comFunction.isWiFi_3G(context)) {
						comFunction.toastMsg(context.getString(R.string.toast_net_link),
								context);
						return;
					}
					// The entry and button switch before the request is sent, so the row shows the
					// new state right away, whatever the server answers.
					if("1".equals(list.get(pos).getStatus())){
						list.get(pos).setStatus("0");
						btn_focuse.setText(context.getString(R.string.focuse));
						btn_focuse.setBackgroundResource(R.drawable.cg_blue);
						// The index travels as a string, e.g. 3 becomes "3", and doInBackground
						// parses it back to look up the entry's mid.
						sendCollect(pos+"","cancel");
					}else{
						list.get(pos).setStatus("1");
						btn_focuse.setText(context.getString(R.string.focused));
						btn_focuse.setBackgroundResource(R.drawable.cg_gary);
						sendCollect(pos+"","add");
					}
				}
			}
		});
		return view;
	}

	/**
	 * Checks connectivity again, then starts a task only when none is pending; a tap made while
	 * one is running changes the row but sends no request.
	 */
	private void sendCollect(String pos,String action) {
		if (comFunction.isWiFi_3G(context)) {
			if (getCollResultTask == null) {
				getCollResultTask = new GetCollResultTask();
				String[] params = { pos,action };
				getCollResultTask.execute(params);
			}
		} else {
			comFunction.toastMsg(context.getString(R.string.toast_net_link),
					context);
		}
	}
	

	/**
	 * Takes two string params, the row index and the action, and keeps the parsed reply in fields
	 * for onPostExecute.
	 */
	private class GetCollResultTask extends
			AsyncTask<String, Void, Void> {

		private String message = null;
		private String code;
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private int pos;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work: it shows pd and builds the base
			// params from the memberId and token values held in sp, plus the fixed module value.
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("module", "mpublic"));
		}

		@Override
		protected Void doInBackground(String... params) {
			// The entry is read by index on the background thread, so clearing or shrinking the
			// list while a request is pending makes this lookup throw.
			pos = Integer.parseInt(params[0]);
			paramsList.add(new HttpPostUnit("Id", list.get(pos).getMid()));
			paramsList.add(new HttpPostUnit("action", params[1]));
			String jsonStr = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList, context
					);
			Log.i("json233", "==>" + jsonStr);
			
			// With a null reply, message stays null, so onPostExecute shows no toast and only
			// dismisses pd.
			if (jsonStr == null) {
				return null;
			}

			// Parse errors are printed and swallowed; code is read before message, so when message
			// is set, code is set too, and a reply without a message gives no toast.
			try {
				jobj = new JSONObject(jsonStr);
				code=jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before anything else so the next sendCollect can start a new task.
			getCollResultTask = null;
			
			if (message != null) {
				comFunction.toastMsg(message, context);
				
				// A code equal to SERVICE_OUT clears the user and runs the logout path; any other
				// failure only shows the toast.
				if (!code.equals(HttpCode.SERVICE_SUCCESS)) {
					if (code.equals(HttpCode.SERVICE_OUT)) {
						outLogin();
					}
				}
				super.onPostExecute(result);
			}
			// pd is dismissed on every outcome; the isShowing guard leaves a dialog that is
			// already closed alone.
			if(pd.isShowing()){
				pd.dismiss();
			}
		}

	}
	
	/**
	 * Clears the stored user in sp first, then hands over to LoginCheck.outLogin with this
	 * activity.
	 */
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(context);		
	}
}
