/*
 * Shows one message item fetched from the server by the id and module passed in the launching
 * intent, with a favourite toggle, sharing, a text-size dialog, a short comment list and a reply
 * box. onCreate binds the views first and only then starts GetDataTask. When the detail loads,
 * GetDataTask fills the header and web content and sets the favourite icon, points the comment
 * adapter at the item, starts GetDataFootTask for comments and builds the share popup. The tasks
 * share catId, IS_COLLECT, pageCount and the single wait dialog pd. Each stored task field is
 * cleared in onPostExecute, so a new request can start only after the previous one of its kind has
 * finished.
 */
package com.telbetro.yinongbao.activity.message;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.message.MesAnserAdapter;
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
import com.telbetro.yinongbao.unit.message.MesComments;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the favourite, share and text-size icons, routed by view
 * id in onClick.
 */
public class MessageDetailActivity extends Activity implements OnClickListener {
	// 参数
	private String id = "";
	/**
	 * Sent with the detail and favourite requests and the reply-list launch; "blog" makes the
	 * comment adapter use expert mode.
	 */
	private String module = "";
	/**
	 * Empty until the detail response supplies "catid", so the comment, reply and reply-list calls
	 * only carry a real value after GetDataTask succeeds.
	 */
	private String catId = "";
	private WebHelper webHelper;
	private SPreferences sp;
	/**
	 * Non-null while a detail load is running; getData checks it to block a second load, and
	 * GetDataTask clears it when it finishes.
	 */
	@SuppressWarnings("unused")
	private GetDataTask getDataTask;
	private DisplayMetrics dm;
	// 是否收藏
	private boolean IS_COLLECT = false;
	// 收藏
	@SuppressWarnings("unused")
	private FocusTask focusTask;
	/**
	 * Non-null while a comment load is running; getFootData skips the request while it is set.
	 */
	private GetDataFootTask getDataFootTask;
	// 标题
	private RelativeLayout rl_back;
	private TextView tv_title;
	// 评论
	private LinearLayout lin_mess_detail;
	private LinearLayout lin_edit_01;
	private LinearLayout lin_edit_02;
	private TextView text_edit_cancle;
	private TextView text_edit_send;
	private ContainsEmojiEditText edit_input_01;
	private ContainsEmojiEditText edit_input_02;
	private int screenHeight = 0;
	private int keyHeight = 0;
	/**
	 * Page number sent with the comment request. Page 1 clears the adapter first, and PostTask
	 * resets it to 1 before reloading comments after a reply.
	 */
	private int pageCount = 1;

	private LinearLayout ll_bodyer;

	private TextView tv_detail_title, tv_detail_date;
	private ImageView img_collect, img_share, img_size;

