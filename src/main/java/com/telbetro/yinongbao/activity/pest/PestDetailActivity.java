/*
 * Shows one detail record picked by the intent's "id": an image carousel, a title, introduction
 * text in a WebView, a grid of related products, a comment preview and collect, share and comment
 * actions. onCreate binds the views and starts GetDataTask. On success, its onPostExecute fills
 * the page, then chains GetDataFootTask for comments and builds the share popup; the web-size
 * dialog is built after every response. A single-thread scheduled executor advances the carousel
 * index and posts to a main-thread Handler; onStop tears it down and onStart rebuilds it. The
 * shared PestUnit `unit` stays null until a detail load succeeds.
 */
package com.telbetro.yinongbao.activity.pest;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionDetailActivity;
import com.telbetro.yinongbao.activity.message.ReplyListActivity;
import com.telbetro.yinongbao.adapter.DetailGVAdapter;
import com.telbetro.yinongbao.adapter.message.MesAnserAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.dialog.DialogWebSite;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.SoftKeyBoardListener;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.business.ExhibitionUnit;
import com.telbetro.yinongbao.unit.message.MesComments;
import com.telbetro.yinongbao.unit.pest.PestUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.MyGridView;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the collect, share and size icons wired in initBodyer; every
 * other view gets its own anonymous listener.
 */
public class PestDetailActivity extends Activity implements OnClickListener {

	private DisplayMetrics dm;
	private DialogWait pd;
	private RelativeLayout rl_back;
	private TextView tv_title;

	private LinearLayout ll_bodyer, lin_edit_01, lin_edit_02,
			ll_vp_bottom, lin_mess_detail, lin_view_mes_foot;
	private TextView text_edit_send, text_edit_cancle, tv_detail_title;
	private ContainsEmojiEditText edit_input_01, edit_input_02;

    private Button btn_view_mes;
    private MyListView list_view_mes;
	
	private ViewPager mViewPager;
	private ScheduledExecutorService scheduledExecutorService;
	private List<ImageView> pageViews, list_bottom;
	private RelativeLayout rl_vp;

	private ImageView img_collect, img_share, img_size;
	private ScrollTask scrollTask;
	private PopShare popShare;
	private ImageLoader mImageLoader;
	private SPreferences sp;

	private WebView mWebView;
	private WebHelper webHelper;
	private MyGridView gridView;
	private TextView tv_product;
	private DialogWebSite dialogWebSite;

	private PestUnit unit;

	/**
	 * Sent as "Id" in every request and joined with catId to key the comment adapter; the catch
	 * sets "" only if reading the extra throws.
	 */
	private String id = "";
	/**
	 * True when the detail status is "1"; FocusTask flips it, and it picks both the star icon and
	 * the action that focus() sends.
	 */
	private boolean IS_COLLECT = false;
	
	private GetDataTask getDataTask;
	private GetDataFootTask getDataFootTask;
	private FocusTask focusTask;
	
	private List<MesComments> list_data;
	private MesAnserAdapter adapter;
	/**
	 * Comes from the detail response, so the comment requests and the reply-list button depend on
	 * GetDataTask having succeeded first.
	 */
	private String catId = "";
	private int screenHeight = 0;//屏幕高度
	private int keyHeight = 0; //软件盘弹起后所占高度
	/**
	 * Page number sent to the comment request; at 1 GetDataFootTask clears the preview and hides
	 * the footer first, and any other value shows the wait dialog instead.
	 */
	private int pageCount = 1;

