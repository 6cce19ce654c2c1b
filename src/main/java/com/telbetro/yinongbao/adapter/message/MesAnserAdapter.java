/*
 * Shows MesComments entries with avatar, name, time, text, area and like count, and wires three
 * actions on each row: liking the comment, opening the commenter's detail page, and reporting the
 * comment. The adapter creates and owns its list, and setList and clearList redraw immediately. A
 * like runs MyTask, an AsyncTask that posts the member id, token and comment id to
 * News/add_comment_digg while the wait dialog shows. On success it raises the row's count and
 * marks the row liked locally. The report action reads the content id stored by setID and the
 * module from setModule.
 */
package com.telbetro.yinongbao.adapter.message;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogReport;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MesComments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MesAnserAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private List<MesComments> list;
	private int width;
	private Context context;
	private SPreferences sp;
	private DialogWait pd; 
	private String module;//举报所属模块，默认news
	private String id;//被评论内容的id
	/**
	 * Built once here; it shares the same wait dialog and preferences object that the like request
	 * uses.
	 */
	private DialogReport dialogReport;

	public MesAnserAdapter(Context context, int width) {
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		list=new ArrayList<MesComments>();
		this.width = width;
		this.context = context;
		sp=new SPreferences(context);
		pd=new DialogWait(context);
		module="news";
		dialogReport=new DialogReport(context, pd, sp);
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setList(List<MesComments> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public void clearList() {
		this.list.clear();
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_message, null);
		ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		TextView tv_dec = (TextView) view.findViewById(R.id.tv_dec);
		TextView tv_area = (TextView) view.findViewById(R.id.tv_area);
		ImageButton imgbtn_zan = (ImageButton) view.findViewById(R.id.imgbtn_zan);
		TextView tv_zan = (TextView) view.findViewById(R.id.tv_zan);
		// The avatar is a square of width/8, e.g. 720 gives 90. The shared loader's rounding is
		// reconfigured with that same size before each display.
		iv_image.setLayoutParams(new RelativeLayout.LayoutParams(width / 8,	width / 8));
		mImageLoader.setIS_ROUND(true,this.width/8,true);
		mImageLoader.DisplayImage(list.get(position).getAvatar(), iv_image, false);
		tv_name.setText(list.get(position).getUsername());
		tv_date.setText(list.get(position).getCreat_at());
		tv_dec.setText(list.get(position).getContent());
		tv_area.setText(list.get(position).getArea());
		tv_zan.setText(list.get(position).getSupport());
		
		// The icon and count colour follow the local is_zan flag, which MyTask sets to true after
		// a successful like.
		if (list.get(position).isIs_zan()) {
			imgbtn_zan.setImageResource(R.mipmap.zan);
			tv_zan.setTextColor(context.getResources().getColor(R.color.main_blue));
		}else {
			imgbtn_zan.setImageResource(R.mipmap.zan_un);
			tv_zan.setTextColor(ColorHelper.getGrayHint(context));
		}
		
		imgbtn_zan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request runs only for a logged-in user. The row position travels as a string
				// and is parsed back in doInBackground.
				if (LoginCheck.isLogin(context)) {
					new MyTask().execute(position+"");
				}
			}
		});
		iv_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(position).getUserid());
				new IntentToOther(context, ExperDetailActivity.class, bundle);
			}
		});
		view.findViewById(R.id.tv_report).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (LoginCheck.isLogin(context)) {
					// The report carries the commented content's id, its module, and this
					// comment's own id.
					dialogReport.showDialog(id, module,list.get(position).getId());
				}
			}
		});
		return view;
	}
	
	/**
	 * Its field list holds the POST parameters and hides the adapter's list, so the rows are
	 * reached through MesAnserAdapter.this.list.
	 */
	private class MyTask extends AsyncTask<String, Void, Void> {
		private List<HttpPostUnit> list;
		private String code;
		private JSONObject jobj;
		private int position;
		private String message=null;
		
		@Override
		protected void onPreExecute() {
			// The wait dialog and the member id and token parameters are set up on the UI thread
			// before the request. The comment id is added in doInBackground.
			pd.show();
			super.onPreExecute();
			list=new ArrayList<HttpPostUnit>();
			list.add(new HttpPostUnit("userId", sp.getSp().getString("memberId","")));
			list.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(String... params) {
			position=Integer.parseInt(params[0]);
			list.add(new HttpPostUnit("Id", MesAnserAdapter.this.list.get(position).getId()));
			String result = comFunction.getDataFromServer("News/add_comment_digg", list, context);
			System.out.println("==>"+sp.getSp().getString("memberId","")+":"+MesAnserAdapter.this.list.get(position).getId()+"requery: "+result);
			// A null result or unparsable JSON leaves code and message null. That falls through to
			// the toast branch in onPostExecute.
			if (result != null) {
				try {
					jobj = new JSONObject(result);
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// On success the string count gains one, e.g. "4" becomes "5", and the row is marked
			// liked and redrawn. SERVICE_OUT clears the user and logs out. Any other code shows
			// the server's message.
			if (HttpCode.SERVICE_SUCCESS.equals(code)) {
				MesAnserAdapter.this.list.get(position).setSupport(Integer.parseInt(MesAnserAdapter.this.list.get(position).getSupport())+1+"");
				MesAnserAdapter.this.list.get(position).setIs_zan(true);
				notifyDataSetChanged();
			}else if (HttpCode.SERVICE_OUT.equals(code)) {
				outLogin();
			}else {
				comFunction.toastMsg(message, context);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 非法访问登出处理
	 */
	private void outLogin(){
		// Stored user data is cleared before LoginCheck's logout flow runs.
		sp.clearUser();
		LoginCheck.outLogin(context);
	}
}
