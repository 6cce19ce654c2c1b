/*
 * Shows one exhibited product, chosen by the "id" intent extra: a picture carousel, the title, a
 * company card, an HTML introduction, related cases and visitor messages, spread over three tabs.
 * onCreate binds the views and starts GetDataTask, which parses the server reply into the shared
 * ExhibitionDetailUnit field. The company click, sharing, the carousel and message posting all
 * read that field, so they rely on a successful load. PostTask adds a message and FocusTask
 * toggles the favorite flag IS_COLLECT. Each task field is nulled in its onPostExecute, so at most
 * one task of each kind runs at a time. The carousel advances every five seconds on a scheduled
 * executor that onStart starts and onStop shuts down.
 */
package com.telbetro.yinongbao.activity.business;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.DetailListAdapter;
import com.telbetro.yinongbao.adapter.business.ExhibitionWenAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.dialog.DialogWebSite;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.WebHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.TextListUnit;
import com.telbetro.yinongbao.unit.business.BusinessUnit;
import com.telbetro.yinongbao.unit.business.ExhibitionDetailUnit;
import com.telbetro.yinongbao.unit.business.ExhibitionWenUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitionDetailActivity extends Activity implements OnClickListener{
	/**
	 * Product id from the intent, sent as "Id" by all three tasks and passed on to the message
	 * list screen. It stays null when the extra is missing.
	 */
	private String id;
	private RelativeLayout rl_back;
	private TextView tv_title;
	private DialogWebSite dialogWebSite;
	/**
	 * Each of these three task fields is non-null only while its request runs; the starter methods
	 * check it to block a second request.
	 */
	private PostTask postTask;
	private FocusTask focusTask;
	private GetDataTask getDataTask;
	/**
	 * Local favorite state, seeded from the server "status" field and toggled optimistically by
	 * the collect button.
	 */
	private boolean IS_COLLECT =false;
	private WebHelper webHelper;
	private SPreferences iSPreferences;
	private LinearLayout ll_bodyer,lin_exhibition_detail;
	private DialogWait pd;
	private ImageView img_collect,img_share;
	private DisplayMetrics dm;
	private PopShare popShare;
	/**
	 * Filled only by a successful GetDataTask; until then the click handlers that read it cannot
	 * be served.
	 */
	private ExhibitionDetailUnit unit=null;
	private ImageLoader mImageLoader;
	private TextView  tv_case, tv_ask_null,tv_more,tv_name;
	private WebView mWebView;
	private MyListView listView,listview_ask;
	private Button btn_ex_detail_tab_01,btn_ex_detail_tab_02,btn_ex_detail_tab_03;
	private View view_ex_line_01,view_ex_line_02,view_ex_line_03;
	private LinearLayout lin_ex_content_01,lin_ex_content_02,lin_ex_content_03;
	private ImageView img_list_busi;
	private TextView text_list_busi_tytle,text_list_busi_context;
	
	
	//信息页面
	private TextView text_edit_cancle,text_edit_send;
	private LinearLayout lin_edit_01,lin_edit_02;
	private ContainsEmojiEditText edit_input_01, edit_input_02;
	private int screenHeight = 0, keyHeight = 0;

	//轮播图
	private LinearLayout ll_vp_bottom;
	/**
	 * Carousel pages and their indicator dots, kept as parallel lists of the same length. Index i
	 * in one matches index i in the other.
	 */
	private List<ImageView> pageViews;
	private List<ImageView> list_bottom;
	private ScrollTask scrollTask;
	private ViewPager mViewPager;
	private ScheduledExecutorService scheduledExecutorService = null;
	/**
	 * True between onStart and onStop; initPVData checks it so the auto-scroll timer is only
	 * created while the screen is started.
	 */
	private boolean started = false;
	/**
	 * Index of the carousel page being shown. The handler advances it for ScrollTask and
	 * onPageSelected sets it, both on the main thread.
	 */
	private int currPgae = 0;
	private RelativeLayout rl_vp;

	private int color_white, color_blue, color_gray;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the dark theme before the layout is inflated. GetDataTask later sends the
		// matching "isdark" value to the server.
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_exhibition_detail);
		iSPreferences=new SPreferences(this);
		mImageLoader = new ImageLoader(ExhibitionDetailActivity.this);
		mImageLoader.setType(ScaleType.FIT_XY);
		pd=new DialogWait(this);
		dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		list_bottom = new ArrayList<ImageView>();
		pageViews = new ArrayList<ImageView>();
		
		color_white = getResources().getColor(R.color.no_color);
		color_blue = getResources().getColor(R.color.main_blue);
		// Gray comes from a helper rather than a resource, so it can follow the dark setting.
		color_gray = ColorHelper.getGrayTitle(this);

		// The lookup is wrapped so that a failed read of the extra leaves id null rather than
		// stopping the screen.
		try {
			id=getIntent().getStringExtra("id");
		} catch (Exception e) {}
		initHeader();
		initBorder();
		// The request is issued last, after initBorder has bound every view its onPostExecute will
		// fill.
		getData();
	}
	
	/**
	 * Builds the website dialog around the shared WebView, anchored at the bottom right with full
	 * opacity and no dimming behind it. It is called at the end of every GetDataTask, whatever the
	 * result.
	 */
	private void initDialogWeb(){
		dialogWebSite = new DialogWebSite(ExhibitionDetailActivity.this,R.style.dialog,mWebView);
		Window localWindow = dialogWebSite.getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.alpha = 1.0F;
		localLayoutParams.dimAmount = 0.0F;
		localWindow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		dialogWebSite.onWindowAttributesChanged(localLayoutParams);
	}
	
	private void initHeader() {
		rl_back=(RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title=(TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_exhibition_detail));
		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initBorder() {
		ll_bodyer=(LinearLayout) findViewById(R.id.ll_bodyer);
		tv_name=(TextView) findViewById(R.id.tv_name);
		mWebView=(WebView) findViewById(R.id.web_context);
		tv_case=(TextView) findViewById(R.id.tv_case);
		listView=(MyListView) findViewById(R.id.listview);
		listview_ask=(MyListView) findViewById(R.id.listview_ask);
		img_collect=(ImageView) findViewById(R.id.img_collect);
		img_share=(ImageView) findViewById(R.id.img_share);
		btn_ex_detail_tab_01=(Button) findViewById(R.id.btn_ex_detail_tab_01);
		btn_ex_detail_tab_02=(Button) findViewById(R.id.btn_ex_detail_tab_02);
		btn_ex_detail_tab_03=(Button) findViewById(R.id.btn_ex_detail_tab_03);
		view_ex_line_01=(View) findViewById(R.id.view_ex_line_01);
		view_ex_line_02=(View) findViewById(R.id.view_ex_line_02);
		view_ex_line_03=(View) findViewById(R.id.view_ex_line_03);
		lin_ex_content_01=(LinearLayout) findViewById(R.id.lin_ex_content_01);
		lin_ex_content_02=(LinearLayout) findViewById(R.id.lin_ex_content_02);
		lin_ex_content_03=(LinearLayout) findViewById(R.id.lin_ex_content_03);
		img_list_busi=(ImageView) findViewById(R.id.img_list_busi);
		text_list_busi_tytle=(TextView) findViewById(R.id.text_list_busi_tytle);
		text_list_busi_context=(TextView) findViewById(R.id.text_list_busi_context);
		tv_ask_null=(TextView) findViewById(R.id.tv_ask_null);
		tv_more=(TextView) findViewById(R.id.tv_more);

		//轮播图
		mViewPager = (ViewPager) findViewById(R.id.viewpager_main);
		rl_vp = (RelativeLayout) findViewById(R.id.rl_vp);
		ll_vp_bottom = (LinearLayout) findViewById(R.id.ll_vp_bottom);

		rl_vp = (RelativeLayout) findViewById(R.id.rl_vp);
		// Sets the carousel to a 4:3 box that fills the screen width, using integer math. For a
		// 1080 px wide screen this gives 1080 / 4 * 3 = 810 px of height.
		LayoutParams LL = new LayoutParams(dm.widthPixels, dm.widthPixels / 4 * 3);
		rl_vp.setLayoutParams(LL);
		initViewPager();
		tv_more.setOnClickListener(this);
		img_collect.setOnClickListener(this);
		img_share.setOnClickListener(this);
		btn_ex_detail_tab_01.setOnClickListener(this);
		btn_ex_detail_tab_02.setOnClickListener(this);
		btn_ex_detail_tab_03.setOnClickListener(this);
		// Simulating a click on the first tab runs selected(1), so the first content panel shows
		// at start and the other two are hidden.
		btn_ex_detail_tab_01.performClick();
		// The message list on the detail page is display only; the full list is opened through
		// tv_more.
		listview_ask.setEnabled(false);
		findViewById(R.id.lin_company).setOnClickListener(this);
		edit_input_02=(ContainsEmojiEditText) findViewById(R.id.edit_input_02);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		initWeb();
		// Opens a related case in MessageDetailActivity with its id and module. Any failure, such
		// as unit not loaded yet or a bad position, is swallowed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				try {
					Bundle b = new Bundle();
					b.putString("id", unit.getCaselist().get(position).getId());
					b.putString("module", unit.getCaselist().get(position).getModule());
					new IntentToOther(ExhibitionDetailActivity.this, MessageDetailActivity.class, b);
				} catch (Exception e) {}
			}
		});
		// Keeps the WebView from taking focus when the introduction loads.
		mWebView.setFocusable(false);
	}

	/**
	 * Needs a loaded unit; it is only called after a successful GetDataTask, which is why the
	 * share click checks popShare for null.
	 */
	private void initShare(){
		popShare=new PopShare(ExhibitionDetailActivity.this,ll_bodyer,dm.widthPixels,dm.heightPixels,unit.getTitle(),unit.getIntroduce(),unit.getLinkurl(),unit.getThumb());
	}
	
	private void initWeb(){
		webHelper=new WebHelper(mWebView);
	}
	
	@Override
	public void onClick(View v) {
		// One Bundle is created per click, but only the company and more-messages cases fill it.
		Bundle b =new Bundle();
		switch (v.getId()) {
		case R.id.btn_ex_detail_tab_01:
			selected(1);
			break;
		case R.id.btn_ex_detail_tab_02:
			selected(2);
			break;
		case R.id.btn_ex_detail_tab_03:
			selected(3);
			break;
		case R.id.btn_submit:
			// Posting is only attempted for a logged-in user. PostTask reads its text from
			// edit_input_02.
			if (LoginCheck.isLogin(this)) {
				post();
			}
			break;
		case R.id.img_collect:
			if (LoginCheck.isLogin(this)) {
				// The flag is flipped before the request, so focus() knows which action to send.
				// It is flipped back when no request is sent, no valid answer arrives, or the
				// server's data is not "1".
				IS_COLLECT=!IS_COLLECT;
				focus();
			}
			break;
		case R.id.img_share:
			if (popShare!=null) {
				popShare.showPopupWindow();
			}
			break;
		case R.id.lin_company:
			// Reads the company from unit, so it assumes the detail has been loaded.
			b.putString("company",unit.getCompany().getName());
			b.putString("id",unit.getCompany().getCid());
			new IntentToOther(ExhibitionDetailActivity.this, ExhibitionCompanyActivity.class,b);
			break;
		case R.id.tv_more:
			// Passes the product id, not unit, so this branch works without a loaded detail.
			b.putString("id",id);
			new IntentToOther(ExhibitionDetailActivity.this, ExhibitionWenActivity.class,b);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Exactly one tab is active. The chosen tab is disabled so it cannot be clicked again, colored
	 * blue, given a blue underline and its panel shown. The other two tabs are enabled, turned
	 * gray, given a plain underline and their panels set to GONE. Any value other than 1 to 3
	 * deactivates all three.
	 */
	private void selected(int position) {
		if (position ==1) {// 选中
			btn_ex_detail_tab_01.setEnabled(false);
			btn_ex_detail_tab_01.setTextColor(color_blue);
			view_ex_line_01.setBackgroundColor(color_blue);
			lin_ex_content_01.setVisibility(LinearLayout.VISIBLE);
		} else {
			btn_ex_detail_tab_01.setEnabled(true);
			view_ex_line_01.setBackgroundColor(color_white);
			btn_ex_detail_tab_01.setTextColor(color_gray);
			lin_ex_content_01.setVisibility(LinearLayout.GONE);
		}
		if (position ==2) {// 选中
			btn_ex_detail_tab_02.setEnabled(false);
			btn_ex_detail_tab_02.setTextColor(color_blue);
			view_ex_line_02.setBackgroundColor(color_blue);
			lin_ex_content_02.setVisibility(LinearLayout.VISIBLE);

		} else {
			btn_ex_detail_tab_02.setEnabled(true);
			view_ex_line_02.setBackgroundColor(color_white);
			btn_ex_detail_tab_02.setTextColor(color_gray);
			lin_ex_content_02.setVisibility(LinearLayout.GONE);
		}
		if (position ==3) {// 选中
			btn_ex_detail_tab_03.setEnabled(false);
			btn_ex_detail_tab_03.setTextColor(color_blue);
			view_ex_line_03.setBackgroundColor(color_blue);
			lin_ex_content_03.setVisibility(LinearLayout.VISIBLE);

		} else {
			btn_ex_detail_tab_03.setEnabled(true);
			view_ex_line_03.setBackgroundColor(color_white);
			btn_ex_detail_tab_03.setTextColor(color_gray);
			lin_ex_content_03.setVisibility(LinearLayout.GONE);
		}
	}
	
	/**
	 * Sends "add" or "cancel" according to the already toggled IS_COLLECT. When a focus request is
	 * still running, or the device is offline, the toggle made by onClick is undone so the flag
	 * matches the icon again.
	 */
	private void focus(){
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask==null) {
				focusTask=new FocusTask();
				if (IS_COLLECT) {
					focusTask.execute("add");
				}else {
					focusTask.execute("cancel");
				}
			}else {
				IS_COLLECT=!IS_COLLECT;
			}
		}else {
			IS_COLLECT=!IS_COLLECT;
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	
	/**
	 * Fills the loaded views from unit. The company logo is loaded round at one sixth of the
	 * screen width, for example 180 px on a 1080 px screen. The empty-case label is shown only
	 * when the case list is empty. The star icon follows IS_COLLECT, which onPostExecute sets just
	 * before this call.
	 */
	private void initData() {
		tv_name.setText(unit.getTitle());
		ImageLoader loader=new ImageLoader(this);
		img_list_busi.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels/6, dm.widthPixels/6));
		loader.setIS_ROUND(true, dm.widthPixels/6, true);
		loader.DisplayImage(unit.getCompany().getLogo(), img_list_busi, false);
		text_list_busi_tytle.setText(unit.getCompany().getName());
		text_list_busi_context.setText(unit.getCompany().getIntroduce());
		webHelper.setContent(unit.getIntroduce());
		DetailListAdapter adapter=new DetailListAdapter(ExhibitionDetailActivity.this,unit.getCaselist());
		listView.setAdapter(adapter);
		if (unit.getCaselist().size()!=0) {
			tv_case.setVisibility(View.GONE);
		}else {
			tv_case.setVisibility(View.VISIBLE);
		}
		initMes();
		img_collect.setImageResource(IS_COLLECT?R.mipmap.header_star_coll:R.mipmap.header_star_uncoll);
	}

	/**
	 * Rebuilds the message adapter from unit's message list. PostTask calls it again after
	 * inserting a new message at the top. With no messages, the empty label shows and the more
	 * link hides.
	 */
	private void initMes() {
		ExhibitionWenAdapter adapter=new ExhibitionWenAdapter(ExhibitionDetailActivity.this,unit.getWenlist());
		listview_ask.setAdapter(adapter);
		if (unit.getWenlist().size()==0) {
			tv_ask_null.setVisibility(View.VISIBLE);
			tv_more.setVisibility(View.GONE);
		}else {
			tv_ask_null.setVisibility(View.GONE);
			tv_more.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only called from onCreate, so the detail is loaded once per screen instance. Offline it just
	 * shows a toast and the body stays hidden.
	 */
	private void getData(){
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask==null) {
				getDataTask=new GetDataTask();
				getDataTask.execute();
			}
		}else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	private void post(){
		if (comFunction.isWiFi_3G(this)) {
			if (postTask==null) {
				postTask=new PostTask();
				postTask.execute();
			}
		}else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}
	
	/**
	 * Used when the server answers with HttpCode.SERVICE_OUT: the stored user is cleared before
	 * LoginCheck handles the logout.
	 */
	private void outLogin(){
		iSPreferences.clearUser();
		LoginCheck.outLogin(this);
	}

	/**
	 * Loads the product detail. The server reply holds code and message, plus a data object with
	 * status, id, title, introduce, thumb, linkurl, pic_urls (objects with a url), company,
	 * caselist and wenlist.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		List<HttpPostUnit> paramsList;
		String requery, code,message, state;
		JSONObject jobj,jobj_data;
		public GetDataTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body stays hidden until the whole reply has been parsed and shown, so a failed
			// load never shows half-filled views.
			ll_bodyer.setVisibility(View.GONE);
			pd.show();
			paramsList =new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", iSPreferences.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", iSPreferences.getStringValues("token")));
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(ExhibitionDetailActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A null reply leaves message null, which onPostExecute reports as a network error.
			requery = comFunction.getDataFromServer("Shop/get_shop_product_detail",paramsList,ExhibitionDetailActivity.this);
			System.out.println("==>requery: "+requery);
			if (requery==null) {
				return null;
			}else {
				try {
					jobj =new JSONObject(requery);
					code =jobj.getString("code");
					message=jobj.getString("message");
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						jobj_data=new JSONObject(jobj.getString("data"));
						// Status "1" marks the product as already collected by this user;
						// onPostExecute turns it into IS_COLLECT.
						state=jobj_data.getString("status");
						unit=new ExhibitionDetailUnit();
						unit.setId(jobj_data.getString("id"));
						unit.setTitle(jobj_data.getString("title"));
						unit.setIntroduce(jobj_data.getString("introduce"));
						unit.setThumb(jobj_data.getString("thumb"));
						unit.setLinkurl(jobj_data.getString("linkurl"));
						JSONArray urlArray = new JSONArray(jobj_data.getString("pic_urls"));
						List<String> urls =new ArrayList<String>();
						for (int i = 0; i < urlArray.length(); i++) {
							urls.add(urlArray.getJSONObject(i).getString("url"));
						}
						unit.setPic_urls(urls);

						JSONObject json=jobj_data.getJSONObject("company");
						BusinessUnit businessUnit=new BusinessUnit();
						businessUnit.setCid(json.getString("cid"));
						businessUnit.setIntroduce(json.getString("introduce"));
						businessUnit.setLogo(json.getString("logo"));
						businessUnit.setName(json.getString("name"));
						unit.setCompany(businessUnit);

						JSONArray caseArray=new JSONArray(jobj_data.getString("caselist"));
						List<TextListUnit> textUnits=new ArrayList<TextListUnit>();
						for (int i = 0; i < caseArray.length(); i++) {
							TextListUnit list=new TextListUnit();
							// The case id is read from the key "Id" with a capital I, unlike the
							// other lowercase keys.
							list.setId(caseArray.getJSONObject(i).getString("Id"));
							list.setText(caseArray.getJSONObject(i).getString("title"));
							list.setModule(caseArray.getJSONObject(i).getString("module"));
							textUnits.add(list);
						}
						unit.setCaselist(textUnits);

						JSONArray wenArray=new JSONArray(jobj_data.getString("wenlist"));
						List<ExhibitionWenUnit> wenUnits=new ArrayList<ExhibitionWenUnit>();
						for (int i = 0; i < wenArray.length(); i++) {
							ExhibitionWenUnit wen=new ExhibitionWenUnit();
							wen.setAddtime(wenArray.getJSONObject(i).getString("addtime"));
							wen.setTitle(wenArray.getJSONObject(i).getString("title"));
							wen.setName(wenArray.getJSONObject(i).getString("name"));
							wen.setMessage(wenArray.getJSONObject(i).getString("message"));
							wenUnits.add(wen);
						}
						unit.setWenlist(wenUnits);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse error nulls message, so the success branch in onPostExecute is
					// reached only when every field above was read. It can then rely on state and
					// unit being set.
					message=null;
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that getData could start a new request.
			getDataTask=null;
			if (message!=null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {

					// The carousel pages are built before initData; initPVData may also start the
					// auto-scroll timer if the screen is already started.
					initPVData();
					if (state.equals("1")) {
						IS_COLLECT=true;
					}else {
						IS_COLLECT=false;
					}
					initData();
					initShare();
					ll_bodyer.setVisibility(View.VISIBLE);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else {
					comFunction.toastMsg(message, ExhibitionDetailActivity.this);
				}
			}else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionDetailActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Runs on every outcome, including failure, so the dialog always exists once the first
			// load has finished.
			initDialogWeb();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts the trimmed text of edit_input_02 as a message. The reply's data array holds the
	 * stored message as its first element, which is put at the top of unit's message list before
	 * the UI refreshes.
	 */
	private class PostTask extends AsyncTask<String, Void, Void> {
		List<HttpPostUnit> paramsList;
		String requery, code,message;
		JSONObject jobj;

		public PostTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList =new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			// Credentials are read straight from the preferences with an empty-string default,
			// unlike GetDataTask, which uses getStringValues.
			paramsList.add(new HttpPostUnit("userId", iSPreferences.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", iSPreferences.getSp().getString("token", "")));
			paramsList.add(new HttpPostUnit("content", edit_input_02.getText().toString().trim()));
		}

		@Override
		protected Void doInBackground(String... arg0) {
			requery = comFunction.getDataFromServer("Shop/add_shop_product_guestbook",paramsList,ExhibitionDetailActivity.this);
			System.out.println("==>Tasl+requery: "+requery);
			if (requery==null) {
				return null;
			}else {
				try {
					jobj = new JSONObject(requery);
					code =jobj.getString("code");
					message=jobj.getString("message");
					JSONObject json=jobj.getJSONArray("data").getJSONObject(0);
					ExhibitionWenUnit wen=new ExhibitionWenUnit();
					wen.setAddtime(json.getString("addtime"));
					wen.setTitle(json.getString("title"));
					wen.setName(json.getString("name"));
					wen.setMessage(json.getString("message"));

					// Runs on the worker thread. The new entry only becomes visible when initMes
					// rebuilds the adapter in onPostExecute.
					unit.getWenlist().add(0,wen);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			postTask=null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message!=null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// On success the soft keyboard is hidden through the decor view's window
					// token, the input is cleared and the message list is rebuilt.
					View view=getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager methodManager=(InputMethodManager) ExhibitionDetailActivity.this.getSystemService(INPUT_METHOD_SERVICE);
						methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					edit_input_02.setText("");
					initMes();
					comFunction.toastMsg(message, ExhibitionDetailActivity.this);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else {
					comFunction.toastMsg(message, ExhibitionDetailActivity.this);
				}
			}else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Sends the favorite change for this product with module "product". The action argument passed
	 * to execute ("add" or "cancel") becomes the "action" parameter.
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		List<HttpPostUnit> paramsList;
		String requery, code,message;
		JSONObject jobj;

		public FocusTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList =new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", iSPreferences.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", iSPreferences.getSp().getString("token", "")));
			paramsList.add(new HttpPostUnit("module", "product"));
		}

		@Override
		protected Void doInBackground(String... action) {
			// Added here rather than in onPreExecute because the action only arrives as the
			// doInBackground argument.
			paramsList.add(new HttpPostUnit("action", action[0]));
			requery = comFunction.getDataFromServer("Favorite/user_opr_favorite",paramsList,ExhibitionDetailActivity.this);
			System.out.println("requery: "+requery);
			if (requery==null) {
				// No reply: the optimistic toggle is undone, and message stays null, so the user
				// gets the network toast.
				IS_COLLECT=!IS_COLLECT;
				return null;
			}else {
				try {
					jobj = new JSONObject(requery);
					code =jobj.getString("code");
					message=jobj.getString("message");
					// the server did not confirm the change, so revert the local toggle
					if (!(jobj.getString("data").equals("1"))) {
						IS_COLLECT=!IS_COLLECT?true:false;
					}
				} catch (Exception e) {
					// A parse failure also undoes the toggle. Whether the toast shows depends on
					// how far parsing got before the error.
					IS_COLLECT=!IS_COLLECT;
					e.printStackTrace();
				}
				return null;
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			focusTask=null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message!=null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The icon is redrawn only on a success code. It then shows IS_COLLECT after
					// any revert made in doInBackground.
					img_collect.setImageResource(IS_COLLECT?R.mipmap.header_star_coll:R.mipmap.header_star_uncoll);
					comFunction.toastMsg(message, ExhibitionDetailActivity.this);
				}else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}else {
					comFunction.toastMsg(message, ExhibitionDetailActivity.this);
				}
			}else {
				comFunction.toastMsg(getString(R.string.toast_net_link), ExhibitionDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Pages are the ImageViews already made by initPVData. The count comes from unit's picture
	 * list, which initPVData walked to build them, so positions line up with pageViews.
	 */
	public class MyAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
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
		public Object instantiateItem(View container, final int position) {
			// The placeholder view gets the real picture loaded into it, then is added to the
			// pager. The same view object is returned, which isViewFromObject matches by identity.
			mImageLoader.DisplayImage(unit.getPic_urls().get(position), pageViews.get(position), false);
			((ViewPager) container).addView(pageViews.get(position));
			pageViews.get(position).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					// Tapping a page opens the image viewer at that index with the full URL list
					// and type 2.
					b.putInt("curPosition", position);
					b.putInt("type", 2);
					b.putStringArrayList("image", (ArrayList<String>) unit.getPic_urls());
					new IntentToOther(ExhibitionDetailActivity.this,CheckImageActivity.class, b);
				}
			});
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Runs on the executor thread and only posts to the handler, which advances the index on the
	 * main thread, wrapping at the end. With 3 pages it goes 0 -> 1 -> 2 -> 0. With 0 or 1 pages
	 * nothing happens.
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			Log.i("item", "item outside");
			if (mViewPager != null && pageViews.size() > 1) {
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * Runs on the main thread, so the pager is only moved from there. Messages come only from
	 * ScrollTask, which sends them with at least two pages, so the modulo never divides by zero.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			currPgae = (currPgae + 1) % pageViews.size();
			mViewPager.setCurrentItem(currPgae);
			Log.i("item", "set item = " + currPgae);
		}
	};

	/**
	 * Builds one placeholder page showing the launcher icon and one indicator dot per picture URL.
	 * The dot at currPgae (0 on first load) gets the highlighted image. With no pictures the
	 * carousel is hidden and any timer is stopped. With two or more pictures on a started screen
	 * the timer is created here, because onStart ran before the pages existed.
	 */
	private void initPVData() {
		for (int i = 0; i < unit.getPic_urls().size(); i++) {
			ImageView view = new ImageView(this);
			view.setScaleType(ScaleType.FIT_XY);
			view.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.mipmap.ic_launcher));
			ImageView iv = new ImageView(this);
			iv.setScaleType(ScaleType.FIT_XY);
			if (i != currPgae) {
				iv.setBackgroundResource(R.mipmap.icon_homepage_banner);
			} else {
				iv.setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
			}
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels, 10 on each side of every dot.
			layoutParams.setMargins(10, 10, 10, 10);
			iv.setLayoutParams(layoutParams);
			pageViews.add(view);
			list_bottom.add(iv);
			ll_vp_bottom.addView(iv);
		}
		MyAdapter adapter = new MyAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0);

		if (pageViews.size() < 1) {
			rl_vp.setVisibility(View.GONE);
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
			scheduledExecutorService = null;
			scrollTask = null;
			Log.i("item", "item set service null");
		} else {
			rl_vp.setVisibility(View.VISIBLE);
			if (started && pageViews.size() > 1 && scheduledExecutorService == null) {
				if (scrollTask == null) {
					scrollTask = new ScrollTask();
				}
				scheduledExecutorService = Executors
						.newSingleThreadScheduledExecutor();
				// First advance comes after 1 second, then one every 5 seconds.
				scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5,
						TimeUnit.SECONDS);
				Log.i("item", "item create service");
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
		// Shutting down the executor stops auto-scrolling while the screen is not visible. onStart
		// builds a new one.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
		}
		if (scrollTask != null) {
			scrollTask = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		// Any existing executor is replaced by a new one, so only one timer drives the pager. With
		// fewer than two pages nothing is scheduled here; initPVData takes over once data arrives.
		if (pageViews.size() > 1) {
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
				scheduledExecutorService = null;
			}
			if (scheduledExecutorService == null) {
				
				if (scrollTask == null) {
					scrollTask = new ScrollTask();
				}
				scheduledExecutorService = Executors
						.newSingleThreadScheduledExecutor();
				scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5,
						TimeUnit.SECONDS);
				Log.i("item", "item create service");
			}
		}
	}

	private void initViewPager() {
		// Keeps currPgae in step with manual swipes, so the next automatic advance goes on from
		// the page the user chose. It also moves the highlight to the dot of the selected page.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageSelected(int position) {
				currPgae = position;
				for (int i = 0; i < list_bottom.size(); i++) {
					if (i == currPgae) {
						list_bottom.get(i).setBackgroundResource(
								R.mipmap.icon_homepage_banner_hover);
					} else {
						list_bottom.get(i).setBackgroundResource(
								R.mipmap.icon_homepage_banner);
					}
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page start and end to the Umeng analytics agent; onPause makes the matching
		// call.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