	/**
	 * Written by the page listener on the main thread and by ScrollTask on the executor thread;
	 * volatile makes each write visible to the other thread, and the increment runs under the
	 * activity's lock.
	 */
	private volatile int currPgae = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
		setContentView(R.layout.activity_pest_detail);
		sp = new SPreferences(this);
		dm = new DisplayMetrics();
		mImageLoader = new ImageLoader(this);
		// Metrics must be filled before initBodyer sizes the carousel and the grid adapter from
		// widthPixels.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		try {
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
			id = "";
		}
		pd = new DialogWait(this);
		list_bottom = new ArrayList<ImageView>();
		pageViews = new ArrayList<ImageView>();
		initHeader();
		initMes();
		initBodyer();
		initWeb();
		initSend();
		getData();
	}
	
	/**
	 * Builds one page ImageView and one indicator dot per picture URL and highlights the dot at
	 * currPgae; every page shows the launcher icon until instantiateItem loads the real image.
	 * With no pictures, the carousel area is hidden and any executor is shut down. With exactly
	 * one picture, the area is shown but never auto-scrolled. With two or more, an executor starts
	 * only if none exists. This path starts scrolling on first load because onStart ran earlier,
	 * while pageViews was still empty.
	 */
	private void initPVData() {
		for (int i = 0; i < unit.getPic_urls().size(); i++) {
			ImageView img = new ImageView(this);
			img.setScaleType(ScaleType.CENTER);
			img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

			ImageView img_bottom = new ImageView(this);
			img_bottom.setScaleType(ScaleType.CENTER);
			if (i != currPgae) {
				img_bottom.setBackgroundResource(R.mipmap.icon_homepage_banner);
			} else {
				img_bottom.setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels, not dp, so dot spacing is 10 pixels on every screen density.
			params.setMargins(10, 10, 10, 10);
			img_bottom.setLayoutParams(params);
			pageViews.add(img);
			list_bottom.add(img_bottom);
			ll_vp_bottom.addView(img_bottom);
		}
		mViewPager.setAdapter(new MyAdapter());
		mViewPager.setCurrentItem(0);
		if (pageViews.size() < 1){
			rl_vp.setVisibility(View.GONE);
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();//关闭线程池，防止内存泄露
			}
			scheduledExecutorService = null;
            scrollTask = null;
			Log.i("item", "item set service null");
		}else {
			rl_vp.setVisibility(View.VISIBLE);
			if (pageViews.size() > 1 && scheduledExecutorService == null){//只有上一个任务结束后，才会新建另一个。
				if (scrollTask == null)
					scrollTask = new ScrollTask();
				scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();//新建一个只能容纳单个线程的线程池
				//初始延时1秒，之后每5秒执行一次
				scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5, TimeUnit.SECONDS);
				Log.i("item","item create service");
			}
		}
	}

    @Override
    public void onStop() {
        super.onStop();
        if (scheduledExecutorService != null){
            scheduledExecutorService.shutdown();//关闭线程池，防止内存泄露
            scheduledExecutorService = null;
        }
        if (scrollTask != null){
            scrollTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pageViews.size() > 1){
            if (scheduledExecutorService != null){
                scheduledExecutorService.shutdown();
                scheduledExecutorService = null;
            }
            if (scheduledExecutorService == null){
                if (scrollTask == null)
                    scrollTask = new ScrollTask();
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();//新建一个只能容纳单个线程的线程池
                //初始延时1秒，之后每5秒执行一次
                scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5, TimeUnit.SECONDS);
                Log.i("item","item create service");
            }
        }
    }

	/**
	 * Keeps currPgae in step with manual swipes, so the next automatic tick continues from the
	 * page the user chose. Only the selected dot gets the hover image.
	 */
	private void initViewPager() {
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				synchronized (PestDetailActivity.this) {
					currPgae = index;
				}
				for (int i = 0; i < list_bottom.size(); i++) {
					if (i == currPgae) {
						list_bottom.get(i).setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
					} else {
						list_bottom.get(i).setBackgroundResource(R.mipmap.icon_homepage_banner);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	/**
	 * Creates the dialog that the size icon opens and hands it the content WebView. Its window
	 * sits at the bottom right with full opacity and nothing dimmed behind it. It is built at the
	 * end of every detail response, success or not, so tapping the icon before that does nothing.
	 */
	private void initDialogWeb() {
		dialogWebSite = new DialogWebSite(this, R.style.dialog, mWebView);
		Window window = dialogWebSite.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.0f;
		window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		dialogWebSite.onWindowAttributesChanged(params);
	}
	/**
	 * The preview list is disabled and only displays comments; the button opens the full reply
	 * list, passing this item's id, its catId and module "news".
	 */
	private void initMes() {
        lin_view_mes_foot = (LinearLayout) findViewById(R.id.lin_view_mes_foot);
		list_view_mes = (MyListView) findViewById(R.id.list_view_mes);
		list_view_mes.setEnabled(false);
		btn_view_mes = (Button) findViewById(R.id.btn_view_mes);
		btn_view_mes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putString("catId", catId);
                bundle.putString("module","news");
				new IntentToOther(PestDetailActivity.this, ReplyListActivity.class, bundle);
			}
		});
	}
	
	/**
	 * Two bars take turns. lin_edit_01 holds a non-focusable field that acts as a button.
	 * lin_edit_02 holds the real editor with send and cancel. Tapping the field, or the soft
	 * keyboard appearing, swaps in the editor with cleared text and focus. Cancel, or the keyboard
	 * hiding, swaps back.
	 */
	private void initSend() {
		lin_mess_detail = (LinearLayout) findViewById(R.id.lin_mess_detail);
		lin_edit_01 = (LinearLayout) findViewById(R.id.lin_edit_01);
		lin_edit_02 = (LinearLayout) findViewById(R.id.lin_edit_02);
		text_edit_cancle = (TextView) findViewById(R.id.text_edit_cancle);
		text_edit_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(lin_mess_detail.getWindowToken(), 0);
		        lin_edit_01.setVisibility(View.VISIBLE);
		        lin_edit_02.setVisibility(View.GONE);
			}
		});
		edit_input_01 = (ContainsEmojiEditText) findViewById(R.id.edit_input_01);
		// Not focusable, so a tap reaches the click listener below instead of opening the keyboard
		// on this field.
		edit_input_01.setFocusable(false);
		edit_input_02 = (ContainsEmojiEditText) findViewById(R.id.edit_input_02);
		edit_input_01.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lin_edit_01.setVisibility(View.GONE);
				lin_edit_02.setVisibility(View.VISIBLE);
				edit_input_02.setText("");
				edit_input_02.setFocusable(true);
				edit_input_02.setFocusableInTouchMode(true);
				edit_input_02.requestFocus();
				edit_input_02.requestFocusFromTouch();
				edit_input_02.performClick();
				InputMethodManager inputManager = (InputMethodManager) edit_input_02.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Opens the keyboard for the newly focused editor; keyBoardShow then finds the
				// editor already visible and leaves its text alone.
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		//判断软键盘
		SoftKeyBoardListener.setListener(PestDetailActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			@Override
			public void keyBoardShow(int height) {
				// The visibility guard keeps typed text, because without it every keyboard show
				// would clear the editor.
				if (lin_edit_02.getVisibility() != View.VISIBLE) {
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
				// Any way of hiding the keyboard, back included, restores the short bar; the text
				// stays in edit_input_02 until the editor is next opened and cleared.
				lin_edit_01.setVisibility(View.VISIBLE);
				lin_edit_02.setVisibility(View.GONE);
			}
		});
		text_edit_send = (TextView) findViewById(R.id.text_edit_send);
		text_edit_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank input only shows a toast; a request is sent only when LoginCheck.isLogin
				// returns true.
				if (Regular.stringIsNotEmpty(edit_input_02.getText().toString())) {
					if (LoginCheck.isLogin(PestDetailActivity.this)) {
						new PostTask().execute();
					}
				}else {
					comFunction.toastMsg("请输入内容", PestDetailActivity.this);
				}
			}
		});
	}

	/**
	 * Runs when a response carries HttpCode.SERVICE_OUT: it wipes the stored user in preferences,
	 * then hands off to LoginCheck.outLogin.
	 */
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(PestDetailActivity.this);
	}
	
	/**
	 * Needs unit, so it is built only after a successful detail load, with the title,
	 * introduction, link and thumbnail as the share content.
	 */
	private void initShare() {
		popShare = new PopShare(PestDetailActivity.this, ll_bodyer, dm.widthPixels,
				dm.heightPixels, unit.getTitle(), unit.getIntroduce(), unit.getLinkurl(),unit.getThumb());
	}
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_message_detail));
		rl_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initBodyer() {
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		mViewPager = (ViewPager) findViewById(R.id.viewpager_main);
		rl_vp = (RelativeLayout) findViewById(R.id.rl_vp);
		ll_vp_bottom = (LinearLayout) findViewById(R.id.ll_vp_bottom);
		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		img_collect = (ImageView) findViewById(R.id.img_collect);
		img_share = (ImageView) findViewById(R.id.img_share);
		img_collect.setOnClickListener(this);
		img_share.setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.webview);
		img_size = (ImageView) findViewById(R.id.img_size);
		img_size.setOnClickListener(this);
		rl_vp = (RelativeLayout) findViewById(R.id.rl_vp);
		// The carousel is screen width by half that, for example 1080 x 540 pixels on a
		// 1080-pixel-wide screen.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels,
				dm.widthPixels / 2);
		rl_vp.setLayoutParams(params);
		initViewPager();
		
		tv_product = (TextView) findViewById(R.id.tv_product);
		gridView = (MyGridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long itemId) {
				// The product id is read from unit at the tapped position; this matches the grid
				// because DetailGVAdapter is built from the same product list.
				try {
					Bundle bundle = new Bundle();
					bundle.putString("id",
							unit.getProducts().get(position).getId());
					new IntentToOther(PestDetailActivity.this, ExhibitionDetailActivity.class,
							bundle);
				} catch (Exception e) {
				}
			}
		});
		// Its rows come later from GetDataFootTask, and its ID key comes from GetDataTask.
		adapter = new MesAnserAdapter(this, dm.widthPixels);
		list_view_mes.setAdapter(adapter);
	}

	private void initWeb() {
		// GetDataTask later passes the introduction to this helper for display in mWebView.
		webHelper = new WebHelper(mWebView);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_collect:
			if (LoginCheck.isLogin(PestDetailActivity.this)) {
				// The flag changes only when the server confirms the request in FocusTask, and the
				// star icon is redrawn from it afterwards.
				focus();
			}
			break;
		case R.id.img_share:
			popShare.showPopupWindow();
			break;
		case R.id.img_size:
			if (dialogWebSite != null) {
				dialogWebSite.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts only on a connection that comFunction.isWiFi_3G accepts, and only when no detail task
	 * is in flight.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					PestDetailActivity.this);
		}
	}
	
	/**
	 * Runs after the detail loads and again after a comment is posted, so the preview can show the
	 * new comment; if a load is still running, the refresh is skipped.
	 */
	private void getFootData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataFootTask == null) {
				getDataFootTask = new GetDataFootTask();
				getDataFootTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					PestDetailActivity.this);
		}
	}
	
	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			// A tap while a request is pending is ignored, because focusTask stays set until its
			// onPostExecute.
			if (focusTask == null) {
				focusTask = new FocusTask();
				// The current flag picks the action: "add" when the item is not yet collected,
				// "cancel" otherwise.
				if (!IS_COLLECT) {
					focusTask.execute("add");
				}else {
					focusTask.execute("cancel");
				}
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					PestDetailActivity.this);
		}
	}

	/**
	 * Serves the ImageViews built in initPVData, so getCount must match pageViews; both come from
	 * unit's picture list. instantiateItem loads the image and attaches the same stored view each
	 * time a page is created, and destroyItem detaches it again.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);// 删除页卡
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return unit.getPic_urls().size();
		}

		@Override
		public Object instantiateItem(View view, final int position) {// 这个方法用来实例化页卡
			mImageLoader.DisplayImage(unit.getPic_urls()
					.get(position), pageViews.get(position), false);
			((ViewPager) view).addView(pageViews.get(position));
			pageViews.get(position).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							// Opens the full-screen viewer at this page with every URL; the cast
							// holds because GetDataTask stores an ArrayList.
							bundle.putInt("curPosition", position);
							bundle.putInt("type", 2);
							bundle.putStringArrayList("image",
									(ArrayList<String>) unit.getPic_urls());
							new IntentToOther(PestDetailActivity.this,
									CheckImageActivity.class, bundle);
						}
					});
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view, so an identity check is enough.
			return view == object;
		}
	}

	/**
	 * Runs on the executor thread, so it only advances the index, wrapping with modulo (with 3
	 * pictures: 0, 1, 2, 0), and leaves the ViewPager change to the main-thread handler.
	 */
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			Log.i("item","item outside");
			if (mViewPager != null){
				if (pageViews.size() > 1){
					synchronized (PestDetailActivity.this) {
						currPgae = (currPgae + 1) % pageViews.size();
					}
					Log.i("item","get item = " + currPgae);
					handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
				}
			}
		}

	}

	/**
	 * Built as the activity is constructed on the main thread, so handleMessage runs there and may
	 * touch the ViewPager; the message is empty and the page is read from currPgae.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mViewPager.setCurrentItem(currPgae);
			Log.i("item","set item = " + currPgae);
		}

	};

	/**
	 * Loads the detail record. Before the request it hides the body and the short comment bar and
	 * shows the wait dialog. On success it builds a new PestUnit with its picture URLs and related
	 * products, and it also stores catId and the collect status.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj, jobj_data;
		private String code, message = null, state;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ll_bodyer.setVisibility(View.GONE);
			lin_edit_01.setVisibility(View.GONE);
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("isdark",DarkHelper.getDarkString(PestDetailActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("Gallery/get_gallery_detail",
					paramsList, PestDetailActivity.this);
			System.out.println("requery: " + requery);
			// A null response leaves message null, which onPostExecute reports as a network
			// failure.
			if (null == requery) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jobj_data = new JSONObject(jobj.getString("data"));
					state = jobj_data.getString("status");
					
					unit = new PestUnit();
					unit.setId(jobj_data.getString("id"));
					unit.setTitle(jobj_data.getString("title"));
					unit.setIntroduce(jobj_data.getString("introduce"));
					unit.setThumb(jobj_data.getString("thumb"));
					unit.setUpdatetime(jobj_data.getString("updatetime"));
					unit.setLinkurl(jobj_data.getString("linkurl"));
					catId = jobj_data.getString("catid");
					JSONArray questions = new JSONArray(
							jobj_data.getString("pic_urls"));
					List<String> url = new ArrayList<String>();
					// Each pic_urls entry is an object whose "url" field is kept; the array order
					// becomes the carousel order.
					for (int i = 0; i < questions.length(); i++) {
						url.add(questions.getJSONObject(i).getString("url"));
					}
					unit.setPic_urls(url);
					JSONArray query = new JSONArray(
							jobj_data.getString("products"));
					List<ExhibitionUnit> list = new ArrayList<ExhibitionUnit>();
					for (int i = 0; i < query.length(); i++) {
						ExhibitionUnit ex = new ExhibitionUnit();
						ex.setId(query.getJSONObject(i).getString("id"));
						ex.setTitle(query.getJSONObject(i).getString("title"));
						ex.setThumb(query.getJSONObject(i).getString("pic_url"));
						list.add(ex);
					}
					unit.setProducts(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure nulls message, so onPostExecute shows the network toast instead
				// of reading a half-filled unit.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			getDataTask = null;
			// Success fills the page, SERVICE_OUT logs the user out, and any other code toasts the
			// server's message; the wait dialog is dismissed on every path.
			if (null != message) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					initPVData();
					tv_detail_title.setText(unit.getTitle());
					webHelper.setContent(unit.getIntroduce());
					lin_edit_01.setVisibility(View.VISIBLE);
					if (state.equals("1")) {
						IS_COLLECT = true;
					}else {
						IS_COLLECT = false;
					}
					adapter.setID(catId + "_" + id);
					img_collect.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll : R.mipmap.header_star_uncoll);
					// Sizes use integer math on the screen width: on 1080 pixels, 1080/21*8 = 51*8
					// = 408 and 1080/7*2 = 154*2 = 308.
					DetailGVAdapter adapter = new DetailGVAdapter<>(
							PestDetailActivity.this, unit.getProducts(),
							(dm.widthPixels / 21 * 8), dm.widthPixels / 7 * 2);
					gridView.setAdapter(adapter);
					if (unit.getProducts().size() == 0) {
						tv_product.setVisibility(View.GONE);
					}else {
						tv_product.setVisibility(View.VISIBLE);
					}
					ll_bodyer.setVisibility(View.VISIBLE);
					// Comments are fetched only now because that request needs the catId from this
					// response.
					getFootData();
					initShare();
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else {
					comFunction.toastMsg(message, PestDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
                        PestDetailActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			initDialogWeb();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads comments for the preview. onPostExecute reads the size field, not its result argument.
	 * The list and footer appear only when the server reports success with at least one comment.
	 */
	private class GetDataFootTask extends AsyncTask<Void, Void, Integer> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private JSONArray jArray_questions;
		private String code, message = null;

		int size = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pageCount == 1) {
				adapter.clearList();
				lin_view_mes_foot.setVisibility(View.GONE);
				pd.setType(1144);
			}else {
				pd.setType(3344);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			// Page and id are sent as strings, for example "1" for the first page.
			paramsList.add(new HttpPostUnit("page", ""+pageCount));
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("catId", catId));
			paramsList.add(new HttpPostUnit("action", "detail"));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("News/get_pushMessage_comments",
					paramsList, PestDetailActivity.this);
			System.out.println("requery: ==>0011:" + requery);
			if (null == requery) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_questions = jobj.optJSONArray("data");
					size = jArray_questions.length();
					// Each load builds a new list and replaces the field, and adapter.setList
					// takes it whole.
					list_data = new ArrayList<MesComments>();
					for (int i = 0; i < size; i++) {
						MesComments mc = new MesComments();
						mc.setAvatar(jArray_questions.getJSONObject(i).getString(
								"avatar"));
						mc.setContent(jArray_questions.getJSONObject(i).getString(
								"content"));
						mc.setCreat_at(jArray_questions.getJSONObject(i).getString(
								"creat_at"));
						mc.setUserid(jArray_questions.getJSONObject(i).getString(
								"userid"));
						mc.setUsername(jArray_questions.getJSONObject(i).getString(
								"username"));
						mc.setArea(jArray_questions.getJSONObject(i).getString("area"));
						mc.setId(jArray_questions.getJSONObject(i).getString("id"));
						mc.setSupport(jArray_questions.getJSONObject(i).getString(
								"support"));
						// Every loaded comment starts as not liked.
						mc.setIs_zan(false);
						list_data.add(mc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataFootTask = null;
			if (null != message) {
				if (code.equals(HttpCode.SERVICE_SUCCESS) && (size > 0)) {
					adapter.setList(list_data);
					lin_view_mes_foot.setVisibility(View.VISIBLE);
					btn_view_mes.setVisibility(View.VISIBLE);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						PestDetailActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}
	
	/**
	 * Adds or removes this item in the user's favourites with module "pic". The action passed to
	 * execute is added as "action" in doInBackground, after onPreExecute has built the other
	 * parameters.
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code, message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("module", "pic"));
		}

		@Override
		protected Void doInBackground(String... params) {
			paramsList.add(new HttpPostUnit("action", params[0]));
			String requery = comFunction.getDataFromServer("Favorite/user_opr_favorite",
					paramsList, PestDetailActivity.this);
			System.out.println("requery: " + requery);
			if (null == requery) {
				return null;
			}
			try {
				jobj = new JSONObject(requery);
				message = jobj.getString("message");
				code = jobj.getString("code");
				String state = jobj.getString("data");
				// Only a data value of "1" toggles the flag, so the icon shown in onPostExecute
				// matches what the server accepted. AsyncTask makes this background write visible
				// to onPostExecute.
				if (state.equals("1")) {
					IS_COLLECT = !IS_COLLECT;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so the next tap on the star can start a new request.
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (null != message) {
				if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else {
					// The icon is redrawn from IS_COLLECT whether or not the server accepted, so a
					// refusal shows the unchanged state.
					img_collect.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll : R.mipmap.header_star_uncoll);
					comFunction.toastMsg(message, PestDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						PestDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts the editor text as a comment; the content is read in onPreExecute on the main thread,
	 * before the background call.
	 */
	private class PostTask extends AsyncTask<Void, Void, Void> {

		private List<HttpPostUnit> paramsList;
		private JSONObject jobj;
		private String code, message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("content", edit_input_02.getText().toString()));
			paramsList.add(new HttpPostUnit("catId", catId));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer("News/add_pushMessage_comments",
					paramsList, PestDetailActivity.this);
			System.out.println("requery: " + requery);
			if (null == requery) {
				return null;
			}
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
			if (null != message) {
				// On success it hides the keyboard, returns to the short bar and reloads the
				// comment preview so the new comment can appear.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					//隐藏软键盘
					View view = getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					lin_edit_01.setVisibility(View.VISIBLE);
					lin_edit_02.setVisibility(View.GONE);
					getFootData();
					comFunction.toastMsg(message, PestDetailActivity.this);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else {
					comFunction.toastMsg(message, PestDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						PestDetailActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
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
}
