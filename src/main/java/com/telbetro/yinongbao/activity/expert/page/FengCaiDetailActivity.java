/*
 * Shows one FengCai post with its author, text and pictures above a paged list of comments, and
 * lets a logged-in user comment, toggle zan and follow the author. onCreate binds the views, then
 * starts GetDataTask for the detail and GetCommentTask for page 1 of comments. Every server call
 * is an AsyncTask held in a field that stays non-null while it runs, so the matching starter
 * method never runs two requests of the same kind at once. GetDataTask fills the shared field
 * unit, which setData and the zan and follow code read. pageCount, canload and list_data carry
 * paging state between scroll events and GetCommentTask, and results are applied in onPostExecute
 * on the UI thread.
 */
package com.telbetro.yinongbao.activity.expert.page;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao.adapter.expert.FengCaiCommentAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.CollHelper;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.EditEmojiHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.SoftKeyBoardListener;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.FengCaiCommentUnit;
import com.telbetro.yinongbao.unit.exper.FengCaiUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FengCaiDetailActivity extends Activity {
	private SPreferences sp;
	private DisplayMetrics dm;
	private ImageLoader imageLoader;
	private ImageLoader imageLoader2;
	private DialogWait pd;
	private ListView listView;
	private View headerView;
	private View footerView;
	/**
	 * Passed to the adapter only when it is built; after each successful comment load the adapter
	 * is handed list_data instead.
	 */
	private List<FengCaiCommentUnit> list_bak;
	/**
	 * Holds comments from every page loaded so far: it is cleared when a load starts with
	 * pageCount 1 and appended to in doInBackground, so page 2's rows follow page 1's.
	 */
	private List<FengCaiCommentUnit> list_data;
	private FengCaiCommentAdapter adapter;
	/**
	 * 1-based page number sent as the page parameter. loadMore raises it before a request, and
	 * GetCommentTask lowers it again when a later page fails, so the next scroll asks for the same
	 * page.
	 */
	private int pageCount;
	/**
	 * Both counters are refreshed on every onScroll and compared when scrolling stops; they
	 * include the header and footer rows as well as comments.
	 */
	private int itemCount;//页面上可见的item总个数
	private int lastVisibility;//最后可见的（显示item）
	/**
	 * Gate for loadMore: set true after a successful page, and false once the server returns a
	 * non-success code or page 1 cannot be fetched, which stops further paging.
	 */
	private boolean canload;
	private TextView tv_load_all;
	private View progress;
	/**
	 * Each task field doubles as an in-flight flag: the starter methods create a task only when
	 * the field is null, and onPostExecute sets it back to null first.
	 */
	private GetDataTask getDataTask;
	private GetCommentTask getCommentTask;
	private TextView tv_header_title;
	private View view_un_connect;
	private TextView text_relord_all;
	private Button btn_relord_all;
	private View ll_border;
	private String id;
	private LinearLayout lin_edit_01;
	private LinearLayout lin_edit_02;
	private ContainsEmojiEditText edit_input_01;
	private ContainsEmojiEditText edit_input_02;
	private TextView text_edit_cancle;
	private View edit_view;
	private TextView text_edit_send;
	private GetPostTask getPostTask;
	private GetCollectTask getCollectTask;
	private GetZanTask getZanTask;
	private ImageView img_zan;
	private TextView txt_zan;
	private TextView text_focused;
	private ImageView iv_photo;
	private ImageView iv_picture;
	private MyGridView mGridView;
	private TextView text_comment;
	private LinearLayout lin_img;
	private TextView tv_name;
	private TextView tv_time;
	private TextView tv_content;
	private TextView tv_type;
	private View lin_learn_detail_comment_un;
	private TextView txt_learn_detail_comment;
	/**
	 * Detail of the shown post, assigned only in GetDataTask when the server returns a success
	 * code; setData, the follow click and the zan and follow tasks all dereference it.
	 */
	private FengCaiUnit unit;
	private int screenHeight = 0;
	private int keyHeight = 0;
	/**
	 * Static, so these values outlive this instance. onCreate resets them to an empty string and
	 * false, and a successful follow toggle sets changeColl and copies in the new isfollower
	 * value.
	 */
	public static String follower;//是否关注
	public static boolean changeColl;//是否改变过关注状态

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_fengcai_detail);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		sp = new SPreferences(this);
		pd = new DialogWait(this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		imageLoader = new ImageLoader(this);
		imageLoader.setIS_ROUND(true,14.0f,false);
		imageLoader.setIS_BIG(false);
		imageLoader2 = new ImageLoader(this);
		// The launching Intent must carry extras with an "id" string; this post id is sent as Id
		// or tId in the detail, comment, post and zan requests.
		id = getIntent().getExtras().getString("id");
		list_bak = new ArrayList<>();
		list_data = new ArrayList<>();
		// Resetting the statics on each create means changeColl reports only toggles made during
		// this visit to the screen.
		changeColl = false;
		follower = "";
		pageCount = 1;
		// The init calls must come before getData and getComment, because those tasks'
		// onPreExecute and onPostExecute touch ll_border, view_un_connect, tv_load_all, progress
		// and the adapter that these calls bind.
		initHeader();
		
		initUnLoad();
		initBorder();
		initSend();
		// Detail and page 1 of comments are requested as two separate tasks running in parallel,
		// and either one's onPostExecute may be the first to dismiss pd.
		getData();
		getComment();
	}
	/**
	 * 初始化评论部分
	 */
	private void initBorder() { 
		text_comment = (TextView) findViewById(R.id.text_comment);
		
		// The post itself is a list header, so it scrolls together with the comments; every detail
		// view below is looked up inside headerView, not in the Activity layout.
		headerView = getLayoutInflater().inflate(R.layout.view_fengcai_detail_header,null);
		img_zan = (ImageView) headerView.findViewById(R.id.img_zan);
		txt_zan = (TextView) headerView.findViewById(R.id.txt_zan);
		text_focused = (TextView) headerView.findViewById(R.id.text_focused);
		
		iv_photo = (ImageView) headerView.findViewById(R.id.iv_photo);
		iv_picture = (ImageView) headerView.findViewById(R.id.iv_picture);
		lin_img = (LinearLayout) headerView.findViewById(R.id.lin_img);
		tv_name = (TextView) headerView.findViewById(R.id.tv_name);
		tv_time = (TextView) headerView.findViewById(R.id.tv_time);
		tv_content = (TextView) headerView.findViewById(R.id.tv_content);
		tv_type = (TextView) headerView.findViewById(R.id.tv_type);
		mGridView = (MyGridView) headerView.findViewById(R.id.gridview);
        // The avatar is a square one-ninth of the screen width, e.g. 1080 px wide gives 1080/9 =
        // 120 px on each side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels/9,dm.widthPixels/9);
        iv_photo.setLayoutParams(params);

		listView = (ListView) findViewById(R.id.list_learn_detail_comment);
		canload  = true;
		// The footer holds the paging spinner and the all-loaded text, which GetCommentTask and
		// loadMore show and hide.
		footerView = getLayoutInflater().inflate(R.layout.listview_foot,null);
		progress = footerView.findViewById(R.id.progress);
		tv_load_all = (TextView) footerView.findViewById(R.id.tv_load_all);

		//评论为空
		lin_learn_detail_comment_un = headerView.findViewById(R.id.lin_learn_detail_comment_un);
		txt_learn_detail_comment = (TextView) headerView.findViewById(R.id.txt_learn_detail_comment);

		// With the header added, list position 0 is the post and comment rows start at position 1.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		adapter = new FengCaiCommentAdapter(this,list_bak, dm.widthPixels,id);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only when scrolling has come to rest with the last row in
				// view. Example: first visible 8 plus 5 visible is 13, equal to 13 total rows
				// (header, 11 comments, footer), so loadMore runs; while the list is still moving
				// nothing is loaded.
				if(itemCount == lastVisibility && scrollState == SCROLL_STATE_IDLE){
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem+visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		text_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Position 1 is the first row after the header, so tapping the comment count
					// jumps to the comments; any exception thrown by the list here is swallowed.
					listView.setSelection(1);
				} catch (Exception e) {
				}
			}
		});
		
		headerView.findViewById(R.id.lin_zan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LoginCheck.isLogin gates the request, and getZan itself also skips when a zan
				// request is still running.
				if(LoginCheck.isLogin(FengCaiDetailActivity.this)){
					getZan();
				}
			}
		});
		text_focused.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(LoginCheck.isLogin(FengCaiDetailActivity.this)){
					//判断登录者是否是用户本人
					if(sp.getSp().getString("memberId","").equals(unit.getAuthorid())){
						text_focused.setVisibility(View.INVISIBLE);
					}else{
						getCollect();
					}
				}
			}
		});
	}
	/**
	 * 封装数据
	 */
	private void setData() {
		// Runs only after GetDataTask has set unit; CollHelper.setZan draws the zan icon and count
		// from the current iszan and digzan strings.
		CollHelper.setZan(img_zan,txt_zan,unit.getIszan(), unit.getDigzan(), this);

		imageLoader.DisplayImage(unit.getAvatar(),iv_photo,false);
		// Tapping the avatar opens ExperDetailActivity with the author id as its "id" extra.
		iv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id",unit.getAuthorid());
				new IntentToOther(FengCaiDetailActivity.this, ExperDetailActivity.class,bundle);
			}
		});
        tv_name.setText(unit.getAuthor());
        tv_time.setText(unit.getAddtime());
        tv_content.setText(unit.getContent());
        tv_type.setText(unit.getName());

        //判断登录者是否是用户本人
        if(sp.getSp().getString("memberId","").equals(unit.getAuthorid())){
            text_focused.setVisibility(View.INVISIBLE);
        }else{
            // For other authors the button is shown and styled by CollHelper.setFocus from the
            // isfollower string that came with the detail.
            text_focused.setVisibility(View.VISIBLE);
            //关注与否
            CollHelper.setFocus(text_focused,this, unit.getIsfollower());
        }

        // The picture layout depends on the count: no URLs hide the block, one shows a single wide
        // image, and two or more show the tiny versions in a grid.
        if(unit.getPic_urls().size()>0){
			lin_img.setVisibility(View.VISIBLE);
        	if(unit.getPic_urls().size()==1){
				iv_picture.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
        		// The single image spans the full width with height widthPixels/70*39 in integer
        		// division, e.g. 1080/70 = 15, then 15*39 = 585 px.
        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels,dm.widthPixels/70*39);
				iv_picture.setLayoutParams(params);
				imageLoader2.DisplayImage(unit.getPic_urls().get(0),iv_picture,false);

				iv_picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// CheckImageActivity receives type 2, the start index and the full-size
						// URL list; the cast requires getPic_urls to return an ArrayList at
						// runtime, otherwise it throws ClassCastException.
						bundle.putInt("type", 2);
						bundle.putInt("curPosition", 0);
						bundle.putStringArrayList("image", (ArrayList<String>) unit.getPic_urls());
						new IntentToOther(FengCaiDetailActivity.this,CheckImageActivity.class, bundle);
					}
				});
			}else{
				iv_picture.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
    			// Grid cells use width widthPixels/13*4 (1080 gives 83*4 = 332 px) and get their
    			// own ImageLoader. The grid shows the tiny URLs, but a tap opens the full-size
    			// list at the tapped position, so the two lists must be in the same order.
    			GVPhotoAdapter adapter = new GVPhotoAdapter(FengCaiDetailActivity.this, unit.getPic_urls_tiny(), dm.widthPixels / 13 * 4,new ImageLoader(FengCaiDetailActivity.this));
    			mGridView.setAdapter(adapter);
    			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 2);
						bundle.putInt("curPosition", position);
						bundle.putStringArrayList("image", (ArrayList<String>) unit.getPic_urls());
						new IntentToOther(FengCaiDetailActivity.this,CheckImageActivity.class, bundle);
    				}
    			});
        	}
        }else{
			lin_img.setVisibility(View.GONE);
        }
	}
    /**
     * Called from the scroll listener; it advances pageCount and shows the footer spinner only
     * while paging is allowed and no comment load is in flight.
     */
    private void loadMore() {
    	if(canload){
    		if(getCommentTask==null){
    			pageCount++;
    			getComment();
    			progress.setVisibility(View.VISIBLE);
    		}
    	}
    }
	/**
	 * 初始化header组件
	 */
	private void initHeader() {
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_header_title = (TextView) findViewById(R.id.tv_header_title);
		tv_header_title.setText(getString(R.string.tv_title_fengcai));
	}
	/**
	 * 初始化非正常模式
	 */
	private void initUnLoad() {
		// view_un_connect is made visible and ll_border hidden when the detail or page 1 of
		// comments fails; a successful detail load reverses this.
		view_un_connect = findViewById(R.id.view_un_connect);
		ll_border = findViewById(R.id.ll_border);
		text_relord_all = (TextView) findViewById(R.id.text_relord_all);
		btn_relord_all = (Button) findViewById(R.id.btn_relord_all);
		btn_relord_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry reloads the detail and the comment list from page 1.
				getData();
				pageCount = 1;
				getComment();
			}
		});
	}
	/**
	 * 获取风采详情
	 */
	private void getData() {
		// When comFunction.isWiFi_3G returns false no task starts and the error view is shown
		// directly; a call made while a detail load is running is ignored.
		if(comFunction.isWiFi_3G(this)){
			if(getDataTask==null){
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
			
		}else{
			view_un_connect.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Every task calls this when the server answers HttpCode.SERVICE_OUT: it clears the stored
	 * user through sp and then hands over to LoginCheck.outLogin.
	 */
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
	}
	/**
	 * 添加与取消关注
	 */
	private void getCollect() {
		// Unlike getData, a failed network check here shows no error view or toast; the tap simply
		// does nothing.
		if(comFunction.isWiFi_3G(this)){
			if(getCollectTask==null){
				getCollectTask = new GetCollectTask();
				getCollectTask.execute();
			}
			
		}
	}
	/**
	 * 点赞与取消的请求
	 */
	private void getZan() {
		if (comFunction.isWiFi_3G(this)) {
			if (getZanTask == null) {
				getZanTask = new GetZanTask();
				getZanTask.execute();
			}
		}
	}

	/**
	 * 获取评论
	 */
	private void getComment() {
		// pageCount must already hold the wanted page, since GetCommentTask reads it in
		// onPreExecute; when offline, or while a load is running, nothing happens.
		if(comFunction.isWiFi_3G(this)){
			if(getCommentTask==null){
				getCommentTask = new GetCommentTask();
				getCommentTask.execute();
			}
		}
	}
	/**
	 * 初始化发送评论部分
	 */
	private void initSend() {
		// Two input rows: lin_edit_01 holds a non-focusable field that acts as a button,
		// lin_edit_02 holds the real editor with the send action, and edit_view appears with
		// lin_edit_02 and closes it when tapped.
		lin_edit_01 = (LinearLayout) findViewById(R.id.lin_edit_01);
		lin_edit_02 = (LinearLayout) findViewById(R.id.lin_edit_02);
		edit_view = findViewById(R.id.edit_view);
		text_edit_cancle = (TextView) findViewById(R.id.text_edit_cancle);
		text_edit_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the keyboard needs a window token; peekDecorView can return null before
				// the window has a decor view, and then only the rows are switched.
				View view = getWindow().peekDecorView();//一个窗口中的顶级的View
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				lin_edit_01.setVisibility(View.VISIBLE);
				lin_edit_02.setVisibility(View.GONE);
				edit_view.setVisibility(View.GONE);
			}
		});
		edit_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getWindow().peekDecorView();//一个窗口中的顶级的View
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				lin_edit_01.setVisibility(View.VISIBLE);
				lin_edit_02.setVisibility(View.GONE);
				edit_view.setVisibility(View.GONE);
			}
		});

		edit_input_01 = (ContainsEmojiEditText) findViewById(R.id.edit_input_01);
		// Because edit_input_01 never takes focus, a tap goes to its click listener instead of
		// opening the keyboard on this field.
		edit_input_01.setFocusable(false);
		edit_input_02 = (ContainsEmojiEditText) findViewById(R.id.edit_input_02);
		// The real editor caps its text at 300 characters and passes all input through
		// EditEmojiHelper.emojiFilter.
		edit_input_02.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300), EditEmojiHelper.emojiFilter});
		edit_input_01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(LoginCheck.isLogin(FengCaiDetailActivity.this)){
					lin_edit_01.setVisibility(View.GONE);
					lin_edit_02.setVisibility(View.VISIBLE);
					edit_view.setVisibility(View.VISIBLE);

					// Focus is moved to edit_input_02 before the keyboard is toggled, so the soft
					// input attaches to the real editor.
					edit_input_02.setFocusable(true);
					edit_input_02.setFocusableInTouchMode(true);
					edit_input_02.requestFocus();
					edit_input_02.requestFocusFromTouch();
					edit_input_02.performClick();
					InputMethodManager imm = (InputMethodManager) edit_input_02.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		//键盘监听整个documentView
		SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			@Override
			public void keyBoardShow(int height) {
				// If the keyboard opens by some other route while the editor row is hidden, the
				// rows are switched and the text is cleared; if the row is already shown, the
				// typed text is kept.
				if(lin_edit_02.getVisibility()!=View.VISIBLE){
					lin_edit_01.setVisibility(View.GONE);
					lin_edit_02.setVisibility(View.VISIBLE);
					edit_input_02.setText("");
					edit_input_02.setFocusable(true);
					edit_input_02.setFocusableInTouchMode(true);
					edit_input_02.requestFocus();
					edit_input_02.requestFocusFromTouch();
					edit_input_02.performClick();
				}
			}

			@Override
			public void keyBoardHide(int height) {
				// Closing the keyboard restores the placeholder row but leaves edit_view and the
				// typed text as they are.
				lin_edit_01.setVisibility(View.VISIBLE);
				lin_edit_02.setVisibility(View.GONE);
			}
		});
		text_edit_send = (TextView) findViewById(R.id.text_edit_send);
		text_edit_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending needs non-empty trimmed text and a logged-in user, matching the send colour
				// below.
				if(Regular.stringIsNotEmpty(edit_input_02.getText().toString())&&LoginCheck.isLogin(FengCaiDetailActivity.this)){
					getPost();
				}
			}
		});
		edit_input_02.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Colour feedback only: main_blue while the trimmed text is non-empty, the gray
				// hint colour otherwise.
				if(Regular.stringIsNotEmpty(edit_input_02.getText().toString().trim())){
					text_edit_send.setTextColor(getResources().getColor(R.color.main_blue));
				}else{
					text_edit_send.setTextColor(ColorHelper.getGrayHint(FengCaiDetailActivity.this));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
	/**
	 * 发送评论
	 */
	private void getPost() {
		// Same single-request rule as the other starters; the text is read later, in
		// GetPostTask.onPreExecute.
		if(comFunction.isWiFi_3G(this)){
			if(getPostTask==null){
				getPostTask = new GetPostTask();
				getPostTask.execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 添加与取消关注
	 */
	private class GetCollectTask extends AsyncTask<Void,Void,Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<>();
			// Id carries the author id, not the post id, together with module "expert"; action is
			// cancel when isfollower is "1" and add otherwise.
			paramsList.add(new HttpPostUnit("Id",unit.getAuthorid()));
			paramsList.add(new HttpPostUnit("userId",sp.getSp().getString("memberId","")));;
			paramsList.add(new HttpPostUnit("token",sp.getSp().getString("token","")));
			paramsList.add(new HttpPostUnit("module","expert"));
			
			if(unit.getIsfollower().equals("1")){
				paramsList.add(new HttpPostUnit("action","cancel"));
			}else{
				paramsList.add(new HttpPostUnit("action","add"));
			}
			pd.setType(3344);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; a null reply leaves message null, which onPostExecute
			// reports as a network error.
			String msg = comFunction.getDataFromServer("Favorite/user_opr_favorite",paramsList,FengCaiDetailActivity.this);
			Log.i("message", "==>" + msg);

			if(msg==null){
				return null;
			}
			
			// A reply that is not JSON, or that lacks code or message, also leaves message null
			// and is handled the same as no reply.
			try {
				jobj = new JSONObject(msg);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared before anything else, so the next tap can start a new request whatever
			// branch follows.
			getCollectTask = null;
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
				    //设置变量值
				    if(unit.getIsfollower().equals("1")){
						unit.setIsfollower("0");
					}else{
						unit.setIsfollower("1");
					}

					changeColl = true;
					FengCaiDetailActivity.follower = unit.getIsfollower();

                    //设置关注
                    CollHelper.setFocus(text_focused,FengCaiDetailActivity.this,unit.getIsfollower());
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), FengCaiDetailActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 获取风采详情
	 */
	private class GetDataTask extends AsyncTask<Void,Void,Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both the content and the error view are hidden while loading; onPostExecute shows
			// one of them, except on SERVICE_OUT, where neither is shown.
			ll_border.setVisibility(View.GONE);
			view_un_connect.setVisibility(View.GONE);
			paramsList = new ArrayList<>();
			paramsList.add(new HttpPostUnit("Id",id));
			// userId and token are added only when LoginCheck.checkLogin passes, so a logged-out
			// user still sends a request carrying just Id.
			if(LoginCheck.checkLogin(FengCaiDetailActivity.this)){
				paramsList.add(new HttpPostUnit("userId",sp.getSp().getString("memberId","")));
				paramsList.add(new HttpPostUnit("token",sp.getSp().getString("token","")));
			}
			pd.setType(1144);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String msg = comFunction.getDataFromServer("Show/get_show_detail",paramsList,FengCaiDetailActivity.this);
			Log.i("message", "==>" + msg);
			if(msg==null){
				return null;
			}
			
			try {
				jobj = new JSONObject(msg);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					ToJson toJson = new ToJson();
					// unit is replaced only on a success code; on any other code it keeps its
					// earlier value.
					unit = toJson.toFengCaiJson(jobj.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			if(message != null){
				// The unit check covers a success code whose data ToJson did not turn into a unit;
				// that case falls to the last branch, which shows the error view and the server
				// message.
				if(code.equals(HttpCode.SERVICE_SUCCESS)&&unit!=null){
					ll_border.setVisibility(View.VISIBLE);
					setData();
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					view_un_connect.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), FengCaiDetailActivity.this);
				ll_border.setVisibility(View.GONE);
				view_un_connect.setVisibility(View.VISIBLE);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 发送评论
	 */
	private class GetPostTask extends AsyncTask<Void,Void,Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<>();
			// The comment is sent trimmed, with emoji removed by EditEmojiHelper.filterEmoji,
			// under the post id as tId.
			paramsList.add(new HttpPostUnit("tId",id));
			paramsList.add(new HttpPostUnit("userId",sp.getSp().getString("memberId","")));
			paramsList.add(new HttpPostUnit("token",sp.getSp().getString("token","")));
			paramsList.add(new HttpPostUnit("content", EditEmojiHelper.filterEmoji(edit_input_02.getText().toString().trim())));
			pd.setType(3344);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String msg = comFunction.getDataFromServer("Show/add_show_comments",paramsList, FengCaiDetailActivity.this);
			Log.i("message", "==>" + msg);

			if(msg==null){
				return null;
			}
			
			try {
				jobj = new JSONObject(msg);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			getPostTask = null;
			if(message != null){
				// On success the keyboard is hidden, both inputs are cleared, and comments are
				// fetched again from page 1, so the list and the count are refreshed.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					View view = getWindow().peekDecorView();//一个窗口中的顶级的View
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					lin_edit_01.setVisibility(View.VISIBLE);
					lin_edit_02.setVisibility(View.GONE);
					edit_input_02.setText("");
					edit_input_01.setText("");
					edit_view.setVisibility(View.GONE);

					pageCount = 1;
					getComment();
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), FengCaiDetailActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 获取评论
	 */
	private class GetCommentTask extends AsyncTask<Void,Void,Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String message = null;
		private String code,replies;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 starts a fresh list, while later pages append to list_data.
			if(pageCount==1){
				list_data.clear();
			}
			paramsList = new ArrayList<>();
			paramsList.add(new HttpPostUnit("tId",id));
			// page is sent as a decimal string, e.g. pageCount 3 sends "3".
			paramsList.add(new HttpPostUnit("page",""+pageCount));
			tv_load_all.setVisibility(View.GONE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String msg = comFunction.getDataFromServer("Show/get_show_comments",paramsList,FengCaiDetailActivity.this);
			Log.i("message", "==>" + msg);

			if(msg==null){
				return null;
			}
			
			try {
				jobj = new JSONObject(msg);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// comments_count is read before the success check, so a reply without it skips the
				// addAll below, while code and message stay set.
				replies = jobj.getString("comments_count");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					ToJson toJson = new ToJson();
					List<FengCaiCommentUnit> list = toJson.toFengCaiCommentJson(jobj.getString("data"));
					// A null parse result returns early without appending, but code and message
					// are already set, so onPostExecute still takes the success branch with the
					// unchanged list.
					if(list==null){
						return null;
					}
					list_data.addAll(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			getCommentTask = null;
			progress.setVisibility(View.GONE);
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					// The adapter is given the whole accumulated list_data each time, not just the
					// new page, and the comments_count value is shown both in the header and in
					// text_comment.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					//评论为空与否
					lin_learn_detail_comment_un.setVisibility(View.GONE);
					txt_learn_detail_comment.setText(replies);
					text_comment.setText(replies);
					
					canload = true;
				}else{
					// Any non-success code stops paging. On page 1 the empty-comments state is
					// shown with count 0; on a later page SERVICE_NULL shows the all-loaded
					// footer, and any other code steps pageCount back and shows the message.
					canload = false;
					if(pageCount==1){
						//评论为空时界面
						lin_learn_detail_comment_un.setVisibility(View.VISIBLE);
						txt_learn_detail_comment.setText("0");
						text_comment.setText("0");
					}else{
						if(code.equals(HttpCode.SERVICE_NULL)){
							tv_load_all.setVisibility(View.VISIBLE);
						}else{
							pageCount--;
							comFunction.toastMsg(message, FengCaiDetailActivity.this);
						}
					}
				}
			}else{
				// No reply on a later page steps pageCount back, e.g. from 3 to 2, and leaves
				// canload as it was, so the next scroll asks for page 3 again. No reply on page 1
				// stops paging and swaps the content for the error view.
				if(pageCount>1){
					pageCount--;
					comFunction.toastMsg(getString(R.string.toast_net_link), FengCaiDetailActivity.this);
				}else{
					canload = false;
					ll_border.setVisibility(View.GONE);
					view_un_connect.setVisibility(View.VISIBLE);
				}
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 点赞与取消请求
	 */
	private class GetZanTask extends AsyncTask<Void,Void,Void> {
		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String message = null;
		private String code;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<>();
			paramsList.add(new HttpPostUnit("tId",id));
			// Sends both the post id and unit.getPid(); action is delete when iszan is "1" and add
			// otherwise.
			paramsList.add(new HttpPostUnit("pId",unit.getPid()));
			paramsList.add(new HttpPostUnit("userId",sp.getSp().getString("memberId","")));
			paramsList.add(new HttpPostUnit("token",sp.getSp().getString("token","")));
			if(unit.getIszan().equals("1")){
				paramsList.add(new HttpPostUnit("action","delete"));
			}else{
				paramsList.add(new HttpPostUnit("action","add"));
			}
			pd.setType(3344);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String msg = comFunction.getDataFromServer("Show/digzan",paramsList, FengCaiDetailActivity.this);
			Log.i("message", "==>" + msg);

			if(msg==null){
				return null;
			}

			try {
				jobj = new JSONObject(msg);
				code = jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getZanTask = null;
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					// After the server confirms, iszan flips and digzan is adjusted by one locally
					// instead of being fetched again, e.g. iszan "0" with digzan "5" becomes "1"
					// and "6"; digzan must parse as an int.
					if(unit.getIszan().equals("1")){
						unit.setIszan("0");
						unit.setDigzan(Integer.parseInt(unit.getDigzan())-1+"");
					}else{
						unit.setIszan("1");
						unit.setDigzan(Integer.parseInt(unit.getDigzan())+1+"");
					}
					CollHelper.setZan(img_zan,txt_zan,unit.getIszan(), unit.getDigzan(), FengCaiDetailActivity.this);
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					comFunction.toastMsg(message, FengCaiDetailActivity.this);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), FengCaiDetailActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}