	private WebView mWebView;
	/**
	 * Created only at the end of GetDataTask, so the text-size icon does nothing until the first
	 * detail request has returned.
	 */
	private DialogWebSite dialogWebSite;
	// 分享
	private PopShare popShare;
	/**
	 * Parsed detail; initShare reads its title, description, link and thumbnail, so the share
	 * popup only exists after a successful load.
	 */
	private MessageUnit unit;
	// 回复
	private MesAnserAdapter adapter;
	@SuppressWarnings("unused")
	private List<MesComments> list_data;
	private MyListView list_view_mes;
	private Button btn_view_mes;
	private LinearLayout lin_view_mes_foot;
	/**
	 * One wait dialog shared by every task; each onPostExecute dismisses it only if it is still
	 * showing.
	 */
	private DialogWait pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_message_detail);

		sp = new SPreferences(this);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Missing extras leave id and module null rather than stopping the screen from opening.
		try {
			id = getIntent().getStringExtra("id");
			module = getIntent().getStringExtra("module");
			Log.i("module", "==>"+module);
		} catch (Exception e) {

		}
		pd = new DialogWait(this);

		// 初始化
		initHeader();
		// Order matters: initBodyer finds mWebView before initWeb wraps it, and initMes creates
		// the adapter that GetDataTask configures, so getData has to run last.
		initBodyer();
		initWeb();
		initSend();
		initMes();
		getData();

	}
	
	/**
	 * Creates the text-size dialog around the page's WebView and anchors it to the bottom-right
	 * corner at full opacity, with no dimming of the content behind it.
	 */
	private void initDialogWeb(){
		dialogWebSite = new DialogWebSite(this, R.style.dialog, mWebView);
		Window dialogWindow = dialogWebSite.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 1;
		lp.dimAmount = 0.0f;
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		dialogWebSite.onWindowAttributesChanged(lp);
	}

	private void initMes() {
		lin_view_mes_foot = (LinearLayout) findViewById(R.id.lin_view_mes_foot);
		list_view_mes = (MyListView) findViewById(R.id.list_view_mes);
		// The list is disabled so its rows do not react; the full comment list is opened through
		// btn_view_mes instead.
		list_view_mes.setEnabled(false);
		btn_view_mes = (Button) findViewById(R.id.btn_view_mes);
		// Opens ReplyListActivity with id, catId and module. catId is only filled once the detail
		// has loaded.
		btn_view_mes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				bundle.putString("catId", catId);
				bundle.putString("module", module);
				new IntentToOther(MessageDetailActivity.this,
						ReplyListActivity.class, bundle);
			}
		});

		// The adapter gets the screen width from dm, so dm must already be measured in onCreate.
		adapter = new MesAnserAdapter(MessageDetailActivity.this, dm.widthPixels);
		list_view_mes.setAdapter(adapter);
	}

	// 退出
	private void outLogin() {
		// Drops the stored user first, then hands over to LoginCheck. Both the detail and
		// favourite tasks call this when the server returns SERVICE_OUT.
		sp.clearUser();
		LoginCheck.outLogin(MessageDetailActivity.this);
	}

	/**
	 * Sets up two input rows: row 01 is a non-focusable placeholder, and row 02 is the real editor
	 * with cancel and send.
	 */
	private void initSend() {
		lin_mess_detail = (LinearLayout) findViewById(R.id.lin_mess_detail);
		lin_edit_01 = (LinearLayout) findViewById(R.id.lin_edit_01);
		lin_edit_02 = (LinearLayout) findViewById(R.id.lin_edit_02);
		// 取消
		text_edit_cancle = (TextView) findViewById(R.id.text_edit_cancle);
		text_edit_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only hides the keyboard; the keyboard listener below then swaps row 01
				// back in.
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) MessageDetailActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});

		edit_input_01 = (ContainsEmojiEditText) findViewById(R.id.edit_input_01);
		// With focus off, a tap on row 01 reaches the click listener and does not open the
		// keyboard on the placeholder.
		edit_input_01.setFocusable(false);
		edit_input_02 = (ContainsEmojiEditText) findViewById(R.id.edit_input_02);
		edit_input_01.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a logged-in user, swaps to row 02 with an empty editor, focuses it and
				// toggles the soft keyboard.
				if (LoginCheck.isLogin(MessageDetailActivity.this)) {
					lin_edit_01.setVisibility(View.GONE);
					lin_edit_02.setVisibility(View.VISIBLE);
					edit_input_02.setText("");
					edit_input_02.setFocusable(true);
					edit_input_02.setFocusableInTouchMode(true);
					edit_input_02.requestFocus();
					edit_input_02.requestFocusFromTouch();
					edit_input_02.performClick();
					InputMethodManager inputManager = (InputMethodManager) edit_input_02
							.getContext().getSystemService(INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		// Keeps the rows in step with the keyboard: showing it switches to row 02, and hiding it
		// always goes back to row 01.
		SoftKeyBoardListener.setListener(MessageDetailActivity.this,
				new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
					@Override
					public void keyBoardShow(int height) {
						// The check stops the editor from being cleared again when the click
						// handler above already switched rows and opened the keyboard.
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
						lin_edit_01.setVisibility(View.VISIBLE);
						lin_edit_02.setVisibility(View.GONE);
					}
				});

		// 发送
		text_edit_send = (TextView) findViewById(R.id.text_edit_send);
		// Needs non-empty text and a logged-in user to start PostTask; empty text shows a prompt
		// toast instead.
		text_edit_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送
				if (Regular.stringIsNotEmpty(edit_input_02.getText().toString())) {
					if (LoginCheck.isLogin(MessageDetailActivity.this)) {
						PostTask post = new PostTask();
						post.execute();
					}
				} else {
					comFunction.toastMsg(getString(R.string.toast_exh_detals),
							MessageDetailActivity.this);
				}
			}
		});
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

		tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
		tv_detail_date = (TextView) findViewById(R.id.tv_detail_date);
		// 收藏 分享
		img_collect = (ImageView) findViewById(R.id.img_collect);
		img_share = (ImageView) findViewById(R.id.img_share);
		img_collect.setOnClickListener(this);
		img_share.setOnClickListener(this);

		// The WebView found here is both the article body and the target of the text-size dialog.
		mWebView = (WebView) findViewById(R.id.webview);
		img_size = (ImageView) findViewById(R.id.img_size);
		img_size.setOnClickListener(this);
	}

	private void initWeb() {
		webHelper = new WebHelper(mWebView);
	}

	/**
	 * Runs only with a network connection and only when no detail load is in progress; otherwise
	 * it shows the network toast.
	 */
	private void getData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MessageDetailActivity.this);
		}
	}

	/**
	 * Same guard as getData, using getDataFootTask. It is called after a successful detail load
	 * and again after a reply is posted.
	 */
	private void getFootData() {
		if (comFunction.isWiFi_3G(this)) {
			if (getDataFootTask == null) {
				getDataFootTask = new GetDataFootTask();
				getDataFootTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MessageDetailActivity.this);
		}
	}

	// 分享
	private void initShare() {
		// 分享
		popShare = new PopShare(MessageDetailActivity.this, ll_bodyer,
				dm.widthPixels, dm.heightPixels, unit.getTitle(),
				unit.getDescription(), unit.getLinkurl(), unit.getThumb());
	}
	
	// 收藏
	private void focus() {
		// onClick has already flipped IS_COLLECT, so the new state picks the action. For example,
		// false becomes true and the task is sent "add".
		if (comFunction.isWiFi_3G(MessageDetailActivity.this)) {
			if (focusTask == null) {
				focusTask = new FocusTask();
				if (IS_COLLECT) {
					focusTask.execute("add");
				} else {
					focusTask.execute("cancel");
				}
			}
		} else {
			// No request was sent, so the tap's flip is undone to keep the flag matching the icon.
			IS_COLLECT = !IS_COLLECT;
			comFunction.toastMsg(getString(R.string.toast_net_link),
					MessageDetailActivity.this);
		}
	}

	/**
	 * Share and text size act only once their objects exist. Both are built after the detail
	 * request returns, and the share popup only on success.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 收藏
		case R.id.img_collect:
			if (LoginCheck.isLogin(MessageDetailActivity.this)) {
				// The flag is flipped before the request. FocusTask or the offline branch in
				// focus() flips it back if the change does not take effect.
				IS_COLLECT = !IS_COLLECT;
				focus();
			}
			break;
		// 分享
		case R.id.img_share:
			if (popShare != null) {
				popShare.showPopupWindow();
			}
			break;
		// 字体大小
		case R.id.img_size:
			if (dialogWebSite != null) {
				dialogWebSite.show();
			}
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------------------------
	/**
	 * 服务
	 */

	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Request and response state for a single run; AsyncTask instances run only once, so
		 * getData creates a new task each time.
		 */
		private List<HttpPostUnit> paramsList;
		private String requery = null;
		private JSONObject jobj;
		private String message = null;
		private String code = null;
		private String state = null;
		private JSONObject jobj_data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The body and input row stay hidden until a successful response shows them again in
			// onPostExecute.
			ll_bodyer.setVisibility(View.GONE);
			lin_edit_01.setVisibility(View.GONE);
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getSp().getString("token", "")));
			paramsList.add(new HttpPostUnit("module", module));
			paramsList.add(new HttpPostUnit("isdark", DarkHelper.getDarkString(MessageDetailActivity.this)));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Returns null when no response arrives; message then stays null and onPostExecute
			// shows the network toast.
			requery = comFunction.getDataFromServer("Mpublic/mpublic_module_detail", paramsList, MessageDetailActivity.this);
			System.out.println("==>mess+requery: " + requery);
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// 获取成功
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						JSONArray array = new JSONArray(jobj.getString("data"));
						// Only the first element of "data" is used. An empty array throws, and
						// that lands in the catch below.
						jobj_data = array.getJSONObject(0);
						// 首先判断
						if (jobj_data == null) {
							return null;
						}
						// 获取收藏
						state = jobj_data.getString("favstatus");
						// 绑定数据
						unit = new MessageUnit();
						unit.setTitle(jobj_data.getString("title"));
						unit.setAddtime(jobj_data.getString("addtime"));
						unit.setDescription(jobj_data.getString("description"));
						unit.setIntroduce(jobj_data.getString("content"));
						unit.setThumb(jobj_data.getString("thumb"));
						unit.setLinkurl(jobj_data.getString("linkurl"));
						List<String> lt = new ArrayList<String>();
						lt.add(jobj_data.getString("thumb"));
						unit.setPic_urls(lt);
						// catId is set last, after every other required key has been read, so a
						// missing key leaves it unchanged.
						catId = jobj_data.getString("catid");
					}
				} catch (JSONException e) {
					message = null;
					e.printStackTrace();
				} catch (Exception e) {
					message = null;
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so getData can run again even if a later step fails.
			getDataTask = null;
			if (message != null) {
				// The response reads code before message, so a non-null message means code is also
				// set. A null message covers no response, unparsable JSON and an incomplete detail,
				// and all get the network toast.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					tv_detail_title.setText(unit.getTitle());
					tv_detail_date.setText(unit.getAddtime());
					webHelper.setContent(unit.getIntroduce());
					ll_bodyer.setVisibility(View.VISIBLE);
					lin_edit_01.setVisibility(View.VISIBLE);
					// 放入数据
					if (state.equals("1")) {
						IS_COLLECT = true;
					} else {
						IS_COLLECT = false;
					}
					img_collect.setImageResource(IS_COLLECT ? R.mipmap.header_star_coll
							: R.mipmap.header_star_uncoll);
					// 专家需要
					if ("blog".equals(module)) {
						// Expert mode keys comments by id alone; other modules use catId and id
						// joined by an underscore, so catId "12" and id "345" give "12_345".
						adapter.setModule("expert");
						adapter.setID(id);
					} else{
						adapter.setModule("news");
						adapter.setID(catId+"_"+id);
						
					}
					// 获取评论
					getFootData();
					// 初始化分享
					initShare();
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// token过期重登
					outLogin();
				} else {
					comFunction.toastMsg(message, MessageDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						MessageDetailActivity.this);
			}
			// Dismissed on every outcome. The text-size dialog is then built whether or not the
			// load succeeded.
			if(pd.isShowing()){
				pd.dismiss();
			}
			initDialogWeb();
			super.onPostExecute(result);
		}

	}

	/**
	 * Loads one page of comments for the preview list and returns the number of entries in the
	 * response array.
	 */
	private class GetDataFootTask extends AsyncTask<Void, Void, Integer> {

		private List<HttpPostUnit> paramsList;
		private String requery = null;
		private JSONObject jobj;
		private String message = null;
		private String code = null;
		private JSONArray jArray_questions;
		/**
		 * Stays 0 unless a successful response with a "data" array is parsed, so onPostExecute
		 * only fills the list when comments arrived.
		 */
		int size = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 clears the old comments and hides the footer until new ones arrive. Later
			// pages set a different dialog type and show the dialog.
			if (pageCount == 1) {
				adapter.clearList();
				lin_view_mes_foot.setVisibility(View.GONE);
				pd.setType(1144);
			} else {
				pd.setType(3344);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("catId", catId));
			paramsList.add(new HttpPostUnit("action", "detail"));
		}

		@SuppressWarnings("unused")
		@Override
		protected Integer doInBackground(Void... params) {
			// Added after the "detail" action from onPreExecute, so the request carries both
			// action entries in that order.
			paramsList.add(new HttpPostUnit("action", "all"));
			requery = comFunction.getDataFromServer("News/get_pushMessage_comments", paramsList,
					MessageDetailActivity.this);
			System.out.println("requery: ==>0011:" + requery);
			// 连接成功
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
					// 获取成功
					if (code.equals(HttpCode.SERVICE_SUCCESS)) {
						// optJSONArray gives null when "data" is missing or not an array, and the
						// length call then throws into the catch below.
						jArray_questions = jobj.optJSONArray("data");
						list_data = new ArrayList<MesComments>();
						size = jArray_questions.length();

						for (int i = 0; i < size; i++) {
							MesComments mesCom = new MesComments();
							mesCom.setAvatar(jArray_questions.getJSONObject(i).getString("avatar"));
							mesCom.setContent(jArray_questions.getJSONObject(i).getString("content"));
							mesCom.setCreat_at(jArray_questions.getJSONObject(i).getString("creat_at"));
							mesCom.setUserid(jArray_questions.getJSONObject(i).getString("userid"));
							mesCom.setUsername(jArray_questions.getJSONObject(i).getString("username"));
							mesCom.setArea(jArray_questions.getJSONObject(i).getString("area"));
							mesCom.setId(jArray_questions.getJSONObject(i).getString("id"));
							mesCom.setSupport(jArray_questions.getJSONObject(i).getString("support"));
							mesCom.setIs_zan(false);
							list_data.add(mesCom);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return size;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so that the reload after a posted reply can start a new request.
			getDataFootTask = null;
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// An empty page leaves the footer and the "view all" button hidden, and the
					// list cleared on page 1 stays empty.
					if (size > 0) {
						adapter.setList(list_data);
						lin_view_mes_foot.setVisibility(View.VISIBLE);
						btn_view_mes.setVisibility(View.VISIBLE);
					}
					
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						MessageDetailActivity.this);
			}
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}

	}
	
	/**
	 * Sends "add" or "cancel" to the favourite endpoint. The result decides whether IS_COLLECT
	 * keeps the state set by the tap.
	 */
	private class FocusTask extends
	AsyncTask<String, Void, Void> {
		
		private List<HttpPostUnit> paramsList;
		private String requery = null;
		private JSONObject jobj;
		private String message = null;
		private String code = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id",
					id));
			paramsList.add(new HttpPostUnit("userId", sp
					.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp
					.getSp().getString("token", "")));
			paramsList.add(new HttpPostUnit("module", module));
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// The action comes from execute(), after the shared id, user, token and module
			// entries.
			paramsList.add(new HttpPostUnit("action", params[0]));
			requery = comFunction.getDataFromServer(
					"Favorite/user_opr_favorite", paramsList,
					MessageDetailActivity.this);
			System.out.println("requery: " + requery);
			// 连接成功
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					message = jobj.getString("message");
					code = jobj.getString("code");
					// A "data" value other than "1" means the change did not apply, so the flag is
					// turned back. For example, false to true on the tap, then data "0", leaves it
					// false and the icon uncollected.
					String data = jobj.getString("data");
					// 如果不成功，则状态取相反
					if (!data.equals("1")) {
						IS_COLLECT = !IS_COLLECT;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared so the next tap on the icon can start a new request.
			focusTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				// Any code other than SERVICE_OUT redraws the icon from the current flag and shows
				// the server's message, whether the change succeeded or not.
				if (code.equals(HttpCode.SERVICE_OUT)) {
					outLogin();
				} else {
					img_collect
					.setImageResource((IS_COLLECT ? R.mipmap.header_star_coll
									: R.mipmap.header_star_uncoll));
					comFunction.toastMsg(message,
							MessageDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						MessageDetailActivity.this);
			}
			super.onPostExecute(result);
		}
	}
	
	// 回复
	private class PostTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Posts the text in edit_input_02 as a comment on this item, using the catId from the
		 * loaded detail.
		 */
		private List<HttpPostUnit> paramsList;
		private String requery = null;
		private JSONObject jobj;
		private String message = null;
		private String code = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getSp().getString("token", "")));
			paramsList.add(new HttpPostUnit("catId", catId));
			// The content is read on the UI thread in onPreExecute, before the background request
			// runs.
			paramsList.add(new HttpPostUnit("content", edit_input_02.getText().toString()));
		}

		@Override
		protected Void doInBackground(Void... params) {
			requery = comFunction.getDataFromServer("News/add_pushMessage_comments", paramsList, MessageDetailActivity.this);
			System.out.println("requery: " + requery);
			// 连接成功
			if (requery != null) {
				try {
					jobj = new JSONObject(requery);
					code = jobj.getString("code");
					message = jobj.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// On success, hides the keyboard and reloads comments from page 1 so the new
					// reply can appear in the preview list.
					View view = getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager inputmanger = (InputMethodManager) MessageDetailActivity.this
								.getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					pageCount = 1;
					getFootData();
					comFunction.toastMsg(message, MessageDetailActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {
					// token过期重登
					outLogin();
				} else {
					comFunction.toastMsg(message, MessageDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(
						getString(R.string.toast_net_link),
						MessageDetailActivity.this);
			}
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}

	}

    @Override
    public void onResume() {
        super.onResume();
        // Each resume is paired with the pause call below so the analytics SDK can track when this
        // screen is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
