/*
 * Edits one profile text field, chosen by the "type" extra, and saves it to the server. initData
 * uses the type to pick the request key, the title, the box height and a character limit, and it
 * keeps a counter of remaining characters up to date. It must run before initHeader, which shows
 * the title. Tapping the header's right-hand text runs CheckCodeTask, which posts the field
 * together with memberId and token to "User/user_update_info". On success it caches some fields
 * locally, returns the trimmed text with EDIT_DATA_BACK and finishes; an expired session logs the
 * user out instead.
 */
package com.telbetro.yinongbao.activity.person.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.EditEmojiHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/***
 * 编辑
 */
public class EditDataActivity extends Activity {

	/**
	 * Read once from the intent extras in initData and used again in the click and success
	 * handlers.
	 */
	private int type;// 3=实名4=职业5=简介6=公司
	/**
	 * Result code passed to setResult on success, with the edited text under "result".
	 */
	public final static int EDIT_DATA_BACK = 5544;// 编辑型修改成功返回码–

	private TextView text_header_right, text_header_title,text_size;
	private ContainsEmojiEditText edt_context;
	private String data;
	private String key;
	private String title;
	/**
	 * Pixel height read from a dimension resource and applied to the edit box as its layout
	 * height.
	 */
	private int hight;
	/**
	 * Character limit per type: 10 for realname, 40 for position, 2000 for bio and 40 for company;
	 * it is also the starting value of the remaining-count label.
	 */
	private int max = 0;

