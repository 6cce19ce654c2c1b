/*
 * A base screen for a paged grid of thumbnails. Subclasses supply the list endpoint, an empty item
 * and the detail screen to open. The intent's id, search and title extras set the query and the
 * header. GetDataTask posts catId, keyword and page, then parses the data array into T items. Page
 * 1 replaces the list and later pages append to it. pageCount is shared by the pull handlers and
 * the task: a header pull resets it to 1, a footer pull raises it, and a failed load lowers it
 * again. getDataTask guards against running two requests at once.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.ThumbItem;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图文网格列表（病虫害图库、农技视频）：type 0 为某个分类（id），type 1 为搜索结果（search），
 * 分页取自 getListPath()，点一项打开 getDetailClass()（extra id）
 */
public abstract class TypeListActivity<T extends ThumbItem> extends Activity
		implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private TextView tv_title;
	private PullToRefreshView pullview;
	private GridView gridView;
	private GridAdapter adapter;
	private List<T> list_data;
	private DialogWait pd;
	private ImageLoader mImageLoader;
	private GetDataTask getDataTask;
	/**
	 * Both values are sent with every request, and each is an empty string when its extra is
	 * absent.
	 */
	private String catId, search;
	/**
	 * 1-based number of the page requested most recently.
	 */
	private int pageCount = 1;
	/**
	 * Half the screen width in pixels, used as the width of each cell image. For example, a 1080
	 * px screen gives 540 wide by 405 tall (540 * 3 / 4).
	 */
	private int width;

	/** 列表接口，参数 catId、keyword、page，返回 [{id, thumb, title}] */
	protected abstract String getListPath();

	/** 新建一个空的列表项 */
	protected abstract T newItem();

	/** 点一项打开的详情页 */
	protected abstract Class<?> getDetailClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_grid_x);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels / 2;
		pd = new DialogWait(this);
		mImageLoader = new ImageLoader(this);
		Bundle extras = getIntent().getExtras();
		// Extras are read without a null check, so the launching intent must carry a bundle.
		catId = extras.getString("id", "");
		search = extras.getString("search", "");
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		// Type 1 shows the fixed search-result title and ignores any "title" extra.
		tv_title.setText(extras.getInt("type") == 1 ? getString(R.string.type_x_search_result)
				: extras.getString("title", ""));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list_data = new ArrayList<T>();
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The tapped item's id is passed to the detail screen under the "id" key.
				bundle.putString("id", list_data.get(position).getId());
				new IntentToOther(TypeListActivity.this, getDetailClass(), bundle);
			}
		});
		pullview.setOnHeaderRefreshListener(this);
		pullview.setOnFooterRefreshListener(this);
		pullview.setHasMore(true);
		getData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// cancel(false) lets the old task finish its work, but AsyncTask then calls onCancelled
		// instead of onPostExecute. So the field and the dialog are cleared here, and the old
		// result never reaches the list.
		pageCount = 1;
		if (getDataTask != null) {
			getDataTask.cancel(false);
			getDataTask = null;
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
		getData();
		// The header is marked complete at once rather than when data arrives; the wait dialog
		// shows the progress instead.
		pullview.onHeaderRefreshComplete();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Footer pulls are ignored while a request is pending or the device is offline, so
		// pageCount only rises when a request will actually start.
		if (getDataTask == null && comFunction.isWiFi_3G(this)) {
			pageCount++;
			getData();
		}
		pullview.onFooterRefreshComplete();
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

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private List<T> list;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("catId", catId));
			paramsList.add(new HttpPostUnit("keyword", search));
			// The page is captured on the UI thread when the task starts, so later changes to
			// pageCount do not affect this request.
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
		}

		@Override
		protected Void doInBackground(Void... params) {
			String requery = comFunction.getDataFromServer(getListPath(), paramsList,
					TypeListActivity.this);
			System.out.println("requery: " + requery);
			if (requery == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// Each entry must have id, thumb and title. If one is missing, getString
					// throws, the loop stops, and only the entries parsed before it are kept in
					// list.
					JSONArray jArray = new JSONArray(jobj.getString("data"));
					list = new ArrayList<T>();
					for (int i = 0; i < jArray.length(); i++) {
						T unit = newItem();
						unit.setId(jArray.getJSONObject(i).getString("id"));
						unit.setThumb(jArray.getJSONObject(i).getString("thumb"));
						unit.setTitle(jArray.getJSONObject(i).getString("title"));
						list.add(unit);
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
				if (pageCount == 1) {
					// Page 1 clears the grid even when the request fails, so a failed refresh
					// leaves the grid empty.
					list_data.clear();
				}
				if (code.equals(HttpCode.SERVICE_SUCCESS) && list != null) {
					list_data.addAll(list);
				} else {
					// 没有更多时停在最后一页
					if (pageCount > 1) {
						// Steps back so the next footer pull asks for the same page again. For
						// example, if page 3 fails, pageCount returns to 2 and the next pull
						// requests 3.
						pageCount--;
					}
					comFunction.toastMsg(message, TypeListActivity.this);
				}
				adapter.notifyDataSetChanged();
			} else {
				// The same rollback applies when no response arrived at all.
				if (pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), TypeListActivity.this);
			}
		}
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return list_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled view is reused as it is; a new one is inflated only when none is
				// supplied.
				convertView = getLayoutInflater().inflate(R.layout.item_grid_x, parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.img_item);
			// The layout params are set on every bind so that each cell keeps the 4:3 size worked
			// out from width.
			img.setLayoutParams(new LinearLayout.LayoutParams(width, width * 3 / 4));
			mImageLoader.DisplayImage(list_data.get(position).getThumb(), img, false);
			((TextView) convertView.findViewById(R.id.tv_item_title)).setText(list_data.get(position).getTitle());
			return convertView;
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
