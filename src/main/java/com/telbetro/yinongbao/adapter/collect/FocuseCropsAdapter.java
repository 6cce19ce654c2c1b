/*
 * Shows crops in rows whose button toggles the user's focus on that crop. A status of "1" draws
 * the button as focused and grey; any other status draws it orange. A tap runs focus, which checks
 * the network and starts a FocusTask only when none is already running. The task posts the user
 * id, token, crop id and an add or cancel action to Favorite/user_opr_favorite. On a success code
 * the local status flips between "1" and "2" and the list redraws. A logged-out code clears the
 * stored user and logs out, and any other outcome shows a toast.
 */
package com.telbetro.yinongbao.adapter.collect;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.ChooseAttention;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FocuseCropsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<ChooseAttention> list;
	private ImageLoader loader;
	private DialogWait pd;
	/**
	 * This is non-null while a request is in flight, and it is set back to null in onPostExecute.
	 */
	private FocusTask focusTask;
	private SPreferences sp;
	private Context context;
	private int width;
	public FocuseCropsAdapter(Context context,int width) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<ChooseAttention>();
		loader = new ImageLoader(context);
		pd = new DialogWait(context);
		sp=new SPreferences(context);
		this.context=context;
		this.width=width;
	}

	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ChooseAttention getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_focuse_crops_list, null);
			holder.img_header=(ImageView) view.findViewById(R.id.img_header);
			holder.txt_name=(TextView) view.findViewById(R.id.txt_name);
			holder.btn_choose=(Button) view.findViewById(R.id.btn_choose);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Every column takes a quarter of the width, so a width of 720 makes a 180 pixel image,
		// button and name.
		holder.img_header.setLayoutParams(new LinearLayout.LayoutParams(
				width/4, width/4));
		holder.btn_choose.setLayoutParams(new LinearLayout.LayoutParams(
				width/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		holder.txt_name.setLayoutParams(new LinearLayout.LayoutParams(
				width/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ChooseAttention unit = getItem(pos);
		holder.txt_name.setText(unit.getName());
		loader.DisplayImage(unit.getIcon(), holder.img_header, false);
		if("1".equals(unit.getStatus())){
			holder.btn_choose.setText(context.getString(R.string.focused));
			holder.btn_choose.setBackgroundResource(R.drawable.cg_gary);
		}else{
			holder.btn_choose.setText(context.getString(R.string.focuse));
			holder.btn_choose.setBackgroundResource(R.drawable.cg_orange);
		}
		holder.btn_choose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The position travels as text and is parsed back to an int in doInBackground.
				focus(pos+"");
				
			}
		});
		return view;
	}

	public void clearList() {
		list.clear();
	}

	/**
	 * A null list is ignored. Nothing is redrawn here.
	 */
	public void setList(ArrayList<ChooseAttention> alist) {
		if (alist != null)
			list.addAll(alist);
	}
	class ViewHolder {
		ImageView img_header;
		TextView txt_name;
		Button btn_choose;
	}
	private void focus(String position) {
		 //NetWork check
        boolean netWorkCheck = comFunction.isWiFi_3G(context);
        if(netWorkCheck){
	        // While one request runs, further taps are dropped without any message.
	        if (focusTask == null) {
	        	focusTask = new FocusTask();
	        	focusTask.execute(position);
	        }
        }else{
        	comFunction.toastMsg(context.getString(R.string.toast_net_link), context);
        }
	}
	private class FocusTask extends AsyncTask<String, Void, Void> {
		String message = null;
		JSONObject jobj;
		String code;
		private List<HttpPostUnit> paramsList;
		int pos;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The common parameters are built on the UI thread. The crop id and action are added
			// later in the background once the position is known.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId",
					sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("module", "type"));
		}

		@Override
		protected Void doInBackground(String... params) {
			pos=Integer.parseInt(params[0]);
			paramsList.add(new HttpPostUnit("Id", list.get(pos).getFid()));
			// The action follows the current status: "1" cancels the focus, and anything else,
			// such as "2", adds it.
			if("1".equals(list.get(pos).getStatus())){
				paramsList.add(new HttpPostUnit("action", "cancel"));
			}else{
				paramsList.add(new HttpPostUnit("action", "add"));
			}
			String requery = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList, context);
			System.out.println("requery: " + requery);
			// A null response leaves message null, which makes onPostExecute show the network
			// toast.
			if (requery == null)
				return null;
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// message is only set after code is parsed, so a non-null message means a code was
			// read as well.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The status is flipped locally instead of being fetched again: "1" becomes
					// "2", and any other value becomes "1".
					if("1".equals(list.get(pos).getStatus())){
						list.get(pos).setStatus("2");
					}else{
						list.get(pos).setStatus("1");
					}
					notifyDataSetChanged();
					comFunction.toastMsg(message, context);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message, context);
				}
			} else {
				comFunction.toastMsg(
						context.getString(R.string.toast_net_link), context);
			}
			super.onPostExecute(result);
		}

	}
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(context);
	}
}
