/*
 * Lists help content in one of two modes chosen by the "type" extra. With type 2 it fetches the
 * items of the category in "catid" into a plain ArrayAdapter of titles, and a tapped row opens
 * HelpCenterItemDetailActivity with that item's id. Any other type fetches the whole help menu and
 * shows, through HelpCenterAdapter, every category that has at least one item. Both modes share
 * one GetDataTask, which picks the endpoint and the parsing from type. toTextList turns each JSON
 * array of id/title objects into TextListUnit objects.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.person.HelpCenterAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.TextListUnit;
import com.telbetro.yinongbao.unit.person.HelpDataUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帮助中心：type 1 显示全部分类（每类前几条），type 2 显示 catid 分类下的全部条目
 */
public class HelpCenterNextActivity extends Activity {

	private TextView tv_title;
	private ListView listView;
	private HelpCenterAdapter helpCenterAdapter;
	private ArrayAdapter<String> textAdapter;
	/**
	 * Titles shown by textAdapter, kept in the same order as list_item so one row position indexes
	 * both.
	 */
	private List<String> list_text;
	private ArrayList<HelpDataUnit> list_help;
	/**
	 * Parallel to list_text; holds the ids looked up when a row is tapped in type 2.
	 */
	private List<TextListUnit> list_item;
	private DialogWait pd;
	private GetDataTask getDataTask;
	private int type;
	private String catid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_help_center_x);
		pd = new DialogWait(this);
		type = getIntent().getExtras().getInt("type");
		// Defaults to "" and is sent only when type is 2.
		catid = getIntent().getExtras().getString("catid", "");
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.help_center_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listview);
		list_help = new ArrayList<HelpDataUnit>();
		list_item = new ArrayList<TextListUnit>();
		list_text = new ArrayList<String>();
		// Only type 2 registers a row click handler here.
		if (type == 2) {
			textAdapter = new ArrayAdapter<String>(this, R.layout.item_text_x, R.id.tv_item_text, list_text);
			listView.setAdapter(textAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle bundle = new Bundle();
					// The position is valid for list_item because list_text and list_item are
					// refilled together from the same items.
					bundle.putString("itemid", list_item.get(position).getId());
					new IntentToOther(HelpCenterNextActivity.this, HelpCenterItemDetailActivity.class, bundle);
				}
			});
		} else {
			helpCenterAdapter = new HelpCenterAdapter(this);
			listView.setAdapter(helpCenterAdapter);
		}
		getData();
	}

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

	/**
	 * Throws if any element lacks "id" or "title", which ends the whole parse in doInBackground;
	 * for example [{"id":"5","title":"Pay"}] gives one unit with id 5 and text Pay.
	 */
	private List<TextListUnit> toTextList(JSONArray jArray) throws Exception {
		List<TextListUnit> list = new ArrayList<TextListUnit>();
		for (int i = 0; i < jArray.length(); i++) {
			TextListUnit unit = new TextListUnit();
			unit.setId(jArray.getJSONObject(i).getString("id"));
			unit.setText(jArray.getJSONObject(i).getString("title"));
			list.add(unit);
		}
		return list;
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		private ArrayList<HelpDataUnit> helps;
		private List<TextListUnit> items;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			// Menu mode sends no parameters.
			if (type == 2) {
				paramsList.add(new HttpPostUnit("catid", catid));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(type == 2 ? "Help/get_help_list" : "Help/get_help_menu",
					paramsList, HelpCenterNextActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONArray jArray = new JSONArray(jobj.getString("data"));
					if (type == 2) {
						items = toTextList(jArray);
					} else {
						helps = new ArrayList<HelpDataUnit>();
						for (int i = 0; i < jArray.length(); i++) {
							HelpDataUnit unit = new HelpDataUnit();
							unit.setCatid(jArray.getJSONObject(i).getString("catid"));
							unit.setCatname(jArray.getJSONObject(i).getString("catname"));
							// Each category's h_data array is converted with the same helper that
							// builds the type 2 list.
							unit.setH_data(toTextList(jArray.getJSONObject(i).getJSONArray("h_data")));
							// 没有条目的分类不显示
							if (unit.getH_data().size() > 0) {
								helps.add(unit);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The null checks leave the lists unchanged when parsing stopped before a
					// result list was created.
					if (type == 2 && items != null) {
						// Both backing lists are cleared and refilled from items so their
						// positions stay matched.
						list_item.clear();
						list_item.addAll(items);
						list_text.clear();
						for (TextListUnit unit : items) {
							list_text.add(unit.getText());
						}
						// textAdapter holds list_text itself, so notifying it after the in-place
						// refill is enough.
						textAdapter.notifyDataSetChanged();
					} else if (helps != null) {
						helpCenterAdapter.clearList();
						helpCenterAdapter.setList(helps);
						helpCenterAdapter.notifyDataSetChanged();
					}
				} else {
					comFunction.toastMsg(message, HelpCenterNextActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), HelpCenterNextActivity.this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics is told when this page resumes and pauses.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
