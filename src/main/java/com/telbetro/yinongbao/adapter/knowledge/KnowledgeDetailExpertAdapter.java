/*
 * Binds a list of answer records to list rows, showing each answer's author, text, date, photos,
 * like count, first follow-up question and first follow-up reply, a best-answer mark and an accept
 * button. Taps open an image viewer, a hospital or expert page, the answer detail page or a report
 * dialog. Liking and accepting run MyTask, which posts the answer's pid with the stored user id
 * and token. On success it updates the list item and calls notifyDataSetChanged so rows redraw; an
 * expired-session code clears the stored login. The list is held by reference, so setList and
 * clearList also change the caller's list.
 */
package com.telbetro.yinongbao.adapter.knowledge;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.AnswerDetailActivity;
import com.telbetro.yinongbao.adapter.GVPhotoAdapter;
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
import com.telbetro.yinongbao.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KnowledgeDetailExpertAdapter extends BaseAdapter{
	/**
	 * Shared with the caller; getView reads items by position and MyTask changes them in place
	 * after a successful request.
	 */
	private List<KnowledgeAnswersUnit> list;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader mImageLoader;
	private ImageLoader mImageLoader2;
	private int width;
	private SPreferences sp;
	private DialogWait pd;
	private String tid;
	private DialogReport dialogReport;
	/**
	 * The accept button shows only when isPerson is true and isAccess is false; a successful
	 * accept sets isAccess, so the button is hidden on every row at the next redraw.
	 */
	private boolean isPerson,isAccess;

	public KnowledgeDetailExpertAdapter(Context context,
			List<KnowledgeAnswersUnit> list,int width,boolean isPerson,boolean isAccess,String tid, DialogReport dialogReport) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.mImageLoader = new ImageLoader(context);
		// The avatar loader is set up once here with size width/8, the same size getView gives the
		// avatar and best-answer ImageViews.
		this.mImageLoader.setIS_ROUND(true, (width/8), true);
		this.mImageLoader.setIS_BIG(false);
		this.mImageLoader2 = new ImageLoader(context);
		this.mImageLoader2.setIS_BIG(false);
		this.list = list;
		this.width = width;
		this.isPerson = isPerson;
		this.isAccess = isAccess;
		sp = new SPreferences(context);
		this.tid = tid;
		pd=new DialogWait(context);

        this.dialogReport = dialogReport;
	}
	
	/**
	 * Appends rather than replaces; call clearList first to replace the contents.
	 */
	public void setList(List<KnowledgeAnswersUnit> list){
		this.list.addAll(list);
	}
	
	public void clearList(){
		this.list.clear();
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so each row's listeners
		// capture only its own pos.
		View v = inflater.inflate(R.layout.adapter_knowledge_detail_expert, null);
		ImageView itemImage = (ImageView) v.findViewById(R.id.iv_photo);
		ImageView assess = (ImageView) v.findViewById(R.id.iv_assess);
		TextView tv_Name = (TextView) v.findViewById(R.id.tv_name);
		TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
		TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
		TextView tvRank = (TextView) v.findViewById(R.id.tv_level);
		LinearLayout lin_list_ask = (LinearLayout) v.findViewById(R.id.lin_list_ask);
		LinearLayout ziLayout = (LinearLayout)v.findViewById(R.id.lin_zan);
		TextView tv_ask = (TextView) v.findViewById(R.id.text_list_ask);
		LinearLayout lin_list_answer = (LinearLayout) v.findViewById(R.id.lin_list_answer) ;
		TextView tv_answer = (TextView) v.findViewById(R.id.text_list_answer);
		TextView tv_more = (TextView) v.findViewById(R.id.text_list_more);
		Button btn_acc = (Button) v.findViewById(R.id.btn_lise_acc);
		RelativeLayout rela_knowledgr = (RelativeLayout) v.findViewById(R.id.rela_list_knowledge);
		ImageView ziView = (ImageView) v.findViewById(R.id.imgbtn_zan);
		TextView ziTextView = (TextView)v.findViewById(R.id.tv_zan);
		MyGridView gridView = (MyGridView) v.findViewById(R.id.gridview);
		// Thumbnails get width/4 and avatars width/8; for example, width 1080 gives 270 and 135.
		gridView.setAdapter(new GVPhotoAdapter(context, list.get(pos).getUrls(), width/4, mImageLoader2));
		assess.setLayoutParams(new RelativeLayout.LayoutParams((width/8),(width/8)));
		itemImage.setLayoutParams(new RelativeLayout.LayoutParams((width/8),(width/8)));
		mImageLoader.DisplayImage(list.get(pos).getAvatar(), itemImage, false);
		tv_Name.setText(list.get(pos).getName());
		tvContent.setText(list.get(pos).getContent());
		tvDate.setText(list.get(pos).getAddtime());
		// comefrom "2" hides the group label; the avatar tap below uses the same test to choose
		// the hospital page over the expert page.
		if("2".equals(list.get(pos).getComefrom())){
			tvRank.setVisibility(View.INVISIBLE);
		}
		else {
			tvRank.setVisibility(View.VISIBLE);
			tvRank.setText(list.get(pos).getGroupname());
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle b = new Bundle();
				b.putInt("type", 2);
				b.putInt("curPosition", position);
				// The cast needs getUrls to return an ArrayList, and the cast on the next line
				// needs context to be an Activity.
				b.putStringArrayList("image", (ArrayList<String>) list.get(pos).getUrls());
				new IntentToOther((Activity)context, CheckImageActivity.class, b);
			}
		});
		itemImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("2".equals(list.get(pos).getComefrom())){
					Bundle b=new Bundle();
					b.putString("mid",list.get(pos).getMid());
					new IntentToOther(context, HospitalDetailActivity.class,b);
				}else{
					//跳到专家/医院界面
					Bundle b=new Bundle();
					b.putString("id", list.get(pos).getAuthorid());
					new IntentToOther(context, ExperDetailActivity.class,b);
				}

			}
		});

		// getDiggtimes is a numeric string; MyTask parses it with Integer.parseInt when a like
		// succeeds.
		ziTextView.setText(list.get(pos).getDiggtimes());

		if(list.get(pos).isIs_zan()){
			ziView.setImageResource(R.mipmap.zan);
			ziTextView.setTextColor(context.getResources().getColor(R.color.main_blue));
		}else{
			ziView.setImageResource(R.mipmap.zan_un);
			ziTextView.setTextColor(ColorHelper.getGrayHint(context));
		}
		ziLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(LoginCheck.isLogin(context)){
					// op "a" marks a like, and the position is passed as a string because every
					// AsyncTask argument is a String; no request is sent when the user is not
					// logged in.
					new MyTask().execute("Wen/add_wen_question_answers_dig","a",""+pos);
				}
			}
		});
		boolean getAskText = false;
		boolean getAnswerText = false;
		tv_more.setVisibility(View.GONE);
		lin_list_ask.setVisibility(View.GONE);
		lin_list_answer.setVisibility(View.GONE);

		// Walks add_wenlist alongside chooList, which must be at least as long. An entry counts as
		// a question when "1" ends with its flag, such as "1", and as a reply otherwise; only the
		// first of each kind is shown. Showing one kind resets i to 0, so the scan resumes at
		// index 1, and it stops once both kinds are shown. For example, flags ["2","1"]: i=0 shows
		// a reply and resets, i=1 shows a question, then it breaks. tv_more appears whenever the
		// list is non-empty.
		for (int i = 0; i < list.get(pos).getAdd_wenlist().size(); i++) {
			tv_more.setVisibility(View.VISIBLE);
			if("1".endsWith(list.get(pos).getChooList().get(i))){
				if(!getAskText){
					lin_list_ask.setVisibility(View.VISIBLE);
					tv_ask.setText(list.get(pos).getAdd_wenlist().get(i));
					i=0;
				}
				getAskText = true;
			}else{
				if(!getAnswerText){
					lin_list_answer.setVisibility(View.VISIBLE);
					tv_answer.setText(list.get(pos).getAdd_wenlist().get(i));
					i=0;
				}
				getAnswerText = true;
			}
			if(getAskText&&getAnswerText){
				break;
			}
		}
		//判断采纳按钮是否显示 （个人问答，没有采纳最佳答案，显示）
		btn_acc.setVisibility(View.GONE);
		if(isPerson&&!isAccess){
			btn_acc.setVisibility(View.VISIBLE);
		}
		// op "b" marks an accept; the request is sent with the same position handling as a like.
		btn_acc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
					//采纳
				new MyTask().execute("Wen/add_wen_question_answers_accepted","b",""+pos);
			}
		});
		//最佳答案
		if("1".equals(list.get(pos).getIsbest())){
			assess.setVisibility(View.VISIBLE);
		}else{
			assess.setVisibility(View.GONE);
		}
		// Opens the answer detail with the question tid and this answer's pid.
		rela_knowledgr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b=new Bundle();
				b.putString("tid",tid);
				b.putString("pid",list.get(pos).getPid());
				new IntentToOther(context, AnswerDetailActivity.class,b);
			}
		});
		v.findViewById(R.id.tv_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Report type "wen" carries the question tid and the answer pid, and the dialog
				// opens only for a logged-in user.
				if(LoginCheck.isLogin(context)) {
					dialogReport.showDialog(tid, "wen", list.get(pos).getPid());
				}
			}
		});
		return v;
	}

	/**
	 * Arguments are endpoint path, op ("a" like, otherwise accept) and row position. A new
	 * instance is created per tap because an AsyncTask can run only once.
	 */
	private class MyTask extends AsyncTask<String, Void, Void>{
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code,message = null;
		private String op;
		private int p;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the wait dialog is already showing before the request
			// starts; userId and token come from stored preferences.
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		@Override
		protected Void doInBackground(String... arg0) {
			op = arg0[1];
			p = Integer.parseInt(arg0[2]);
			// The answer is found by p, the position captured at tap time.
			paramsList.add(new HttpPostUnit("pId", list.get(p).getPid()));
			String result = comFunction.getDataFromServer(arg0[0], paramsList, context);
			Log.i("asd", "==>"+result);
			// A null response leaves code null, so onPostExecute only dismisses the dialog and
			// shows no message.
			if(result==null){
				return null;
			}
			// If parsing fails, the fields read before the failure keep their values; for example,
			// a missing "message" key leaves code set and message null.
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(pd.isShowing()){
				pd.dismiss();
			}
			// On success a like raises the count by one (for example "4" to "5") and marks the
			// item liked, and an accept sets isbest to "1" and isAccess to true; the list is
			// redrawn in both cases.
			if(HttpCode.SERVICE_SUCCESS.equals(code)){
				if("a".equals(op)){
					list.get(p).setDiggtimes((Integer.parseInt( list.get(p).getDiggtimes())+1)+"");
					list.get(p).setIs_zan(true);
				} else {
					//采纳最佳答案
					isAccess = true;
					list.get(p).setIsbest("1");
				}
				notifyDataSetChanged();
			}else if(HttpCode.SERVICE_OUT.equals(code)){
				outLogin();
			}else if(code != null){
				comFunction.toastMsg(message, context);
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Clears the stored user before calling LoginCheck.outLogin.
	 */
	private void outLogin(){
		sp.clearUser();//清除登陆信息
		LoginCheck.outLogin(context);
	}
}
