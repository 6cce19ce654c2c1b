/*
 * Loads and shows the detail of one consultation record, picked by the "id" extra, with the "type"
 * extra choosing between two title and label texts. onCreate reads the extras and binds the views,
 * then getData starts GetDataTask. The task posts the id to "User/get_wenzhen_detail" and parses
 * the reply into the shared field unit. onPostExecute then either reveals the content and calls
 * setData, or shows the no-network view with a toast. The getDataTask field prevents overlapping
 * requests and is cleared when a request ends, so the reload button can fetch again.
 */
package com.telbetro.yinongbao.activity.person.listpage;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.adapter.person.MyProductAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.listpage.ZuoZhenUnit;
import com.telbetro.yinongbao.view.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 类介绍 咨询、坐诊详情
 * 
 */
public class ZuoZhenDetailActivity extends Activity {

	// 顶部
	private TextView tv_header_title;
	// 无网络时
	private View view_un_connect;
	/**
	 * Reload button on the no-network view; its click simply runs getData again.
	 */
	private Button btn_relord_all;
	// 有网络时
	private View ll_border;
	/**
	 * 种植问题
	 */
	private TextView text_zuozhen_title;
	private TextView tv_zuozhen_right_01;
	private TextView tv_zuozhen_right_02;
	private TextView tv_zuozhen_left_03;
	private TextView tv_zuozhen_right_03;
	private TextView tv_zuozhen_right_04;
	/**
	 * 检测结果
	 */
	private View view_testing_result;
	private LinearLayout lin_testing_add_result;
	private TextView tv_testing_result_01;
	private TextView tv_testing_result_02;
	/**
	 * 检测结果
	 */
	private LinearLayout lin_testing_add_product;
	private TextView tv_product_count;
	private MyListView list_product;
	private MyProductAdapter adapter;
	/**
	 * 坐诊照片
	 */
	private LinearLayout lin_zuozhen_img;
	private LinearLayout lin_zuozhen_img_content;

	private DialogWait pd;

	/**
	 * id is sent to the server as the "Id" parameter; title goes into the header and text labels
	 * the third row. Both come from the pair that type selects.
	 */
	private String id, type, title, text;

	/**
	 * Screen metrics, filled once in initData; they size the photo thumbnails and are passed to
	 * the product adapter.
	 */
	private DisplayMetrics dm;