	private CheckCodeTask checkCodeTask;
	private DialogWait pd;
	private SPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_edit_data);
		MobclickAgent.setScenarioType(this,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
		initData();
		initHeader();
	}

	/**
	 * 初始化数据
	 */
	@SuppressWarnings("deprecation")
	private void initData() {
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		type = getIntent().getExtras().getInt("type");
		// Defaults to "" so that the later equals and length calls have a string when the extra is
		// absent.
		data = getIntent().getExtras().getString("data", "");
		edt_context = (ContainsEmojiEditText) findViewById(R.id.edt_context);
		text_size=(TextView) findViewById(R.id.text_size);
		switch (type) {
		case 3:// 实名制
			key = "realname";
			title = getString(R.string.text_edit_title_01);
			hight = getResources().getDimensionPixelOffset(
					R.dimen.edit_height_01);
			edt_context.setGravity(Gravity.CENTER_VERTICAL);
			edt_context.setMaxLines(1);
			max = 10;
			text_size.setVisibility(View.GONE);
			break;
		case 4:// 职业类型
			key = "position";
			title = getString(R.string.text_edit_title_04);
			hight = getResources().getDimensionPixelOffset(
					R.dimen.edit_height_02);
			edt_context.setGravity(Gravity.TOP);
			max = 40;
			break;
		case 5:// 个人简介
			key = "bio";
			title = getString(R.string.text_edit_title_02);
			hight = getResources().getDimensionPixelOffset(
					R.dimen.edit_height_03);
			edt_context.setGravity(Gravity.TOP);
			max = 2000;
			break;
		case 6:// 公司
			key = "company";
			title = getString(R.string.text_edit_title_03);
			hight = getResources().getDimensionPixelOffset(
					R.dimen.edit_height_02);
			edt_context.setGravity(Gravity.TOP);
			max = 40;
			break;
		}
		edt_context.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, hight));
		// The length filter caps input at max characters, and the emoji filter screens input as it
		// is typed.
		InputFilter[] filters = {new InputFilter.LengthFilter(max),EditEmojiHelper.emojiFilter};
		edt_context.setFilters(filters);
		edt_context.setText(data);
		// If the filters shortened data, setSelection throws; the exception is swallowed and the
		// caret stays at the start instead of the end.
		try {
			edt_context.setSelection(data.length());
		} catch (Exception e) {
		}
		// Remaining characters, for example max 40 with 12 characters of data gives "28".
		text_size.setText(""+(max-edt_context.getText().toString().length()));
		edt_context.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed from the whole current text on each change rather than from the
				// change arguments.
				text_size.setText(""+(max-edt_context.getText().toString().length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initHeader() {
		findViewById(R.id.rl_header_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		text_header_title = (TextView) findViewById(R.id.tv_header_title);
		text_header_title.setText(title);
		text_header_right = (TextView) findViewById(R.id.text_header_right);
		text_header_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed text is compared with the original, so whitespace-only edits count as
				// unchanged and close the screen without a request. Empty text is accepted for
				// every type except 3, and for realname a toast is shown instead.
				if (Regular.stringIsNotEmpty(edt_context.getText().toString().trim())) {
					if (data.equals(edt_context.getText().toString().trim())) {
						finish();
					}else {
						getCheckCode();
					}
				}else {
					if (type!=3) {
						if (data.equals(edt_context.getText().toString().trim())) {
							finish();
						}else {
							getCheckCode();
						}
					}else {
						comFunction.toastMsg(getString(R.string.hint_name_has_null), EditDataActivity.this);
					}
				}
			}
		});
	}

	private void getCheckCode() {
		// 是否有网络
		if (comFunction.isWiFi_3G(this)) {
			// checkCodeTask is non-null while a request is running, so repeated taps do not start
			// a second request; onPostExecute resets it.
			if (checkCodeTask == null) {
				checkCodeTask = new CheckCodeTask();
				checkCodeTask.execute();
			}

		} else {
			String toast_netwrok_error = getString(R.string.toast_net_link);
			comFunction.toastMsg(toast_netwrok_error, EditDataActivity.this);
		}
	}

	private class CheckCodeTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> postlist;
		private String code, message;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setType(3344);
			pd.show();
			// Parameters are built in onPreExecute on the UI thread because they read the
			// EditText; the value is trimmed and passed through filterEmoji.
			postlist = new ArrayList<HttpPostUnit>();
			postlist.add(new HttpPostUnit(key, EditEmojiHelper
					.filterEmoji(edt_context.getText().toString().trim())));
			postlist.add(new HttpPostUnit("userId", sp
					.getStringValues("memberId")));
			postlist.add(new HttpPostUnit("token", sp.getStringValues("token")));
		}

		protected Void doInBackground(Void... arg0) {
			String result = comFunction.getDataFromServer(
					"User/user_update_info", postlist,
					EditDataActivity.this);
			Log.i("FFF", "==>" + result);
			// code stays null when there is no response or the JSON cannot be parsed, and
			// onPostExecute treats a null code as a network error.
			if (result == null) {
				return null;
			} else {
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
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Cleared first so that a new submit can start whatever the outcome.
			checkCodeTask = null;
			if (code != null) {// 是否联网
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {// 是否成功
					// Only types 3, 5 and 4 are cached in preferences; company (6) is sent to the
					// server only.
					if (type==3) {
						sp.updateSp("realname", EditEmojiHelper.filterEmoji(edt_context.getText().toString().trim()));
					}else if (type==5) {
						sp.updateSp("bio", EditEmojiHelper.filterEmoji(edt_context.getText().toString().trim()));
					}else if (type==4) {
						sp.updateSp("position", EditEmojiHelper.filterEmoji(edt_context.getText().toString().trim()));
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("result", edt_context.getText().toString().trim());
					intent.putExtras(bundle);
					setResult(EDIT_DATA_BACK, intent);
					finish();	
					// The toast is still shown after finish, because finish only schedules the
					// activity to close.
					comFunction.toastMsg(message, EditDataActivity.this);
				} else if (code.equals(HttpCode.SERVICE_OUT)) {// 是否过期
					outLogin();
				} else {
					comFunction.toastMsg(message, EditDataActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						EditDataActivity.this);
			}
			// The wait dialog is dismissed on every outcome path.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	private void outLogin() {
		// Local user data is cleared before LoginCheck.outLogin is called.
		sp.clearUser();
		LoginCheck.outLogin(EditDataActivity.this);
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
