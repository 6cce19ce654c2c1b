/*
 * Shows one hospital's detail screen for the id passed in the "mid" extra. The screen loads
 * everything with one request to Mpublic/mpublic_com_detail and reveals the matching sections
 * (experts, Q&A, menus, parts, news) once it succeeds. onCreate wires the views first, because the
 * parsed lists are only read by the init* methods that onPostExecute calls on the UI thread. Three
 * AsyncTasks share the wait dialog pd, the stored token and the coll flag: the detail load, the
 * favourite toggle and the expert application. A SERVICE_OUT code from any of them clears the
 * stored user through outLogin.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.AskActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.hospital.HospitalAnswerAdapter;
import com.telbetro.yinongbao.adapter.hospital.HospitalPartAdapter;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.TelePhone;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.helper.hospital.HospitalTypeHelper;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.unit.hospital.Appmenu;
import com.telbetro.yinongbao.unit.hospital.HosiAnswer;
import com.telbetro.yinongbao.unit.hospital.HosiWholelist;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//医院详情
public class HospitalDetailActivity extends Activity implements View.OnClickListener{

	/**
	 * Hold the same values as the literal 0 and 1 that onClick puts as "type" when opening
	 * HosiClickActivity from the first and third counters.
	 */
	public static final int TYPE_ACC = 0; // 关注
	public static final int TYPE_ZAN = 1; // 赞同
	private PopShare popShare;
	private RelativeLayout rl_back;
	private TextView tv_title;

	private ScrollView scrollview_hosi_detail;
	private ImageView img_hosi_detail_header;//头像
	private TextView txt_hosi_detail_header;//标题
	private TextView txt_hosi_detail_context;//简介
	private Button btn_hosi_detail_phone;//电话
	private Button btn_hosi_detail_ask;//询问

	/**
	 * Filled by initExper, one inflated page per group of up to four experts; MyAdapter reads it
	 * as the pager's pages.
	 */
	private List<View> pageViews;
	/**
	 * Filled by initPrefecture, two entries per inflated row, so index i here matches menu i in
	 * listaAppmenus.
	 */
	private List<LinearLayout> listLayoutPreSmall;
	private List<ImageView> listImgPre;
	private List<TextView> listTxtTytle;
	private List<TextView> listTxtSmall;
	
	/**
	 * Each list stays null until GetDataTask parses its section; the matching init* method shows a
	 * section only when its list is non-null and non-empty.
	 */
	private List<MessageUnit> listMessageUnits;
	private List<ExperUnit> listExperts;
	private List<ImageButton> listImageButtons;
	private List<HosiAnswer> listAnswers;
	/**
	 * Only one of listMessageUnits and listHosiWholelists is filled per load, chosen by the
	 * "whole" flag in the response.
	 */
	private List<HosiWholelist> listHosiWholelists;
	private List<Appmenu> listaAppmenus;
	
	private ViewPager viewPager;
	private LinearLayout lin_hosi_detail_context;
	private LinearLayout lin_prefecture_big;

	/**
	 * Filled field by field in GetDataTask.doInBackground; click handlers read it, so before the
	 * load finishes its getters return whatever a new Hospital holds.
	 */
	private Hospital hospital = new Hospital();
	private HospitalPartAdapter hospitalPartAdapter;
	private MessageAdapter messageAdapter;

	private MyListView list_hosi_detail_answer;
	private HospitalAnswerAdapter hospitalAnswerAdapter;

	private MyListView list_hosi_detail_part;
	private MyListView list_hosi_detail_message;

	/**
	 * Non-null while a detail load is running; getData checks it to avoid starting a second load,
	 * and onPostExecute clears it.
	 */
	private GetDataTask getDataTask;
	private ImageLoader imageLoader;
	private ImageLoader imageLoader2;
	private ImageLoader imageLoader3;
	private LinearLayout ll_bodyer;
	
	/**
	 * Each instance of this screen keeps its own values. Opening a part from the part list starts
	 * another instance, and that instance does not overwrite them.
	 */
	public String userId;
	public String mid;
	
	private TextView text_fra_ho_mes_runk_01,text_fra_ho_mes_runk_02,text_fra_ho_mes_runk_03;//排行信息
	private ImageView img_collect,img_share;//收藏|分享
	private DisplayMetrics dm;
	private SPreferences sPreferences,sp;
	private DialogWait pd ;
	/**
	 * 0 means not favourited, anything else means favourited; set from the server's "status" and
	 * flipped after each successful toggle.
	 */
	public int coll = 0; //收藏
	private Button btnfra_ho_mes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_hosi_detail);
		initHeader();
		init();
		getData();
	}

	/**
	 * 初始化标题
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.hosi_detail_title));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * View初始化
	 *
	 */
	private void init() {
		// Throws if the intent was started without extras, so every caller must pass a Bundle
		// holding "mid".
		mid=getIntent().getExtras().getString("mid");
		sPreferences = new SPreferences(this);
		pd = new DialogWait(this);
		dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		imageLoader=new ImageLoader(this);
		imageLoader2=new ImageLoader(this);
		imageLoader3=new ImageLoader(this);
		sp=new SPreferences(this);
		// The stored member id is read once here and sent as "userId" by every request this screen
		// makes.
		userId=sPreferences.getStringValues("memberId");
		ll_bodyer=(LinearLayout) findViewById(R.id.ll_bodyer);
		img_collect=(ImageView) findViewById(R.id.img_collect);
		scrollview_hosi_detail=(ScrollView)findViewById(R.id.scrollview_hosi_detail);
		img_hosi_detail_header=(ImageView)findViewById(R.id.img_hosi_detail_header);
		txt_hosi_detail_header=(TextView)findViewById(R.id.txt_hosi_detail_header);
		txt_hosi_detail_context=(TextView)findViewById(R.id.txt_hosi_detail_context);
		btn_hosi_detail_phone=(Button) findViewById(R.id.btn_hosi_detail_phone);
		btn_hosi_detail_ask=(Button) findViewById(R.id.btn_hosi_detail_ask);
		lin_hosi_detail_context=(LinearLayout) findViewById(R.id.lin_hosi_detail_context);
		text_fra_ho_mes_runk_01=(TextView) findViewById(R.id.text_fra_ho_mes_runk_01);
		text_fra_ho_mes_runk_02=(TextView) findViewById(R.id.text_fra_ho_mes_runk_02);
		text_fra_ho_mes_runk_03=(TextView) findViewById(R.id.text_fra_ho_mes_runk_03);
		img_share=(ImageView) findViewById(R.id.img_share);
		btnfra_ho_mes=(Button) findViewById(R.id.btnfra_ho_mes);
		// The apply button is shown only when the stored "identity" is exactly "1"; a missing
		// value counts as "".
		if(!sp.getSp().getString("identity", "").equals("1")){
			btnfra_ho_mes.setVisibility(View.GONE);
		}else{
			btnfra_ho_mes.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.lin_fra_ho_mes_runk_01).setOnClickListener(this);
		findViewById(R.id.lin_fra_ho_mes_runk_03).setOnClickListener(this);

		findViewById(R.id.txt_hosi_detail_exper_more).setOnClickListener(this);
		findViewById(R.id.img_viewpager_left).setOnClickListener(this);
		findViewById(R.id.img_viewpager_right).setOnClickListener(this);

		findViewById(R.id.txt_hosi_detail_answer_more).setOnClickListener(this);

		findViewById(R.id.txt_hosi_detail_message_more).setOnClickListener(this);

		img_share.setOnClickListener(this);
		btnfra_ho_mes.setOnClickListener(this);
		lin_hosi_detail_context.setOnClickListener(this);
		btn_hosi_detail_phone.setOnClickListener(this);
		btn_hosi_detail_ask.setOnClickListener(this);
		img_collect.setOnClickListener(this);
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// Without a network connection only a toast is shown and the screen stays as inflated,
		// with no retry.
		if(comFunction.isWiFi_3G(this)){
			if (getDataTask==null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}

	}

	/**
	 * Non-null while a favourite toggle is running, so repeated taps on the star send one request
	 * until onPostExecute clears it.
	 */
	private GetCollResultTask collResultTask;
	private void getCollect(){
		if(comFunction.isWiFi_3G(this)){
			if (collResultTask==null) {
				collResultTask = new GetCollResultTask();
				collResultTask.execute();
			}
		}else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Not logged-in users are left to LoginCheck.isLogin; the toggle request is sent only when
		// it returns true.
		case R.id.img_collect:
			if(LoginCheck.isLogin(this)){
				getCollect();
			}
			break;
		case R.id.img_share:
			// popShare is built only after a successful load, so tapping share earlier does
			// nothing.
			if(popShare!=null){
				popShare.showPopupWindow();
			}
			break;
		case R.id.lin_hosi_detail_context:
			Bundle bundlec = new Bundle();
			bundlec.putString("introduce", hospital.getIntroduce());
			new IntentToOther(this, HosiContextActivity.class, bundlec);
			break;
		// The same HosiClickActivity opens for both counters; only "type" differs, 0 here and 1
		// for the third counter.
		case R.id.lin_fra_ho_mes_runk_01:
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			bundle.putString("mid", mid);
			new IntentToOther(this, HosiClickActivity.class, bundle);
			break;
		case R.id.lin_fra_ho_mes_runk_03:
			Bundle bundle2 = new Bundle();
			bundle2.putInt("type", 1);
			bundle2.putString("mid", mid);
			new IntentToOther(this, HosiClickActivity.class, bundle2);
			break;
		case R.id.txt_hosi_detail_exper_more:
			intentTo(HosiExpertActivity.class);
			break;
		case R.id.txt_hosi_detail_answer_more:
			intentTo(HosiAnswerActivity.class);
			break;
		// Opens the hospital's news list with fixed catid and module values, the same keys a
		// "news" menu tile sends from initPrefecture.
		case R.id.txt_hosi_detail_message_more:
			Bundle bundleo = new Bundle();
			bundleo.putString("catid", "1610");
			bundleo.putString("module", "news");
			bundleo.putString("name", getString(R.string.hosi_detail_txt_tytle_message));
			bundleo.putString("id", hospital.getMid());
			new IntentToOther(this, HosiNewsActivity.class, bundleo);
			break;
		case R.id.img_viewpager_left:
			// Bounds are checked by hand so the arrows stop at the first and last page instead of
			// wrapping.
			if (viewPager.getCurrentItem()>0) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
			}
			
			break;
		case R.id.img_viewpager_right:
			if (viewPager.getCurrentItem()<pageViews.size()-1) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
			}
			
			break;
			case R.id.btn_hosi_detail_phone:
				// A null or blank hotline shows the "no phone" toast; only a non-blank number
				// reaches TelePhone.call, and any exception here is swallowed.
				try {
					if(hospital.getHotline()!=null){
						if("".equals(hospital.getHotline().trim())){
							comFunction.toastMsg(getString(R.string.no_tell), this);
						}else{
							TelePhone.call(hospital.getHotline(), this);
						}
					}else{
						comFunction.toastMsg(getString(R.string.no_tell), this);
					}


				} catch (Exception e) {

				}
				break;
		// A new task is created on every tap, with no running-task guard like the favourite toggle
		// has.
		case R.id.btnfra_ho_mes:
			new GetResultTask().execute();
			break;
			case R.id.btn_hosi_detail_ask:
				if(LoginCheck.isLogin(this)){
					intentTo(AskActivity.class);
				}
				break;
		default:
			break;
		}
	}

	/**
	 * 提交申请
	 */
	private class GetResultTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Posts mid as "expertid" with the user id and token, then shows the server's message as a
		 * toast.
		 */
		private JSONObject jobj;
		private String code;
		private List<HttpPostUnit> paramsList;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("expertid", mid));
			paramsList.add(new HttpPostUnit("userId", userId));
			paramsList.add(new HttpPostUnit("token",sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("idtype","wxid"));
		}

		protected Void doInBackground(Void... params) {
			// A null response leaves message null, so onPostExecute only dismisses the dialog.
			String data = comFunction.getDataFromServer("User/member_sin_expert_apply",paramsList,HospitalDetailActivity.this);
			if (data == null) {
				return null;
			}
			try {
				jobj=new JSONObject(data);
				code=jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			// message is set only after code was read from the same JSON, so a non-null message
			// means code is present too.
			if(message!=null){
				if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}else{
					comFunction.toastMsg(message,HospitalDetailActivity.this);
				}
				super.onPostExecute(result);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * 注销登录
	 */
	private void outLogin(){
		// Stored user data is cleared first, before LoginCheck handles the logged-out state.
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	/**
	 * 收藏
	 */
	private class GetCollResultTask extends AsyncTask<Void, Void, Void> {
		private JSONObject jobj;
		private String code,urlString;
		private List<HttpPostUnit> paramsList;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The action is picked from the current coll: 0 sends "add", otherwise "cancel"; coll
			// itself changes only after the server reports success.
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", mid));
			paramsList.add(new HttpPostUnit("userId", userId));
			paramsList.add(new HttpPostUnit("token",sp.getStringValues("token")));
			if(coll==0){
				urlString="add";
			}else {
				urlString="cancel";
			}
			paramsList.add(new HttpPostUnit("action",urlString));
			paramsList.add(new HttpPostUnit("module","mpublic"));
		}

		protected Void doInBackground(Void... params) {
			String data = comFunction.getDataFromServer("Favorite/user_opr_favorite",paramsList,HospitalDetailActivity.this);
			if (data == null) {
				return null;
			}
			try {
				jobj=new JSONObject(data);
				code=jobj.getString("code");
				message = jobj.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			// Cleared before any result handling so the star can be tapped again even when the
			// response failed to parse.
			collResultTask = null;
			if(message!=null){
				comFunction.toastMsg(message, HospitalDetailActivity.this);
				// Example: coll 0, tap the star, "add" succeeds, coll becomes 1 and the filled
				// star icon is shown; a failure code leaves coll and the icon unchanged.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					if(coll==0){
						coll=1;
					}else {
						coll=0;
					}
					img_collect.setImageResource(coll!=0?R.mipmap.header_star_coll:R.mipmap.header_star_uncoll);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}
				super.onPostExecute(result);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * 跳转
	 */
	private void intentTo(Class<?> className) {
		// Passes the hospital's own mid as "id" plus its name; the values come from the loaded
		// detail, so they are only set after a successful load.
		Bundle bundle=new Bundle();
		bundle.putString("id", hospital.getMid());
		bundle.putString("name", hospital.getName());
		new IntentToOther(this, className,bundle);
	}

	/**
	 * 获取数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Counters parsed in the background and shown in onPostExecute on the UI thread.
		 */
		private JSONObject jobj;
		private JSONArray jArray_exper;
		private JSONObject jsonObject;
		private String code, message = null;
		private List<HttpPostUnit> paramsList;
		private int count_accept,count_fav,count_praise;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("mId",mid));
			paramsList.add(new HttpPostUnit("userId",userId));
			paramsList.add(new HttpPostUnit("token",sp.getStringValues("token")));
		}

		protected Void doInBackground(Void... params) {
			// The raw response is logged in full before parsing.
			String datas = comFunction.getDataFromServer("Mpublic/mpublic_com_detail",paramsList,HospitalDetailActivity.this);
			Log.i("json233","==>"+datas);
			if (datas == null) {
				return null;
			}
			try {
				jobj = new JSONObject(datas);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// All fields below are read only on success; any other code leaves the lists null
				// and only code and message set.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					jArray_exper = new JSONArray(jobj.getString("data"));
					// The detail is the first element of the "data" array; a missing "data" or an
					// empty array jumps to the outer catch, leaving message already set.
					jsonObject= jArray_exper.getJSONObject(0);
					count_accept=jsonObject.getInt("count_accept");
					count_fav=jsonObject.getInt("count_fav");
					count_praise=jsonObject.getInt("count_praise");
					// The server's favourite status seeds coll, which the star icon and the next
					// toggle action both depend on.
					coll=jsonObject.getInt("status");
					hospital.setIntroduce(jsonObject.getString("introduce"));
					hospital.setLogo(jsonObject.getString("logo"));
					hospital.setHotline(jsonObject.getString("hotline"));
					hospital.setMid(jsonObject.getString("mid"));
					hospital.setName(jsonObject.getString("name"));
					hospital.setLinkurl(jsonObject.getString("linkurl"));
					ToJson json=new ToJson();
					hospital.setHospitalTypes(json.toHospitalTypeJson(jsonObject.getString("mptype")));

					// Each optional section has its own try, so a missing or malformed section
					// leaves only that list null (hidden) and the others still load.
					try {
						//专家列表
						JSONArray jexperts = jsonObject.getJSONArray("expert");
						listExperts=new ArrayList<ExperUnit>();
						for (int i = 0; i < jexperts.length(); i++) {
							JSONObject jexpert=jexperts.getJSONObject(i);
							ExperUnit experUnit=new ExperUnit();
							experUnit.setAvatar(jexpert.getString("avatar"));
							experUnit.setId(jexpert.getString("expertid"));
							experUnit.setName(jexpert.getString("name"));
							listExperts.add(experUnit);
						}
					} catch (Exception e) {
					}
					try {
						//问答列表
						JSONArray janswers = jsonObject.getJSONArray("answer");
						listAnswers=new ArrayList<HosiAnswer>();
						for (int i = 0; i < janswers.length(); i++) {
							JSONObject janswer=janswers.getJSONObject(i);
							HosiAnswer hosiAnswer=new HosiAnswer();
							hosiAnswer.setReplies(janswer.getString("replies"));
							hosiAnswer.setSubject(janswer.getString("subject"));
							hosiAnswer.setTid(janswer.getString("tid"));
							listAnswers.add(hosiAnswer);
						}
					} catch (Exception e) {
					}

					// Any "whole" value other than "1" treats "wholelist" as news entries; "1"
					// treats it as an array of linked parts with linkid, logo and name.
					if (!"1".equals(jsonObject.getString("whole"))) {
						//部分数据列表
						listMessageUnits=new ArrayList<MessageUnit>();
						// toHosiMessageJson is called twice, once to test for null and once to add
						// the entries, so the same string is parsed twice.
						if (json.toHosiMessageJson(jsonObject.getString("wholelist"))!=null) {
							listMessageUnits.addAll(json.toHosiMessageJson(jsonObject.getString("wholelist")));
						}


					}else {
						//全部数据列表
						try {
							JSONArray jhosis = jsonObject.getJSONArray("wholelist");
							listHosiWholelists=new ArrayList<HosiWholelist>();
							for (int i = 0; i < jhosis.length(); i++) {
								JSONObject hosis=jhosis.getJSONObject(i);
								HosiWholelist  hosiWholelist=new HosiWholelist();
								hosiWholelist.setLinkid(hosis.getString("linkid"));
								hosiWholelist.setLogo(hosis.getString("logo"));
								hosiWholelist.setName(hosis.getString("name"));
								listHosiWholelists.add(hosiWholelist);
							}

						} catch (Exception e) {
						}
					}
					// Menu tiles for initPrefecture; each entry's module later decides which
					// screen its tile opens.
					try {
						JSONArray jappmenus = jsonObject.getJSONArray("appmenu");
						listaAppmenus=new ArrayList<Appmenu>();
						for (int i = 0; i < jappmenus.length(); i++) {
							JSONObject japmenu=jappmenus.getJSONObject(i);
							Appmenu appmenu=new Appmenu();
							appmenu.setCatid(japmenu.getString("catid"));
							appmenu.setDescription(japmenu.getString("description"));
							appmenu.setIcon(japmenu.getString("icon"));
							appmenu.setModule(japmenu.getString("module"));
							appmenu.setName(japmenu.getString("name"));
							listaAppmenus.add(appmenu);
						}

					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// Cleared first so getData could start a new load once this one ends, whatever the
			// outcome.
			getDataTask = null;
			// A null message means no response or unparseable JSON; then only the dialog is
			// dismissed and the screen stays as inflated.
			if(message!=null){
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					scrollview_hosi_detail.setVisibility(View.VISIBLE);
					text_fra_ho_mes_runk_01.setText(getString(R.string.text_fra_ho_mes_runk_01)+"("+count_accept+")");
					text_fra_ho_mes_runk_02.setText(getString(R.string.text_fra_ho_mes_runk_02)+"("+count_fav+")");
					text_fra_ho_mes_runk_03.setText(getString(R.string.text_fra_ho_mes_runk_03)+"("+count_praise+")");
					imageLoader3.DisplayImage(hospital.getLogo(), img_hosi_detail_header, false);
					txt_hosi_detail_header.setText(hospital.getName());
					txt_hosi_detail_context.setText(hospital.getIntroduce());
					// Renders the parsed hospital types into the lin_hosi_type container, with
					// imageLoader supplying the images.
					HospitalTypeHelper.setType((LinearLayout) findViewById(R.id.lin_hosi_type), hospital.getHospitalTypes(), imageLoader, HospitalDetailActivity.this);
					initExper();
					initAnswer();
					initPrefecture();
					initPart();
					initMessage();
					// The share popup is built here, after the name, introduction, link and logo
					// are set, so it carries loaded values.
					initShare();
					img_collect.setVisibility(View.VISIBLE);
					// The star is made visible only after a successful load, so it cannot be
					// tapped before coll reflects the server's status.
					img_collect.setImageResource(coll!=0?R.mipmap.header_star_coll:R.mipmap.header_star_uncoll);
				}else if(code.equals(HttpCode.SERVICE_OUT)){
					outLogin();
				}
				super.onPostExecute(result);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}


		}
	}

	/**
	 * 初始化分享页面
	 */
	private void initShare() {
		// Screen size from dm, measured in init, is passed so the popup can size itself against
		// the display.
		popShare=new PopShare(this, ll_bodyer, dm.widthPixels, dm.heightPixels, hospital.getName(), hospital.getIntroduce(), hospital.getLinkurl(), hospital.getLogo());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化问答页面
	 */
	private void initAnswer() {
		// Each row opens KnowledgeDetailActivity with that answer's tid as "id"; errors on click
		// are swallowed.
		if (listAnswers!=null&&listAnswers.size()>0) {
			findViewById(R.id.lin_answer).setVisibility(View.VISIBLE);
			list_hosi_detail_answer=(MyListView) findViewById(R.id.list_hosi_detail_answer);
			hospitalAnswerAdapter=new HospitalAnswerAdapter(this, listAnswers);
			list_hosi_detail_answer.setAdapter(hospitalAnswerAdapter);
			list_hosi_detail_answer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("id", listAnswers.get(position).getTid());
						new IntentToOther(HospitalDetailActivity.this, KnowledgeDetailActivity.class, bundle);
					} catch (Exception e) {
					}
				}
			});

		}

	}

	/**
	 * 初始化资讯页面
	 */
	private void initMessage() {
		// Opening an entry passes its module and id plus the hospital mid as "mId", so the detail
		// screen knows which hospital it came from.
		if (listMessageUnits!=null&&listMessageUnits.size()>0) {
			findViewById(R.id.lin_message).setVisibility(View.VISIBLE);
			list_hosi_detail_message=(MyListView) findViewById(R.id.list_hosi_detail_message);
			messageAdapter=new MessageAdapter(this);
			messageAdapter.setList(listMessageUnits);
			list_hosi_detail_message.setAdapter(messageAdapter);
			list_hosi_detail_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("module",listMessageUnits.get(position).getModule());
						bundle.putString("id", listMessageUnits.get(position).getId());
						bundle.putSerializable("mId", hospital.getMid());
						new IntentToOther(HospitalDetailActivity.this, MessageDetailActivity.class, bundle);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * 初始化部门页面
	 */
	private void initPart() {
		// Each part row starts another HospitalDetailActivity with the part's linkid as "mid", so
		// parts can nest to any depth, each screen doing its own load.
		if (listHosiWholelists!=null&&listHosiWholelists.size()>0) {
			findViewById(R.id.lin_part).setVisibility(View.VISIBLE);
			list_hosi_detail_part=(MyListView)  findViewById(R.id.list_hosi_detail_part);
			hospitalPartAdapter=new HospitalPartAdapter(this, listHosiWholelists);
			list_hosi_detail_part.setAdapter(hospitalPartAdapter);
			list_hosi_detail_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						Bundle bundle =new Bundle();
						bundle.putString("mid", listHosiWholelists.get(position).getLinkid());
						new IntentToOther(HospitalDetailActivity.this, HospitalDetailActivity.class, bundle);
					} catch (Exception e) {
					}

				}
			});
		}
	}

	/**
	 * 初始化栏目页面
	 */
	private void initPrefecture() {
		// Lays menus out two per inflated row; the container is emptied first so a repeat call
		// does not stack rows.
		if (listaAppmenus!=null&&listaAppmenus.size()>0) {
			findViewById(R.id.lin_prefecture).setVisibility(View.VISIBLE);
			lin_prefecture_big=(LinearLayout) findViewById(R.id.lin_prefecture_big);
			lin_prefecture_big.removeAllViews();
			listLayoutPreSmall=new ArrayList<LinearLayout>();
			listImgPre=new ArrayList<ImageView>();
			listTxtTytle=new ArrayList<TextView>();
			listTxtSmall=new ArrayList<TextView>();

			// Rows are the menu count divided by two and rounded up; for example 5 menus give 2 +
			// 1 = 3 rows with 6 slots.
			int size= listaAppmenus.size()/2;
			if (listaAppmenus.size()%2!=0) {
				size=size+1;
			}
			for (int i = 0; i < size; i++) {
				View view=getLayoutInflater().inflate(R.layout.view_hosi_detail, null);
				// The separator view is hidden on the first row only, so separators appear between
				// rows and not above the first.
				if (i==0) {
					view.findViewById(R.id.view_hosi_prefecture).setVisibility(View.GONE);
				}else {
					view.findViewById(R.id.view_hosi_prefecture).setVisibility(View.VISIBLE);
				}

				listLayoutPreSmall.add((LinearLayout)view.findViewById(R.id.lin_prefecture_small_01));
				listLayoutPreSmall.add((LinearLayout)view.findViewById(R.id.lin_prefecture_small_02));

				listImgPre.add((ImageView)view.findViewById(R.id.img_hosi_prefecture_01));
				listImgPre.add((ImageView)view.findViewById(R.id.img_hosi_prefecture_02));

				listTxtTytle.add((TextView) view.findViewById(R.id.txt_hosi_prefecture_tytle_01));
				listTxtTytle.add((TextView) view.findViewById(R.id.txt_hosi_prefecture_tytle_02));

				listTxtSmall.add((TextView)view.findViewById(R.id.txt_hosi_prefecture_small_01));
				listTxtSmall.add((TextView)view.findViewById(R.id.txt_hosi_prefecture_small_02));

				lin_prefecture_big.addView(view);

			}
			// Only slots with a menu are made visible and filled; with 5 menus the sixth slot
			// keeps the state it has in the inflated layout.
			for (int i = 0; i < listaAppmenus.size(); i++) {
				final int posi=i;
				// posi is a final copy of i because the click listener must capture a fixed index.
				listLayoutPreSmall.get(i).setVisibility(View.VISIBLE);
				listLayoutPreSmall.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle =new Bundle();
						bundle.putString("catid", listaAppmenus.get(posi).getCatid());
						bundle.putString("module", listaAppmenus.get(posi).getModule());
						bundle.putString("name", listaAppmenus.get(posi).getName());
						bundle.putString("id", mid);
						bundle.putSerializable("hospital", hospital);
						// The module string picks the target screen: news, event, help or tech;
						// any other module only shows a toast.
						if ("news".equals(listaAppmenus.get(posi).getModule())) {
							new IntentToOther(HospitalDetailActivity.this, HosiNewsActivity.class, bundle);
						}else if ("event".equals(listaAppmenus.get(posi).getModule())) {
							new IntentToOther(HospitalDetailActivity.this, HosiEventActivity.class, bundle);
						}else if ("help".equals(listaAppmenus.get(posi).getModule())) {
							new IntentToOther(HospitalDetailActivity.this, HosiHelpActivity.class, bundle);
						}else if ("tech".equals(listaAppmenus.get(posi).getModule())) {
							new IntentToOther(HospitalDetailActivity.this, HosiTeachActivity.class, bundle);
						}else {
							comFunction.toastMsg(getString(R.string.toast_hosi_datail), HospitalDetailActivity.this);
						}
					}
				});

				// Scale type and rounding are set again before each icon, so imageLoader holds the
				// settings for menu icons.
				imageLoader.setType(ImageView.ScaleType.CENTER_INSIDE);
				imageLoader.setIS_ROUND(false, 0, false);
				imageLoader.DisplayImage(listaAppmenus.get(i).getIcon(), listImgPre.get(i), false);

				listTxtTytle.get(i).setText(listaAppmenus.get(i).getName());
				listTxtSmall.get(i).setText(listaAppmenus.get(i).getDescription());

			}
		}


	}

	/**
	 * 初始化专家页面
	 */
	private void initExper() {
		// Builds one pager page per four experts and fills avatars and names slot by slot.
		if (listExperts!=null&&listExperts.size()>0) {
			findViewById(R.id.lin_hosi_detail_exper).setVisibility(View.VISIBLE);
			pageViews = new ArrayList<View>();
			listImageButtons=new ArrayList<ImageButton>();
			// i is advanced only by the four ++i checks inside, so each pass consumes up to four
			// experts and i ends on a multiple of 4.
			for (int i = 0; i < listExperts.size(); ) {
				View view = getLayoutInflater().inflate(R.layout.view_pager_test, null);
				ImageButton btn_viewpager_test_01=(ImageButton) view.findViewById(R.id.btn_viewpager_test_01);
				ImageButton btn_viewpager_test_02=(ImageButton) view.findViewById(R.id.btn_viewpager_test_02);
				ImageButton btn_viewpager_test_03=(ImageButton) view.findViewById(R.id.btn_viewpager_test_03);
				ImageButton btn_viewpager_test_04=(ImageButton) view.findViewById(R.id.btn_viewpager_test_04);

				TextView txt_viewpager_name_01=(TextView) view.findViewById(R.id.txt_viewpager_name_01);
				TextView txt_viewpager_name_02=(TextView) view.findViewById(R.id.txt_viewpager_name_02);
				TextView txt_viewpager_name_03=(TextView) view.findViewById(R.id.txt_viewpager_name_03);
				TextView txt_viewpager_name_04=(TextView) view.findViewById(R.id.txt_viewpager_name_04);
				// After ++i, i is the 1-based number of the expert for this slot; a slot is filled
				// only while that expert exists, and names are cut by Regular.getLimitString with
				// limit 4.
				if ((++i) <= listExperts.size()) {//1
					listImageButtons.add(btn_viewpager_test_01);
					txt_viewpager_name_01.setText(Regular.getLimitString(4, listExperts.get(i-1).getName()));

				}
				if ((++i) <= listExperts.size()) {//2
					listImageButtons.add(btn_viewpager_test_02);
					txt_viewpager_name_02.setText(Regular.getLimitString(4, listExperts.get(i-1).getName()));

				}
				if ((++i) <= listExperts.size()) {//3
					listImageButtons.add(btn_viewpager_test_03);
					txt_viewpager_name_03.setText(Regular.getLimitString(4, listExperts.get(i-1).getName()));
				}
				if ((++i) <= listExperts.size()) {//4
					listImageButtons.add(btn_viewpager_test_04);
					txt_viewpager_name_04.setText(Regular.getLimitString(4, listExperts.get(i-1).getName()));

				}

				// 最后一页不足4位专家时隐藏空位
				if (i>listExperts.size()) {
					// Example with 6 experts: the second page fills slots 1 and 2, i ends at 8 >
					// 6, and 6 % 4 = 2 hides slots 3 and 4.
					int c=listExperts.size()%4;
					switch (c) {
					case 0:
						break;
					case 1:
						btn_viewpager_test_02.setVisibility(View.GONE);
						txt_viewpager_name_02.setVisibility(View.GONE);
						btn_viewpager_test_03.setVisibility(View.GONE);
						txt_viewpager_name_03.setVisibility(View.GONE);
						btn_viewpager_test_04.setVisibility(View.GONE);
						txt_viewpager_name_04.setVisibility(View.GONE);
						break;
					case 2:
						btn_viewpager_test_03.setVisibility(View.GONE);
						txt_viewpager_name_03.setVisibility(View.GONE);
						btn_viewpager_test_04.setVisibility(View.GONE);
						txt_viewpager_name_04.setVisibility(View.GONE);
						break;
					case 3:
						btn_viewpager_test_04.setVisibility(View.GONE);
						txt_viewpager_name_04.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
				// Each page is added whole, even when some of its slots were hidden above.
				pageViews.add(view);

			}
			// The adapter is set only after pageViews is complete, because MyAdapter reads its
			// size and views directly.
			viewPager=(ViewPager) findViewById(R.id.viewpager_hosi_exper);
			MyAdapter myAdapter = new MyAdapter();
			viewPager.setAdapter(myAdapter);
			viewPager.setCurrentItem(0);
			// Buttons were added in expert order, so button i belongs to listExperts.get(i);
			// avatars are loaded as rounded images by imageLoader2.
			for (int i = 0; i < listImageButtons.size(); i++) {
				final int pos=i;
				imageLoader2.setType(ImageView.ScaleType.FIT_XY);
				imageLoader2.setIS_ROUND(true, getResources().getDimensionPixelOffset(R.dimen.h_60dp), true);
				imageLoader2.DisplayImage(listExperts.get(i).getAvatar(), listImageButtons.get(i), false);
				listImageButtons.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", listExperts.get(pos).getId());
						new IntentToOther(HospitalDetailActivity.this, ExperDetailActivity.class, bundle);
					}
				});
			}
		}

	}

	/**
	 * 专家页面切换
	 */
	public class MyAdapter extends PagerAdapter {

		/**
		 * Removes the page view the pager gives back; the prebuilt view stays in pageViews and can
		 * be added again later.
		 */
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
			// Page count comes straight from pageViews, filled in initExper before the adapter is
			// attached.
			return pageViews.size();
		}

		/**
		 * Adds the prebuilt page for this position to the pager and returns that same view as the
		 * page's key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key, so a page
			// matches only its own view.
			return view == object;
		}

	}

}
