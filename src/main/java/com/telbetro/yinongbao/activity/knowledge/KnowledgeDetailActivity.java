/*
 * Shows one question from the knowledge section, with its photos, survey fields, answers, comments
 * and related questions, and lets the user favourite, share, report and reply to it. onCreate
 * hides the body and starts GetDataTask, which fetches the detail on a background thread and
 * parses it into the unit field. On success, its onPostExecute shows the body and then calls
 * initData and initShare, in that order. FocusTask toggles the favourite, and PostTask uploads an
 * answer or comment and then reloads through getData. Each task field is non-null only while that
 * task runs, which stops a second identical request from starting.
 */
package com.telbetro.yinongbao.activity.knowledge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.adapter.DetailListAdapter;
import com.telbetro.yinongbao.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeDetailExpertAdapter;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeDetailNormalAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogReport;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.helper.httpUtil;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.TextListUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.MyGridView;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks for the header, collect, share, answer and expert photo, and grid item
 * clicks for the question's images; the related-question list and the report button get separate
 * listeners.
 */
public class KnowledgeDetailActivity extends Activity implements
		OnClickListener, OnItemClickListener {
	private SPreferences sp;
	private DisplayMetrics dm;
	/**
	 * Static, so every open instance of this screen shares it; opening a related question starts
	 * another instance that overwrites it, which is why onResume and onActivityResult re-read it
	 * from this instance's own intent.
	 */
	public static String id = null;
	private ExperUnit mExperUnit = null;
	private KnowledgeUnit unit;
	private RelativeLayout rl_back;
	private LinearLayout lin_kno_bootem, lin_kno_detail_question,
			lin_kno_detail_comment, lin_kno_detail_relate;
	private ImageView img_collect, img_share, img_kno_detail_header,
			img_answer_photo;
	/**
	 * Favourite flag, set from the detail's "status" on load; a collect click flips it before
	 * sending the request, and every path where the request cannot go ahead or fails flips it
	 * back.
	 */
	private boolean IS_COLLECT = false;
	private TextView tv_title, tv_detail_title, tv_detail_name, tv_detail_date,
			tv_detail_area, text_kno_detail_crop_pattern,
			text_kno_detail_crop_position, text_kno_detail_crop_weather,
			text_kno_detail_crop_amp;
	private MyListView qListView, cListView, rListView;
	private LinearLayout lin_kno_detail_crop_pattern,
			lin_kno_detail_crop_position, lin_kno_detail_crop_weather,
			lin_kno_detail_crop_amp, lin_kno_detail_survey;
	private KnowledgeDetailExpertAdapter qAdatper;
	private KnowledgeDetailNormalAdapter tAdatper;
	private PopShare popShare;
	private MyGridView mGridView;
	private GVPhotoAdapter<String> adapter;
	private DialogWait pd;
	/**
	 * Set to true from "tidstatus" and "accepted" during loading and handed to the expert answers
	 * adapter; nothing in this class sets them back to false, so a reload keeps an earlier true.
	 */
	private boolean isPerson = false;
	private boolean isAccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_knowledge_detail);

		imageLoader = new ImageLoader(this);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		listMap = new ArrayList<HashMap<String, String>>();
		listFiles = new ArrayList<String>();

		sp = new SPreferences(this);
		pd = new DialogWait(this);
		dialogReport = new DialogReport(this, pd, sp);

		try {
			id = getIntent().getStringExtra("id");
		} catch (Exception e) {
		}
		try {
			mExperUnit = (ExperUnit) getIntent().getSerializableExtra("unit");
		} catch (Exception e) {
		}

		// initBodyer must run before the next two lines because it assigns ll_bodyer and
		// lin_kno_bootem; both stay hidden until a successful load makes them visible.
		initHeader();
		initBodyer();
		ll_bodyer.setVisibility(View.GONE);
		lin_kno_bootem.setVisibility(View.GONE);

		getData();
	}

	private LinearLayout ll_bodyer;

	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.tv_header_konwledge_detail));

		rl_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private ContainsEmojiEditText mEditText;

	private void initBodyer() {
		text_kno_detail_crop_pattern = (TextView) findViewById(R.id.text_kno_detail_crop_pattern);
		text_kno_detail_crop_position = (TextView) findViewById(R.id.text_kno_detail_crop_position);
		text_kno_detail_crop_weather = (TextView) findViewById(R.id.text_kno_detail_crop_weather);
		text_kno_detail_crop_amp = (TextView) findViewById(R.id.text_kno_detail_crop_amp);

		lin_kno_detail_crop_pattern = (LinearLayout) findViewById(R.id.lin_kno_detail_crop_pattern);
		lin_kno_detail_crop_position = (LinearLayout) findViewById(R.id.lin_kno_detail_crop_position);
		lin_kno_detail_crop_weather = (LinearLayout) findViewById(R.id.lin_kno_detail_crop_weather);
		lin_kno_detail_crop_amp = (LinearLayout) findViewById(R.id.lin_kno_detail_crop_amp);
		lin_kno_detail_survey = (LinearLayout) findViewById(R.id.lin_kno_detail_survey);
		lin_kno_bootem = (LinearLayout) findViewById(R.id.lin_kno_bootem);

		img_kno_detail_header = (ImageView) findViewById(R.id.img_kno_detail_header);
		ll_bodyer = (LinearLayout) findViewById(R.id.ll_bodyer);
		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		tv_detail_name = (TextView) findViewById(R.id.tv_detail_name);
		tv_detail_date = (TextView) findViewById(R.id.tv_detail_date);
		mGridView = (MyGridView) findViewById(R.id.gv_knowledge);
		tv_detail_area = (TextView) findViewById(R.id.tv_detail_area);
		img_collect = (ImageView) findViewById(R.id.img_collect);
		img_share = (ImageView) findViewById(R.id.img_share);
		img_answer_photo = (ImageView) findViewById(R.id.img_answer_photo);
		lin_kno_detail_question = (LinearLayout) findViewById(R.id.lin_kno_detail_question);
		lin_kno_detail_comment = (LinearLayout) findViewById(R.id.lin_kno_detail_comment);
		lin_kno_detail_relate = (LinearLayout) findViewById(R.id.lin_kno_detail_relate);
		qListView = (MyListView) findViewById(R.id.list_question);
		cListView = (MyListView) findViewById(R.id.list_comment);
		rListView = (MyListView) findViewById(R.id.list_view_relate);
		mEditText = (ContainsEmojiEditText) findViewById(R.id.edit_answer);

		// Tapping the input only runs the login check, and its result is not used here.
		mEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginCheck.isLogin(KnowledgeDetailActivity.this);
			}
		});
		img_collect.setOnClickListener(this);
		img_share.setOnClickListener(this);
		img_answer_photo.setOnClickListener(this);
		img_kno_detail_header.setOnClickListener(this);
		this.findViewById(R.id.btn_answer).setOnClickListener(this);
		lin_kno_detail_relate.setOnClickListener(this);
		mGridView.setOnItemClickListener(this);

		// Position indexes unit.getRelations(), the same list the related adapter is built from;
		// the tapped question opens in a new instance of this activity, and any exception such as
		// unit still being null is swallowed.
		rListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString(
							"id",
							unit.getRelations().get(position)
									.getId());

					new IntentToOther(KnowledgeDetailActivity.this,
							KnowledgeDetailActivity.class, bundle);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Needs unit to be loaded, so it is only called after a successful GetDataTask; until then
	 * popShare is null.
	 */
	private void initShare() {// 加载完毕数据之后
		popShare = new PopShare(this, ll_bodyer, dm.widthPixels,
				dm.heightPixels, unit.getTitle(), unit.getContent(),
				unit.getLinkurl(), unit.getAvatar());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The flag is flipped first, so focus() sends the new wanted state: a question that is not
		// favourited becomes true and sends "add".
		case R.id.img_collect:
			if (LoginCheck.isLogin(this)) {
				IS_COLLECT = !IS_COLLECT;
				focus();
			}

			break;
		case R.id.img_share:
			popShare.showPopupWindow();
			break;
		case R.id.img_kno_detail_header:// 专家详情
			Bundle bundle = new Bundle();
			bundle.putString("id", unit.getAuthorid());

			new IntentToOther(KnowledgeDetailActivity.this,
					ExperDetailActivity.class, bundle);

			break;
		// Shown only for identity "1" (see initData); opens the answer screen with the current
		// text and question id, and a matching result reloads the page in onActivityResult.
		case R.id.img_answer_photo:
			if (!LoginCheck.isLogin(this)) {
				break;
			}

			Intent it = new Intent(this, KnowledgeMyAnswerActivity.class);
			Bundle bundle1 = new Bundle();

			bundle1.putString("text", mEditText.getText().toString());
			bundle1.putString("tid", id);
			bundle1.putInt("type", KnowledgeMyAnswerActivity.FROM_KNO_DETAIL);

			it.putExtras(bundle1);
			this.startActivityForResult(it, RES_CODE);

			break;

		// Login is checked first, then non-blank text, and only then is the text posted through
		// PostTask.
		case R.id.btn_answer:
			if (!LoginCheck.isLogin(this)) {
				break;
			}

			if (check()) {
				post();
			}

			break;
		}

	}

	/**
	 * Blank or whitespace-only input shows a toast and blocks the post.
	 */
	private boolean check() {
		if (comFunction.isNullorSpace(mEditText.getText().toString())) {
			comFunction.toastMsg(
					getString(R.string.toast_knowledge_content_null), this);
			return false;
		}

		return true;
	}

	/**
	 * The grid is filled from the tiny URLs but the viewer gets the full-size list, so the tapped
	 * index assumes both lists are in the same order; the cast holds because GetDataTask stores an
	 * ArrayList.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 2);
			bundle.putInt("curPosition", arg2);
			bundle.putStringArrayList("image", (ArrayList<String>) unit
					.getUrls());

			new IntentToOther(KnowledgeDetailActivity.this,
					CheckImageActivity.class, bundle);
		} catch (Exception e) {
		}

	}

	private final int RES_CODE = 111;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Restores the shared static id from this instance's intent in case another instance
		// changed it.
		id = getIntent().getStringExtra("id");

		// The answer screen reports success with its RESULT_CODE; the input is then cleared and
		// the detail reloaded to show the new answer.
		if (requestCode == RES_CODE && resultCode == KnowledgeMyAnswerActivity.RESULT_CODE) {
			mEditText.setText("");
			getData();
		}
	}

	/**
	 * Counts how many of the four survey rows are hidden and hides the whole survey block only
	 * when all four are. Pattern and position are hidden when the value is "" or "0", since "0"
	 * ends with only those strings, while weather and amp use stringIsNotEmpty. Example: pattern
	 * "0", position "", weather empty, amp set gives i = 3, so the block shows with only the amp
	 * row.
	 */
	private void initSurvey() {
		int i = 0;
		if (!"0".endsWith(unit.getCrop_pattern())) {
			text_kno_detail_crop_pattern.setText(unit.getCrop_pattern());
			lin_kno_detail_crop_pattern.setVisibility(View.VISIBLE);

		} else {
			lin_kno_detail_crop_pattern.setVisibility(View.GONE);

			i++;
		}

		if (!"0".endsWith(unit.getCrop_position())) {
			text_kno_detail_crop_position.setText(unit.getCrop_position());
			lin_kno_detail_crop_position.setVisibility(View.VISIBLE);
		} else {
			lin_kno_detail_crop_position.setVisibility(View.GONE);

			i++;
		}

		if (Regular.stringIsNotEmpty(unit.getCrop_weather())) {
			text_kno_detail_crop_weather.setText(unit.getCrop_weather());
			lin_kno_detail_crop_weather.setVisibility(View.VISIBLE);
		} else {
			lin_kno_detail_crop_weather.setVisibility(View.GONE);

			i++;
		}

		if (Regular.stringIsNotEmpty(unit.getCrop_amp())) {
			text_kno_detail_crop_amp.setText(unit.getCrop_amp());
			lin_kno_detail_crop_amp.setVisibility(View.VISIBLE);
		} else {
			lin_kno_detail_crop_amp.setVisibility(View.GONE);
			i++;
		}

		if (i == 4) {
			lin_kno_detail_survey.setVisibility(View.GONE);
		} else {
			lin_kno_detail_survey.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs after onPostExecute has made the bottom bar visible, so this check can hide it again
	 * when the viewer is the question's author.
	 */
	private void initData() {
		if (unit.getAuthorid().trim()
				.equals(sp.getStringValues("memberId").trim())) {
			lin_kno_bootem.setVisibility(View.GONE);
		}

		// The same identity value "1" decides in PostTask whether the text goes to the answers or
		// the comments endpoint.
		if (sp.getSp().getString("identity", "").equals("1")) {
			img_answer_photo.setVisibility(View.VISIBLE);
		} else {
			img_answer_photo.setVisibility(View.GONE);
		}

		// The avatar is a square one eighth of the screen width, such as 135 px on a 1080 px wide
		// screen, and the loader is told to round it at that size.
		img_kno_detail_header.setLayoutParams(new LayoutParams(
				dm.widthPixels / 8, dm.widthPixels / 8));
		img_kno_detail_header.setScaleType(ScaleType.FIT_XY);
		imageLoader.setIS_ROUND(true, dm.widthPixels / 8, true);
		imageLoader.setIS_BIG(false);
		imageLoader.DisplayImage(unit.getAvatar(), img_kno_detail_header, false);
		initSurvey();
		tv_detail_name.setText(unit.getAuthor());
		tv_detail_area.setText(unit.getArea());
		tv_detail_date.setText(unit.getAddtime());
		tv_detail_title.setText(unit.getContent());
		// Grid cells are a quarter of the screen width, such as 270 px on a 1080 px screen.
		adapter = new GVPhotoAdapter<String>(this, unit.getUrls_tiny(),
				dm.widthPixels / 4, new ImageLoader(this));
		mGridView.setAdapter(adapter);
		img_collect.setVisibility(View.VISIBLE);
		img_collect
				.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll
						: R.mipmap.header_star_uncoll);

		// Each section is hidden when its list is empty; on every reload the adapters are rebuilt
		// from the newly parsed unit.
		if (unit.getAnswers().size() == 0) {
			lin_kno_detail_question.setVisibility(View.GONE);
		} else {
			lin_kno_detail_question.setVisibility(View.VISIBLE);

			qAdatper = new KnowledgeDetailExpertAdapter(this,
					unit.getAnswers(), dm.widthPixels, isPerson, isAccess, id,
					dialogReport);
			qListView.setAdapter(qAdatper);
		}

		if (unit.getComments().size() == 0) {
			lin_kno_detail_comment.setVisibility(View.GONE);
		} else {
			lin_kno_detail_comment.setVisibility(View.VISIBLE);
			tAdatper = new KnowledgeDetailNormalAdapter(this,
					unit.getComments(), dm.widthPixels, id, dialogReport);
			cListView.setAdapter(tAdatper);
		}

		// An empty relations list hides the whole related container; a non-empty one only makes
		// the list itself visible.
		if (unit.getRelations().size() == 0) {
			lin_kno_detail_relate.setVisibility(View.GONE);
		} else {
			rListView.setVisibility(View.VISIBLE);
			DetailListAdapter a = new DetailListAdapter(this,
					unit.getRelations());
			rListView.setAdapter(a);
		}

		// Set again on each load; the report dialog is given the question id with the type "wen".
		findViewById(R.id.tv_report).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (LoginCheck.isLogin(KnowledgeDetailActivity.this)) {
					dialogReport.showDialog(id, "wen", "");
				}
			}
		});

	}

	private DialogReport dialogReport;
	private GetDataTask getDataTask;

	/**
	 * Only one load runs at a time; a call while GetDataTask is active is dropped. Without a
	 * network it only toasts, so on first open the body stays hidden.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}

		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);

		}
	}

	private FocusTask focusTask;

	/**
	 * The click has already flipped IS_COLLECT. If a request is already running, or there is no
	 * network, the flip is undone so the flag matches the icon again; otherwise the new value
	 * picks "add" or "cancel".
	 */
	private void focus() {
		if (comFunction.isWiFi_3G(this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				if (IS_COLLECT) {
					focusTask.execute("add");
				} else {
					focusTask.execute("cancel");
				}

			} else {
				IS_COLLECT = !IS_COLLECT;
			}

		} else {
			IS_COLLECT = !IS_COLLECT;
			comFunction.toastMsg(getString(R.string.toast_net_link), this);

		}
	}

	/**
	 * Clears the stored user before handing off to the login flow; this is used whenever a reply
	 * carries the SERVICE_OUT code.
	 */
	private void outLogin() {
		sp.clearUser();
		LoginCheck.outLogin(this);
	}

	/**
	 * listMap holds the form fields as key/value maps built by getMap; listFiles is passed as the
	 * upload's file list, and this class only ever clears it.
	 */
	private List<HashMap<String, String>> listMap;
	private List<String> listFiles;
	private PostTask postTask;

	private void post() {
		if (comFunction.isWiFi_3G(this)) {
			if (postTask == null) {
				postTask = new PostTask();
				postTask.execute();
			}

		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);

		}

	}

	/**
	 * The parameters are built on the UI thread in onPreExecute and the action is appended in the
	 * background from the execute argument. IS_COLLECT is corrected in doInBackground and read in
	 * onPostExecute to draw the icon.
	 */
	private class FocusTask extends AsyncTask<String, Void, Void> {
		private String message = null, code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();

			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString(
					"memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("module", "thread"));

		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is "add" or "cancel", as chosen in focus().
			paramsList.add(new HttpPostUnit("action", params[0]));
			String requery = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					KnowledgeDetailActivity.this);
			System.out.println("requery: " + requery);

			// No reply: the optimistic flip is undone, and message stays null, so onPostExecute
			// shows the network toast.
			if (requery == null) {
				IS_COLLECT = !IS_COLLECT;
				return null;
			}

			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");

				String data = jobj.getString("data");
				// Any "data" other than "1" means the server did not apply the change, so the flag
				// goes back to its state before the click.
				if (!data.equals("1")) {
					IS_COLLECT = !IS_COLLECT ? true : false;
				}

			} catch (Exception e) {
				IS_COLLECT = !IS_COLLECT;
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

			if (message != null) {
				// On SERVICE_OUT the user is logged out and the icon is left unchanged.
				if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();// 用户重新登录。
				} else {
					img_collect
							.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll
									: R.mipmap.header_star_uncoll);
					comFunction.toastMsg(message, KnowledgeDetailActivity.this);
				}

			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeDetailActivity.this);

			}

			super.onPostExecute(result);
		}

	}

	private ImageLoader imageLoader; // 图片加载类

	/**
	 * Fetches and parses the whole detail into a new KnowledgeUnit off the UI thread. Any
	 * exception clears message, and onPostExecute then treats the load as a network failure. unit
	 * is replaced as soon as parsing starts, so a failure part-way leaves a partly filled unit but
	 * no views are refreshed.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null, code, state;
		private JSONObject jobj, jobj_data;
		private JSONArray jArray_url, jArray_url_tiny, jArray_answers,
				jArray_comment, jArray_relate;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();

			paramsList = new ArrayList<HttpPostUnit>();
			// This endpoint takes the question id as "tId", while the favourite call uses "Id".
			paramsList.add(new HttpPostUnit("tId", id));
			paramsList.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			paramsList.add(new HttpPostUnit("token", sp
					.getStringValues("token")));
			paramsList.add(new HttpPostUnit("mpublic", "mpublic"));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(
					"Wen/get_wen_question_detail", paramsList,
					KnowledgeDetailActivity.this);
			Log.i("null", "==>" + requery);
			if (requery == null) {
				return null;
			}

			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");

				// Only the success code is parsed; any other code keeps the message for
				// onPostExecute, which either logs out or shows it.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {// 成功
					jobj_data = new JSONObject(jobj.getString("data"));
					state = jobj_data.getString("status"); // 是否收藏
					unit = new KnowledgeUnit();

					if ("1".equals(jobj_data.getString("tidstatus"))) {
						isPerson = true;
					}

					if ("1".equals(jobj_data.getString("accepted"))) {
						isAccess = true;
					}

					unit.setArea(jobj_data.getString("area"));
					unit.setCrop_weather(jobj_data.getString("crop_weather"));
					unit.setCrop_position(jobj_data.getString("crop_position"));
					unit.setCrop_pattern(jobj_data.getString("crop_pattern"));
					unit.setCrop_amp(jobj_data.getString("crop_amp"));
					unit.setAvatar(jobj_data.getString("avatar"));
					unit.setTid(jobj_data.getString("id"));
					unit.setTitle(jobj_data.getString("title"));
					unit.setAuthor(jobj_data.getString("author"));
					unit.setAuthorid(jobj_data.getString("authorid"));
					unit.setFid(jobj_data.getString("fid"));
					unit.setType(jobj_data.getString("type"));
					unit.setAddtime(jobj_data.getString("addtime"));
					unit.setViews(jobj_data.getString("views"));
					unit.setReplies(jobj_data.getString("replies"));
					unit.setName(jobj_data.getString("name"));
					unit.setContent(jobj_data.getString("content"));
					unit.setLinkurl(jobj_data.getString("linkurl"));

					unit.setComments_count(jobj_data
							.getString("comments_count"));

					// A missing or malformed "urls" throws and aborts the whole parse, unlike
					// "urls_tiny" below, which falls back to an empty list.
					jArray_url = new JSONArray(jobj_data.getString("urls"));
					List<String> urls = new ArrayList<String>();
					for (int i = 0; i < jArray_url.length(); i++) {
						urls.add(jArray_url.getString(i));
					}
					unit.setUrls(urls);

					List<String> urlTinys = new ArrayList<String>();
					try {
						jArray_url_tiny = new JSONArray(
								jobj_data.getString("urls_tiny"));
						for (int i = 0; i < jArray_url_tiny.length(); i++) {
							urlTinys.add(jArray_url_tiny.getString(i));
						}

					} catch (Exception e) {

					}

					unit.setUrls_tiny(urlTinys);

					jArray_answers = new JSONArray(
							jobj_data.getString("answers"));
					List<KnowledgeAnswersUnit> un_as = new ArrayList<KnowledgeAnswersUnit>();
					for (int i = 0; i < jArray_answers.length(); i++) {
						KnowledgeAnswersUnit u = new KnowledgeAnswersUnit();
						u.setId(jArray_answers.getJSONObject(i).getString("id"));
						u.setAuthor(jArray_answers.getJSONObject(i).getString(
								"author"));
						u.setAuthorid(jArray_answers.getJSONObject(i)
								.getString("authorid"));
						u.setAddtime(jArray_answers.getJSONObject(i)
								.getString("addtime"));
						u.setContent(jArray_answers.getJSONObject(i)
								.getString("content"));
						u.setName(jArray_answers.getJSONObject(i).getString(
								"name"));
						u.setAvatar(jArray_answers.getJSONObject(i).getString(
								"avatar"));
						u.setGroupname(jArray_answers.getJSONObject(i)
								.getString("groupname"));
						u.setPid(jArray_answers.getJSONObject(i)
								.getString("pid"));
						u.setMid(jArray_answers.getJSONObject(i).getString(
								"mid"));
						u.setComefrom(jArray_answers.getJSONObject(i)
								.getString("comefrom"));

						// Each answer carries its own image list, parsed the same way as the
						// question's.
						JSONArray a = new JSONArray(jArray_answers
								.getJSONObject(i).getString("urls"));
						List<String> r = new ArrayList<String>();
						for (int j = 0; j < a.length(); j++) {
							r.add(a.getString(j));
						}
						u.setUrls(r);

						u.setDiggtimes(jArray_answers.getJSONObject(i)
								.getString("diggtimes"));
						// Answers read "isbest" as an int and store it as text, such as 1 becoming
						// "1"; comments read it directly as a string.
						u.setIsbest(jArray_answers.getJSONObject(i).getInt(
								"isbest")
								+ "");

						// Each follow-up entry adds its content and its utype at the same index of
						// two parallel lists.
						JSONArray list = new JSONArray(jArray_answers
								.getJSONObject(i).getString("add_wenlist"));
						List<String> addWenList = new ArrayList<String>();

						List<String> utype = new ArrayList<String>();
						for (int j = 0; j < list.length(); j++) {
							addWenList.add(list.getJSONObject(j).getString(
									"content"));

							utype.add(list.getJSONObject(j)
									.getString("utype"));
						}
						u.setAdd_wenlist(addWenList);
						u.setChooList(utype);

						un_as.add(u);
					}
					unit.setAnswers(un_as);

					jArray_comment = new JSONArray(
							jobj_data.getString("comments"));
					List<KnowledgeAnswersUnit> un_cs = new ArrayList<KnowledgeAnswersUnit>();

					for (int i = 0; i < jArray_comment.length(); i++) {
						KnowledgeAnswersUnit u = new KnowledgeAnswersUnit();
						u.setId(jArray_comment.getJSONObject(i).getString("id"));
						u.setAuthor(jArray_comment.getJSONObject(i).getString(
								"author"));
						u.setAddtime(jArray_comment.getJSONObject(i).getString(
								"addtime"));
						u.setAuthorid(jArray_comment.getJSONObject(i)
								.getString("authorid"));
						u.setContent(jArray_comment.getJSONObject(i)
								.getString("content"));
						u.setIsbest(jArray_comment.getJSONObject(i).getString(
								"isbest"));
						u.setName(jArray_comment.getJSONObject(i).getString(
								"name"));
						u.setAvatar(jArray_comment.getJSONObject(i).getString(
								"avatar"));
						u.setGroupname(jArray_comment.getJSONObject(i)
								.getString("groupname"));
						u.setPid(jArray_comment.getJSONObject(i)
								.getString("pid"));
						// Comments carry no images, so each gets an empty list so adapters can
						// read it safely.
						u.setUrls(new ArrayList<String>());

						un_cs.add(u);
					}

					unit.setComments(un_cs);

					jArray_relate = new JSONArray(
							jobj_data.getString("relations"));
					List<TextListUnit> relations = new ArrayList<TextListUnit>();
					for (int i = 0; i < jArray_relate.length(); i++) {
						TextListUnit u = new TextListUnit();
						// Relations use "tid" as the id and "subject" as the text; the related
						// click handler passes this id to the next instance.
						u.setId(jArray_relate.getJSONObject(i).getString("tid"));
						u.setText(jArray_relate.getJSONObject(i).getString(
								"subject"));
						relations.add(u);
					}
					unit.setRelations(relations);
				}
			} catch (Exception e) {
				// Even if code and message were already read, a parse error after them is reported
				// as a network failure.
				message = null;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so a later getData() can start a new load.
			getDataTask = null;

			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// A "status" of "1" means the question is already favourited; initData then
					// draws the icon from this flag.
					if (state.equals("1")) {// 已经收藏为true
						IS_COLLECT = true;
					} else {
						IS_COLLECT = false;
					}

					// Showing the body must come before initData, which may hide the bottom bar
					// again for the question's own author.
					ll_bodyer.setVisibility(View.VISIBLE);
					lin_kno_bootem.setVisibility(View.VISIBLE);
					initData();
					initShare();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					comFunction.toastMsg(message,
							KnowledgeDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeDetailActivity.this);
			}

			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds the form fields on the UI thread, uploads them to the answers or comments endpoint by
	 * identity, and reloads the detail on success.
	 */
	private class PostTask extends AsyncTask<Void, Void, Void> {
		private String message = null, code;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The form fields are appended to listMap here, after clearing any left from an earlier
			// post. listMap and listFiles are also cleared after a successful post.
			listMap.clear();
			initOtherList();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String re = null;
			// The endpoint is chosen by identity, the same value that shows the photo answer
			// button.
			if (sp.getSp().getString("identity", "").equals("1")) {
				re = httpUtil.uploads(listMap, listFiles,
						getString(R.string.app_web_url)
								+ "Wen/add_wen_question_answers?",
						KnowledgeDetailActivity.this);
			} else {
				re = httpUtil.uploads(listMap, listFiles,
						getString(R.string.app_web_url)
								+ "Wen/add_wen_question_comments?",
						KnowledgeDetailActivity.this);
			}
			Log.i("qqww", "==>" + re);
			try {
				// A null or unparseable reply throws here and is caught, leaving message null, so
				// onPostExecute shows the network toast.
				jobj = new JSONObject(re);
				code = jobj.getString("code");
				message = jobj.getString("message");

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			postTask = null;

			if (message != null) {
				comFunction.toastMsg(message, KnowledgeDetailActivity.this);

				// On success the input and both upload lists are cleared and the detail is
				// reloaded so the new entry appears.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					mEditText.setText("");

					listMap.clear();
					listFiles.clear();

					getData();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				}

			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						KnowledgeDetailActivity.this);

			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Adds five fields in order: content, tId, userName, userId and token, the last three read
	 * straight from the stored preferences.
	 */
	private void initOtherList() {
		listMap.add(getMap("content", mEditText.getText().toString()));
		listMap.add(getMap("tId", id));
		listMap.add(getMap("userName", sp.getSp().getString("username", "")));
		listMap.add(getMap("userId", sp.getSp().getString("memberId", "")));
		listMap.add(getMap("token", sp.getSp().getString("token", "")));
	}

	/**
	 * Each field is its own two-entry map, such as {key=tId, value=<question id>}, for
	 * httpUtil.uploads to read.
	 */
	private HashMap<String, String> getMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}

	/**
	 * On a touch down that lands outside the focused input, the soft keyboard is hidden before
	 * normal dispatch. Other actions go to the window first and fall back to onTouchEvent when it
	 * does not consume them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {// 在dispatchTouchEvent中实现隐藏键盘。
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Only a focused ContainsEmojiEditText counts. Its window rectangle is compared with strict
	 * inequalities, so a touch exactly on an edge counts as outside. Example: a field at left 0,
	 * top 1500, 1080 wide and 120 high keeps the keyboard for y = 1550 but hides it for y = 1400.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof ContainsEmojiEditText)) {// 这里通过判断是EditText来做的隐藏，多个的话，不是这样的啊。

			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the shared static id on every return to this screen, for example after a
		// related question opened in another instance replaced it.
		id = getIntent().getStringExtra("id");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the onResume call so the analytics library can time this screen.
		MobclickAgent.onPause(this);
	}
}
