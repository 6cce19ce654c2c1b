/*
 * Shows one answer to a knowledge question, with its images and its follow-up replies, and lets
 * the user post a follow-up. Each onResume calls getData, which runs GetDataTask to fill the
 * shared fields (content, author, authorid, urls, isPerson, list_data) on a background thread and
 * bind them to the views in onPostExecute. The send button runs check and then PostTask, which
 * rebuilds listMap from the typed text and ids and uploads it together with listFiles. getDataTask
 * doubles as the in-flight marker, and reloadPending lets a post made during a load queue exactly
 * one more load. Taps outside the focused ContainsEmojiEditText hide the soft keyboard.
 */
package com.telbetro.yinongbao.activity.knowledge;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeDetailNormalAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.helper.httpUtil;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.MyGridView;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnswerDetailActivity extends Activity implements OnClickListener{
	private RelativeLayout rl_back;
	private TextView tv_title;
	private ContainsEmojiEditText mEditText;
	/**
	 * tid and pid come from the launching intent and are sent as tId and pId by both requests;
	 * they are also forwarded to KnowledgeMyAnswerActivity.
	 */
	private String tid;
	private String pid;
	private List<String> listFiles;
	/**
	 * Non-null only while a load is running: getData starts a task only when this is null, and
	 * GetDataTask.onPostExecute sets it back to null.
	 */
	private GetDataTask getDataTask;
	/**
	 * Set by a successful PostTask that finishes while a load is still running;
	 * GetDataTask.onPostExecute clears it and starts one more load.
	 */
	private boolean reloadPending;
	private DialogWait pd;
	private DisplayMetrics dm; 
	private String userId;//登录人的userId
	private SPreferences sp;
	/**
	 * Stays null until the first successful load, so an avatar tap before then opens
	 * ExperDetailActivity with a null id.
	 */
	private String authorid;//当前问题发布者的id
	private MyGridView mGridView;
	private List<String> urls;
	/**
	 * Holds one {"key","value"} map per form field; rebuilt by initOtherList before each post.
	 */
	private List<HashMap<String, String>> listMap;
	private Button btn_question;
	private ImageLoader mImageLoader;
	private TextView tv_content_ans;//提问问题内容
	//头像相关
	private TextView text_ans_nick;//名字
	private ImageView img_ans_header;//头像
	private TextView text_ans_time;//时间
	private ImageLoader mImageLoader2;
    private ScrollView  scroll_ans;//滚动试图
    private MyListView  listView;//回答问题的集合试图
    private KnowledgeDetailNormalAdapter adapter;//回答问题的适配器
    private List<KnowledgeAnswersUnit> list_data;//回答问题的回答列表
    private LinearLayout lin_kno_bootem;
    //专家用的头像传值
   private String content;//内容
   private String author;//作者
   private String addtime;//添加的时间
   private String avatar;//头像地址
   /**
    * Becomes true only when tidstatus is exactly the string "1", since get returns the raw JSON
    * value; nothing here sets it back to false.
    */
   private boolean isPerson = false;//是否有editext
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_answer_detail);
		listFiles = new ArrayList<String>();
		mImageLoader = new ImageLoader(this);
		mImageLoader2 = new ImageLoader(this);
		// getExtras must be non-null, so the caller has to put pid and tid into the intent.
		pid = getIntent().getExtras().getString("pid");
		tid = getIntent().getExtras().getString("tid");
		sp = new SPreferences(this);
		// Falls back to an empty string when no memberId is stored.
		userId = sp.getSp().getString("memberId", "");
		dm = new DisplayMetrics();
		// dm.widthPixels sizes the images: on a 1080 px wide screen the avatar is 135 px (width/8)
		// and grid cells are 270 px (width/4).
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
	    pd.setCancelable(true);
	    listFiles = new ArrayList<String>();
	    listMap = new ArrayList<HashMap<String, String>>();
	    list_data = new ArrayList<KnowledgeAnswersUnit>();
		initHeader();
		initBodyer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The data is reloaded every time the screen comes back to the front, for example after
		// returning from KnowledgeMyAnswerActivity.
		getData();
	}
	
	/**
	 * 初始化头部
	 */
	private void initHeader(){
		rl_back = (RelativeLayout)findViewById(R.id.rl_header_back);
		tv_title = (TextView)findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_answer_detail));
		rl_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 初始化身体
	 */
	private void initBodyer(){
		//回答人的头像相关
		text_ans_nick = (TextView)findViewById(R.id.text_ans_nick);//用户名字
		text_ans_time = (TextView)findViewById(R.id.text_ans_timess);//添加时间
		btn_question = (Button)findViewById(R.id.btn_question);
		btn_question.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(check()){
					if(comFunction.isWiFi_3G(AnswerDetailActivity.this)){
						new PostTask().execute();
					}else{
						comFunction.toastMsg(getString(R.string.toast_net_link), AnswerDetailActivity.this);
					}
				}
			}
		});
		lin_kno_bootem = (LinearLayout)findViewById(R.id.lin_kno_bootem);
		mEditText = (ContainsEmojiEditText)findViewById(R.id.edt_ans_question);
		scroll_ans = (ScrollView)findViewById(R.id.scroll_ans);
		listView = (MyListView)findViewById(R.id.list_ans);
		mGridView = (MyGridView)findViewById(R.id.mGridView_ans);
		img_ans_header = (ImageView)findViewById(R.id.img_ans_header);//头像
		tv_content_ans = (TextView)findViewById(R.id.tv_content_ans);//内容
		img_ans_header.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				bundle.putInt("curPosition", arg2);
				// The cast holds because GetDataTask always assigns urls an ArrayList.
				bundle.putStringArrayList("image",(ArrayList<String>)urls);
				new IntentToOther(AnswerDetailActivity.this, CheckImageActivity.class, bundle);
			}
		});
		findViewById(R.id.img_answer_photo).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_ans_header://专家
			Bundle bundle = new Bundle();
			bundle.putString("id", authorid);
			new IntentToOther(AnswerDetailActivity.this,ExperDetailActivity.class, bundle);
			break;
		case R.id.img_answer_photo://添加图片
			if(LoginCheck.isLogin(this)){
				Bundle bundle1 = new Bundle();
				// Passes the current draft along so the next screen can continue it.
				bundle1.putString("text", mEditText.getText().toString());
				bundle1.putString("tid", tid);
				bundle1.putString("pid", pid);
				bundle1.putInt("type", KnowledgeMyAnswerActivity.FROM_ANSWER_DETAIL);
				new IntentToOther(AnswerDetailActivity.this, KnowledgeMyAnswerActivity.class, bundle1);
			}
			break;
		default:
			break;
		}
	}
	
	/**初始化other数据*/
	private void initOtherList(){
		// Cleared first so that repeated posts do not pile up duplicate fields.
		listMap.clear();
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("tId", tid));
		listMap.add(getMap("pId", pid));
		listMap.add(getMap("userId", userId.trim()));
		listMap.add(getMap("token", sp.getStringValues("token")));
	}
	
	
    /**
     * 转换HashMap
     * @param key key
     * @param values values
     * @return HashMap
     */
    private HashMap<String, String> getMap(String key, String values) {
      // For example, getMap("tId", "12") returns {"key":"tId", "value":"12"}.
      HashMap<String, String> maps = new HashMap<String, String>();
      maps.put("key", key);
      maps.put("value", values);
      return maps;
    }

	/*检测数据*/
	private  boolean check(){
		// Empty or whitespace-only text shows a toast and stops the post.
		if(comFunction.isNullorSpace(mEditText.getText().toString())){
			comFunction.toastMsg(getString(R.string.toast_knowledge_content_null), this);
			return false;
		}
		return true;
	}
	
	private void getData(){
		if(comFunction.isWiFi_3G(this)){
			// At most one load runs at a time; calls made during a load are dropped, which is why
			// PostTask uses reloadPending instead of calling getData directly.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute((Void)null);
			}
		}else{
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	/*提交数据*/
	private class PostTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the EditText is read here rather than in doInBackground.
			initOtherList();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A null result means no response was received; message then stays null and
			// onPostExecute shows the network toast.
			String json = httpUtil.uploads(listMap,listFiles,getString(R.string.app_web_url)+"Wen/add_wen_question_answers", AnswerDetailActivity.this);
			
			Log.i("aaa", "==>"+json);
			if(json == null)
				return null;
			
			try {
				
				jobj = new JSONObject(json);
				// code is parsed before message, so a non-null message guarantees that code is
				// non-null in onPostExecute.
				code = jobj.getString("code");
				message = jobj.getString("message");
				
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void success) {
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					comFunction.toastMsg(message, AnswerDetailActivity.this);
					// A load still running may have been read before this post, so it is run again
					// once it has finished.
					if (getDataTask != null) {
						reloadPending = true;
					} else {
						getData();
					}
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					// SERVICE_OUT clears the stored user and goes through the logout flow.
					outLogin();
				}else{
					comFunction.toastMsg(message, AnswerDetailActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), AnswerDetailActivity.this);
			}
			
			if(pd.isShowing())
			    pd.dismiss();
		}
	}
	
	/**退出该帐号*/
	private void outLogin(){
		sp.clearUser();
		 LoginCheck.outLogin(this);
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;
		private JSONArray jArray_exper;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 清空填充的listView的值
			list_data.clear();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("tId",tid)); 
			paramsList.add(new HttpPostUnit("pId",pid)); 
			paramsList.add(new HttpPostUnit("userId",userId)); 
			paramsList.add(new HttpPostUnit("token",sp.getStringValues("token"))); 
			paramsList.add(new HttpPostUnit("mpublic","mpublic")); 
		}

		@Override
		protected Void doInBackground(Void... params) {
			String response = comFunction.getDataFromServer("Wen/get_wen_answer_detail", paramsList,AnswerDetailActivity.this);
			Log.i("jsonaaa", "==>"+response);
			if(response == null)
				return null;
			
			try {
				
				jobj = new JSONObject(response);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Only a success code fills the fields; on any other code the fields keep their
				// values from the previous load.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					JSONObject josn_data = jobj.getJSONObject("data");
					content = josn_data.getString("content");
					author = josn_data.getString("author");
					addtime = josn_data.getString("addtime");
					authorid = josn_data.getString("authorid");
					// urls arrives as a string that holds a JSON array, so it is parsed a second
					// time.
					jArray_exper = new JSONArray(josn_data.getString("urls"));
					urls = new ArrayList<String>();
					for (int i = 0; i < jArray_exper.length(); i++) {
						urls.add(jArray_exper.getString(i));
					}
					if("1".equals(josn_data.get("tidstatus"))){
						isPerson = true;
					}
					avatar  = josn_data.getString("avatar");
					JSONArray josn_array = josn_data.getJSONArray("add_wenlist");
					for (int i = 0; i < josn_array.length(); i++) {
						JSONObject json = josn_array.getJSONObject(i);
						KnowledgeAnswersUnit unit = new KnowledgeAnswersUnit();
						unit.setAddtime(json.getString("addtime"));
						unit.setAvatar(json.getString("avatar"));
						unit.setContent(json.getString("content"));
						unit.setGroupname(json.getString("groupname"));
						unit.setName(json.getString("name"));
						unit.setAuthorid(json.getString("authorid"));
						unit.setMid(json.getString("mid"));
						unit.setComefrom(json.getString("comefrom"));
						// These locals shadow the outer jArray_exper and urls, so each reply gets
						// its own list and the answer's urls are left alone.
						JSONArray jArray_exper = new JSONArray(json.getString("urls"));
						List<String> urls = new ArrayList<String>();
						for (int j = 0; j < jArray_exper.length(); j++) {
							urls.add(jArray_exper.getString(j));
						}
						unit.setUrls(urls);
						list_data.add(unit);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void success) {
			// Cleared before anything else so that the reload below, or a later post, can start a
			// new task.
			getDataTask = null;
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					scroll_ans.setVisibility(View.VISIBLE);
					// The reply editor, the bottom bar and the send button are all shown or hidden
					// together according to isPerson.
					mEditText.setVisibility(isPerson?View.VISIBLE:View.GONE);
					lin_kno_bootem.setVisibility(isPerson?View.VISIBLE:View.GONE);
					btn_question.setVisibility(isPerson?View.VISIBLE:View.GONE);
					// A new adapter is built on every load over the same list_data instance.
					adapter = new KnowledgeDetailNormalAdapter(AnswerDetailActivity.this, list_data, dm.widthPixels, "",null);
					listView.setAdapter(adapter);//设置适配器
					GVPhotoAdapter<String> adapter2 = new GVPhotoAdapter<String>(AnswerDetailActivity.this, urls, dm.widthPixels/4,new ImageLoader(AnswerDetailActivity.this));
					mGridView.setAdapter(adapter2);
					tv_content_ans.setText(content);//设置内容
					//专家的相关信息
					text_ans_nick.setText(author);
					text_ans_time.setText(addtime);
					// The avatar is a square one-eighth of the screen width, and the loader rounds
					// it to the same size.
					img_ans_header.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels/8, dm.widthPixels/8));
					mImageLoader2.setIS_ROUND(true,dm.widthPixels/8, true);
					mImageLoader2.DisplayImage(avatar, img_ans_header, false);
					// Clears the draft after every successful load, including the reload that
					// follows a post.
					mEditText.setText("");
				}else if(code.equals(HttpCode.SERVICE_NULL)){
					   adapter = new KnowledgeDetailNormalAdapter(AnswerDetailActivity.this, list_data, dm.widthPixels, "",null);
						listView.setAdapter(adapter);
						comFunction.toastMsg(message, AnswerDetailActivity.this);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					comFunction.toastMsg(message, AnswerDetailActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), AnswerDetailActivity.this);
			}
			if(pd.isShowing())
			    pd.dismiss();
			// Checked after getDataTask is nulled so that the queued reload can actually start,
			// and it starts only once.
			if (reloadPending) {
				reloadPending = false;
				getData();
			}
		}
	}

	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On ACTION_DOWN the keyboard is hidden if needed and the event then goes through normal
		// dispatch; other actions go to the window first and then fall back to onTouchEvent.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			//获得当前得到焦点的View
			   View v = getCurrentFocus();
			    if(isShouldHideInput(v, event)){
			     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			     if(imm != null){
			      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			     }
			    }
			    return super.dispatchTouchEvent(event);
		}
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}
	
	 /**
	  * 根据EditText所在的坐标和用户点击的坐标相对比，来判断是否隐藏键盘
	  * 
	  * @param v
	  *            需要判断的View
	  * @param event
	  *            当前点击事件
	  * @return 是否隐藏键盘
	  */
	 public boolean isShouldHideInput(View v, MotionEvent event) {
		  // Only a focused ContainsEmojiEditText can cause the keyboard to hide; any other focus,
		  // or none, returns false.
		  if(v != null && (v instanceof ContainsEmojiEditText)){
		   int[] l = { 0, 0 };
		   // The view's location in the window is compared with the event's x and y. For example,
		   // a field at (40, 300) sized 600x120 keeps the keyboard for a tap at (100, 350) and
		   // hides it for a tap at (100, 500); because the bounds are strict, a tap exactly on an
		   // edge counts as outside.
		   v.getLocationInWindow(l);
		   int left = l[0];
		   int top = l[1];
		   int bottom = top + v.getHeight();
		   int right = left + v.getWidth();
		   if(event.getX() > left && event.getX() < right && event.getY() > top
		     && event.getY() < bottom){
		    return false;
		   }else{
		    return true;
		   }
		  }
		  return false;
		 }
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the MobclickAgent.onResume call in onResume so that session time is recorded.
		MobclickAgent.onPause(this);
	}

}
