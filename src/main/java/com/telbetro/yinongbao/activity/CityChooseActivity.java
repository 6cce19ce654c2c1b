/*
 * Lets the user pick a province, then a city, then a district from one area tree that is fetched
 * once from the server, and records the choice for the main screen. GetCityTask stores the tree in
 * jArray_province. showLevel refills the shared list_show from jArray_province, from jArray_city
 * (set when a province is tapped), or from the chosen city's "area" array. onItemClick either goes
 * down a level or calls save. back and the hardware back key go up one level, or close the screen
 * at the province level. save writes the pick into MainActivity's static fields and into
 * preferences, sets the static change flag, and finishes.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择城市：省、市、区县三级，选好后保存并通知主页切换
 */
public class CityChooseActivity extends Activity implements AdapterView.OnItemClickListener {

	/** 选择了新的城市，MainActivity.onResume 读取后清除 */
	public static boolean change = false;

	private TextView tv_title, tv_city_path;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private List<String> list_show;
	private DialogWait pd;
	private SPreferences sp;
	/**
	 * Non-null only while a request is running. getData checks it so a second call cannot start a
	 * duplicate request, and onPostExecute clears it.
	 */
	private GetCityTask getCityTask;
	/** 省级数据 */
	private JSONArray jArray_province;
	/**
	 * Cities of the province tapped most recently. onItemClick sets it just before showLevel(1),
	 * and both the level-1 lookup and showLevel(2) read it, so it must stay matched to province.
	 */
	private JSONArray jArray_city;
	/** 0 省，1 市，2 区县 */
	private int level = 0;
	/**
	 * Names chosen so far. They build the path label and are the values passed to save.
	 */
	private String province = "";
	private String city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_city_choose_x);
		pd = new DialogWait(this);
		sp = new SPreferences(this);
		initHeader();
		initBodyer();
		// The list stays empty until GetCityTask's onPostExecute calls showLevel(0).
		getData();
	}

	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.city_choose_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	private void initBodyer() {
		tv_city_path = (TextView) findViewById(R.id.tv_city_path);
		listView = (ListView) findViewById(R.id.listview);
		list_show = new ArrayList<String>();
		// The adapter is backed by list_show itself, so showLevel edits that list in place and
		// calls notifyDataSetChanged rather than building a new adapter.
		adapter = new ArrayAdapter<String>(this, R.layout.item_text_x, R.id.tv_item_text, list_show);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 返回上一级，省级时关闭
	 */
	private void back() {
		// Going up rebuilds the previous level from arrays already held, with no new request:
		// level 2 to 1 reuses jArray_city, and level 1 to 0 reuses jArray_province.
		if (level == 0) {
			finish();
		} else {
			showLevel(level - 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key acts, so holding back does not climb several levels.
		// Returning true consumes the event, which stops the default back handling from closing
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示某一级的列表
	 */
	private void showLevel(int newLevel) {
		// The level is set before the list is refilled, so the positions that onItemClick receives
		// are read against the new list.
		level = newLevel;
		// The list is cleared first. If parsing throws partway through, only the entries added
		// before the failure remain, and the adapter is still notified below.
		list_show.clear();
		try {
			if (level == 0) {
				tv_city_path.setText(getString(R.string.city_choose_x_province));
				for (int i = 0; i < jArray_province.length(); i++) {
					list_show.add(jArray_province.getJSONObject(i).getString("name"));
				}
			} else if (level == 1) {
				tv_city_path.setText(province);
				for (int i = 0; i < jArray_city.length(); i++) {
					list_show.add(jArray_city.getJSONObject(i).getString("name"));
				}
			} else {
				tv_city_path.setText(province + " " + city);
				// The area list is not cached; it is looked up by the city's name in jArray_city
				// every time level 2 is shown.
				JSONArray jArray_area = findByName(jArray_city, city).getJSONArray("area");
				for (int i = 0; i < jArray_area.length(); i++) {
					list_show.add(jArray_area.getJSONObject(i).getString("name"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		// Scrolls back to the top, because the new level's list replaces the old one in the same
		// view.
		listView.setSelection(0);
	}

	/**
	 * Linear search on the exact "name" value. With duplicate names the first match wins, and null
	 * is returned when nothing matches.
	 */
	private JSONObject findByName(JSONArray array, String name) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (name.equals(array.getJSONObject(i).getString("name"))) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = list_show.get(position);
		// The localized "all" string marks the row that stands for a whole region.
		String all = getString(R.string.all);
		try {
			if (level == 0) {
				province = name;
				JSONObject jobj = findByName(jArray_province, name);
				// optJSONArray returns null instead of throwing when "city" is missing or is not
				// an array, so the check below can treat that as having no sub-level.
				jArray_city = jobj.optJSONArray("city");
				// 全国或没有下级
				if (all.equals(name) || jArray_city == null || jArray_city.length() == 0) {
					// For example, tapping the "all" row at province level saves (all, all, ""). A
					// province with no cities saves (that province, all, "").
					save(province, all, "");
				} else {
					showLevel(1);
				}
			} else if (level == 1) {
				city = name;
				// The same test one level down: a city with no areas, or the "all" row, saves
				// without a district.
				JSONArray jArray_area = findByName(jArray_city, name).optJSONArray("area");
				if (all.equals(name) || jArray_area == null || jArray_area.length() == 0) {
					save(province, city, "");
				} else {
					showLevel(2);
				}
			} else {
				// 选择全部区县时只到市级
				save(province, city, all.equals(name) ? "" : name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存选择的城市并通知主页
	 */
	private void save(String province, String city, String town) {
		// MainActivity reads these static fields directly. Note that putCity takes city first,
		// then province, then town.
		MainActivity.province = province;
		MainActivity.city = city;
		MainActivity.town = town;
		sp.putCity(city, province, town);
		change = true;
		finish();
	}

	private void getData() {
		// When there is no connection the user only sees a toast, and nothing retries
		// automatically.
		if (comFunction.isWiFi_3G(this)) {
			if (getCityTask == null) {
				getCityTask = new GetCityTask();
				getCityTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), this);
		}
	}

	private class GetCityTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private String code;
		private String message = null;
		private JSONObject jobj;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			// The area endpoint is called with no parameters.
			paramsList = new ArrayList<HttpPostUnit>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String result = comFunction.getDataFromServer("Public/get_area_menu", paramsList, CityChooseActivity.this);
			System.out.println("requery: ==>+city:" + result);
			// A null response leaves message null, and onPostExecute reports that as a connection
			// failure.
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// This assignment runs on the background thread; onPostExecute reads the field
					// afterwards on the UI thread.
					jArray_province = new JSONArray(jobj.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			getCityTask = null;
			// A null message means no response arrived, or parsing failed before "message" was
			// read. A set message with a code other than success shows the server's own text.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS) && jArray_province != null) {
					showLevel(0);
				} else {
					comFunction.toastMsg(message, CityChooseActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), CityChooseActivity.this);
			}
			// The wait dialog is dismissed after every branch.
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call in onPause for session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