	/**
	 * Non-null while a request is running, so getData does not start a second one until
	 * onPostExecute clears it.
	 */
	private GetDataTask getDataTask;
	/**
	 * Parsed server data, written in doInBackground on the worker thread and read in setData on
	 * the UI thread once the task has finished.
	 */
	private ZuoZhenUnit unit;

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);// 沉浸式状态栏
		setContentView(R.layout.activity_zuozhen_detail);
		MobclickAgent.setScenarioType(ZuoZhenDetailActivity.this,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
		// Order matters: initData sets title before initHeader shows it, and initUnLoad binds
		// view_un_connect and ll_border before getData, whose task changes their visibility.
		initData();
		initHeader();
		initUnLoad();
		initBorder();
		getData();
	}

	/**
	 * 初始化顶部
	 */
	private void initHeader() {
		findViewById(R.id.rl_header_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tv_header_title = (TextView) findViewById(R.id.tv_header_title);
		tv_header_title.setText(title);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		pd = new DialogWait(this);
		imageLoader = new ImageLoader(this);
		Bundle bundle = getIntent().getExtras();
		id = bundle.getString("id");
		type = bundle.getString("type");
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// type must be present in the extras, or equals throws; "1" selects the first string pair
		// and any other value selects the second.
		if (type.equals("1")) {
			title = getString(R.string.tv_zuozhen_title_01);
			text = getString(R.string.tv_zuozhen_text_01);
		} else {
			title = getString(R.string.tv_zuozhen_title_02);
			text = getString(R.string.tv_zuozhen_text_02);
		}
	}

	/**
	 * 初始化UI
	 */
	private void initBorder() {
		text_zuozhen_title = (TextView) findViewById(R.id.text_zuozhen_title);
		tv_zuozhen_right_01 = (TextView) findViewById(R.id.tv_zuozhen_right_01);
		tv_zuozhen_right_02 = (TextView) findViewById(R.id.tv_zuozhen_right_02);
		tv_zuozhen_right_03 = (TextView) findViewById(R.id.tv_zuozhen_right_03);
		tv_zuozhen_right_04 = (TextView) findViewById(R.id.tv_zuozhen_right_04);
		tv_zuozhen_left_03 = (TextView) findViewById(R.id.tv_zuozhen_left_03);
		view_testing_result = (View) findViewById(R.id.view_testing_result);
		lin_testing_add_result = (LinearLayout) findViewById(R.id.lin_testing_add_result);
		tv_testing_result_01 = (TextView) findViewById(R.id.tv_testing_result_01);
		tv_testing_result_02 = (TextView) findViewById(R.id.tv_testing_result_02);
		lin_testing_add_product = (LinearLayout) findViewById(R.id.lin_testing_add_product);
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		list_product = (MyListView) findViewById(R.id.list_product);
		lin_zuozhen_img = (LinearLayout) findViewById(R.id.lin_zuozhen_img);
		lin_zuozhen_img_content = (LinearLayout) findViewById(R.id.lin_zuozhen_img_content);
	}

	/**
	 * 设置文本
	 */
	private void setData() {
		text_zuozhen_title.setText(unit.getCompany());
		tv_zuozhen_right_01.setText(unit.getUsername());
		tv_zuozhen_right_02.setText(unit.getTitle());
		tv_zuozhen_left_03.setText(text);
		tv_zuozhen_right_03.setText(unit.getAddtime());
		tv_zuozhen_right_04.setText(unit.getContent());

		/**
		 * 坐诊照片
		 */
		if (unit.getPic_urls().size() > 0) {
			lin_zuozhen_img.setVisibility(View.VISIBLE);
			int max_num;
			// At most four thumbnails are shown; with six URLs, four are shown, but a tap still
			// passes all six URLs to the image viewer.
			if (unit.getPic_urls().size() > 4) {
				max_num = 4;
			} else {
				max_num = unit.getPic_urls().size();
			}
			for (int i = 0; i < max_num; i++) {
				View view = getLayoutInflater().inflate(
						R.layout.view_zuozhen_img, null);
				final ImageView img_zuozhen = (ImageView) view
						.findViewById(R.id.img_zuozhen);
				img_zuozhen.setLayoutParams(new LinearLayout.LayoutParams(
						dm.widthPixels / 5, dm.widthPixels / 5));
				// Thumbnails load from the tiny URL list at the same index, so that list needs at
				// least max_num entries.
				imageLoader.DisplayImage(unit.getPic_urls_tiny().get(i),
						img_zuozhen, false);
				// Final copy of the loop index so that each click listener opens the viewer at its
				// own photo.
				final int pos = i;
				img_zuozhen.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 2);
						bundle.putInt("curPosition", pos);
						// The cast needs getPic_urls to return an ArrayList at runtime; any other
						// List type throws ClassCastException here.
						bundle.putStringArrayList("image",
								(ArrayList<String>) unit.getPic_urls());
						new IntentToOther(ZuoZhenDetailActivity.this,
								CheckImageActivity.class, bundle);
					}
				});
				lin_zuozhen_img_content.addView(view);
			}
		} else {
			lin_zuozhen_img.setVisibility(View.GONE);
		}

		/**
		 * 检测结果
		 */
		if (!Regular.stringIsNotEmpty(unit.getResult())
				&& unit.getProducts().size() <= 0) {
			view_testing_result.setVisibility(View.GONE);
		} else {
			if (Regular.stringIsNotEmpty(unit.getResult().trim())) {
				lin_testing_add_result.setVisibility(View.VISIBLE);
				tv_testing_result_01.setText(unit.getChufang_expert());
				tv_testing_result_02.setText(unit.getResult());
			} else {
				lin_testing_add_result.setVisibility(View.GONE);
			}
			if (unit.getProducts().size() > 0) {
				lin_testing_add_product.setVisibility(View.VISIBLE);
				// Count label built as prefix string + product count + suffix string, e.g. prefix,
				// "3", suffix.
				tv_product_count.setText(getString(R.string.tv_testing_product_01)
						+ unit.getProducts().size()
						+ getString(R.string.tv_testing_product_02));
				adapter = new MyProductAdapter(ZuoZhenDetailActivity.this,
						unit.getProducts(), dm.widthPixels);
				list_product.setAdapter(adapter);
			} else {
				lin_testing_add_product.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 无网络时
	 */
	private void initUnLoad() {
		view_un_connect = findViewById(R.id.view_un_connect);
		ll_border = findViewById(R.id.ll_border);
		btn_relord_all = (Button) findViewById(R.id.btn_relord_all);
		btn_relord_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

	/**
	 * 判断网络
	 * 
	 */
	private void getData() {
		// With no Wi-Fi or mobile connection, no request is made; only the no-network view is
		// shown.
		if (comFunction.isWiFi_3G(ZuoZhenDetailActivity.this)) {
			// A repeated tap while a request is still loading does nothing.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			view_un_connect.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 异步交互
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private String code;
		private JSONObject jobj;
		private List<HttpPostUnit> paramsList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Content and error views are hidden and the wait dialog is shown until onPostExecute
			// dismisses it.
			ll_border.setVisibility(View.GONE);
			view_un_connect.setVisibility(View.GONE);
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("Id", id));
			pd.setType(1144);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String result = comFunction.getDataFromServer(
					"User/get_wenzhen_detail", paramsList,
					ZuoZhenDetailActivity.this);
			Log.i("message", "==>" + result);
			// A null reply leaves message null, which onPostExecute treats as a network failure.
			if (result == null) {
				return null;
			}
			try {
				jobj = new JSONObject(result);
				code = jobj.getString("code");
				message = jobj.getString("message");
				// Only a success code leads to parsing of "data"; if parsing returns null, message
				// is cleared so setData is never called with a null unit.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ToJson json = new ToJson();
					unit = json.toZuoZhenDetailJson(jobj.getString("data"));
					if (unit == null) {
						message = null;
					}
				}
			} catch (final Exception e) {
				// Parse errors are swallowed; message is cleared so onPostExecute shows the
				// network toast.
				e.printStackTrace();
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so that a later reload tap can start a new task.
			getDataTask = null;
			// A non-null message means the reply parsed and held both code and message; the code
			// then decides between showing content and showing the server's message.
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					ll_border.setVisibility(View.VISIBLE);
					setData();
				} else {
					view_un_connect.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, ZuoZhenDetailActivity.this);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link),
						ZuoZhenDetailActivity.this);
				ll_border.setVisibility(View.GONE);
				view_un_connect.setVisibility(View.VISIBLE);
			}
			// The wait dialog is dismissed on every outcome, including failures.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Session timing for analytics, paired with the MobclickAgent.onPause call in onPause.
		MobclickAgent.onResume(ZuoZhenDetailActivity.this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(ZuoZhenDetailActivity.this);
	}
}
