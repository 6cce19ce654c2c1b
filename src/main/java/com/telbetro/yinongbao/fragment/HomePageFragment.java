/*
 * Builds the home screen: a banner carousel of ads fetched from the server, above a row of entry
 * buttons that each open another screen. onCreateView wires the views, shows the chosen area
 * through getMain, and calls getData, which runs at most one GetADTask at a time and only when a
 * network is connected. The task's onPostExecute replaces list_ad and calls initPVData, which
 * rebuilds one page and one dot per ad and resets the adapter. Auto-scrolling runs only between
 * onStart and onStop, and only with two or more pages: a single-thread scheduler posts a message
 * every 5 seconds, and handler moves the pager on to the next page.
 */
package com.telbetro.yinongbao.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.business.BusinessActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalActivity;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeActivity;
import com.telbetro.yinongbao.activity.message.AgriculturalMessageActivity;
import com.telbetro.yinongbao.activity.pest.PestActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.activity.search.SearchExpertActivity;
import com.telbetro.yinongbao.activity.video.VideoTypeActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.IntentToOtherAD;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HomeBusi;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：广告轮播和各个模块的入口
 */
public class HomePageFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach and cleared in onDetach; toasts, intents and new views all use it, so those
	 * paths assume the fragment is attached.
	 */
	private Activity context;
	private DisplayMetrics dm;
	private ImageLoader mImageLoader;
	private RelativeLayout rl_vp;
	private ViewPager mViewPager;
	private LinearLayout ll_vp_bottom;
	private TextView tv_home_area;
	/**
	 * Ads from the last applied response; index i matches pageViews[i] and list_bottom[i], which
	 * initPVData rebuilds together.
	 */
	private List<HomeBusi> list_ad;
	private List<ImageView> pageViews, list_bottom;
	/**
	 * Index of the banner page on screen, kept in step by onPageSelected and advanced by handler.
	 */
	private int currPgae = 0;
	/**
	 * Non-null only while a request runs; getData starts a task only when this is null, and
	 * onPostExecute clears it.
	 */
	private GetADTask getADTask;
	/**
	 * Non-null only while auto-scrolling; stopScroll shuts it down and nulls it so that
	 * startScroll can create a fresh one.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * True between onStart and onStop, so initPVData knows whether to restart scrolling when new
	 * data arrives.
	 */
	private boolean started = false;

	/**
	 * Receives the scheduler's ticks and moves the pager on the thread the Handler was created on.
	 * Example with 3 pages: currPgae 2 becomes (2+1)%3 = 0, wrapping to the first ad.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mViewPager != null && pageViews.size() > 1) {
				currPgae = (currPgae + 1) % pageViews.size();
				mViewPager.setCurrentItem(currPgae);
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_page_x, container, false);
		dm = new DisplayMetrics();
		// Screen metrics are read before initBodyer because the banner height is derived from the
		// screen width.
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mImageLoader = new ImageLoader(context);
		list_ad = new ArrayList<HomeBusi>();
		pageViews = new ArrayList<ImageView>();
		list_bottom = new ArrayList<ImageView>();
		// initBodyer must run before getMain and getData, since both return early while their
		// views are still null.
		initBodyer(view);
		getMain();
		getData();
		return view;
	}

	private void initBodyer(View view) {
		rl_vp = (RelativeLayout) view.findViewById(R.id.rl_vp);
		// 广告宽为屏幕宽，高为一半
		rl_vp.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, dm.widthPixels / 2));
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager_main);
		ll_vp_bottom = (LinearLayout) view.findViewById(R.id.ll_vp_bottom);
		tv_home_area = (TextView) view.findViewById(R.id.tv_home_area);
		// Keeps currPgae equal to the page the user swipes to, so the timer continues from there,
		// and highlights only the dot at that position.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currPgae = position;
				for (int i = 0; i < list_bottom.size(); i++) {
					list_bottom.get(i).setBackgroundResource(i == position ? R.mipmap.icon_homepage_banner_hover
							: R.mipmap.icon_homepage_banner);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		view.findViewById(R.id.tv_home_search).setOnClickListener(this);
		view.findViewById(R.id.tv_home_knowledge).setOnClickListener(this);
		view.findViewById(R.id.tv_home_hospital).setOnClickListener(this);
		view.findViewById(R.id.tv_home_expert).setOnClickListener(this);
		view.findViewById(R.id.tv_home_business).setOnClickListener(this);
		view.findViewById(R.id.tv_home_pest).setOnClickListener(this);
		view.findViewById(R.id.tv_home_video).setOnClickListener(this);
		view.findViewById(R.id.tv_home_message).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A fresh Bundle for each click; cases that pass null start their activity with no extras.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.tv_home_search:
			bundle.putInt("type", SearchActivity.FROM_EXPERT);
			new IntentToOther(context, SearchActivity.class, bundle);
			break;
		case R.id.tv_home_knowledge:
			new IntentToOther(context, KnowledgeActivity.class, null);
			break;
		case R.id.tv_home_hospital:
			new IntentToOther(context, HospitalActivity.class, null);
			break;
		case R.id.tv_home_expert:
			// 专家列表：不带关键字的专家搜索
			bundle.putString("keyword", "");
			new IntentToOther(context, SearchExpertActivity.class, bundle);
			break;
		case R.id.tv_home_business:
			new IntentToOther(context, BusinessActivity.class, null);
			break;
		case R.id.tv_home_pest:
			new IntentToOther(context, PestActivity.class, null);
			break;
		case R.id.tv_home_video:
			// The video screen is opened with type 0, an empty id and an empty search, and is
			// titled from a string resource.
			bundle.putInt("type", 0);
			bundle.putString("id", "");
			bundle.putString("title", getString(R.string.home_page_x_video));
			bundle.putString("search", "");
			new IntentToOther(context, VideoTypeActivity.class, bundle);
			break;
		case R.id.tv_home_message:
			new IntentToOther(context, AgriculturalMessageActivity.class, null);
			break;
		}
	}

	/**
	 * 设置头部：显示当前选择的地区
	 */
	public void getMain() {
		if (tv_home_area == null) {
			return;
		}
		// Builds the label from the province, then the city only when it differs from the
		// province, then the town when it is not blank. Example: province A, city A and town T
		// give "AT"; when all are empty, the all-areas string is shown.
		StringBuilder sb = new StringBuilder(MainActivity.province);
		if (!MainActivity.province.equals(MainActivity.city)) {
			sb.append(MainActivity.city);
		}
		if (Regular.stringIsNotEmpty(MainActivity.town)) {
			sb.append(MainActivity.town);
		}
		tv_home_area.setText(sb.length() > 0 ? sb.toString() : getString(R.string.home_page_x_area_all));
	}

	/**
	 * 获取广告
	 */
	public void getData() {
		// Returns early before onCreateView has built the views, or when the fragment is not
		// attached, so no view is touched in those states.
		if (!isAdded() || mViewPager == null) {
			return;
		}
		// Refreshes the area label first, because the request below sends the same province and
		// city.
		getMain();
		if (comFunction.isWiFi_3G(context)) {
			// No second request is started while one is in flight; calls made during that time do
			// nothing.
			if (getADTask == null) {
				getADTask = new GetADTask();
				getADTask.execute();
			}
		} else {
			comFunction.toastMsg(getString(R.string.toast_net_link), context);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		// Does nothing until initPVData has built at least two pages; if the data arrives after
		// onStart, initPVData starts scrolling itself.
		startScroll();
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
		stopScroll();
	}

	private void startScroll() {
		// The null check keeps at most one scheduler running.
		if (pageViews.size() > 1 && scheduledExecutorService == null) {
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			// The first tick comes after 5 seconds, then one every 5 seconds. The runnable only
			// posts a message, so the pager itself is changed on the handler's thread.
			scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					handler.obtainMessage().sendToTarget();
				}
			}, 5, 5, TimeUnit.SECONDS);
		}
	}

	private void stopScroll() {
		if (scheduledExecutorService != null) {
			// After shutdown no further ticks are scheduled; nulling the field lets a later
			// startScroll create a new scheduler.
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
		}
	}

	private void initPVData() {
		// Scrolling stops before the lists change. The dot row, the page list and the position all
		// restart from zero.
		stopScroll();
		pageViews.clear();
		list_bottom.clear();
		ll_vp_bottom.removeAllViews();
		currPgae = 0;
		for (int i = 0; i < list_ad.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Shows a placeholder until the adapter loads the ad's logo into this view.
			imageView.setImageResource(R.mipmap.icon_app);
			pageViews.add(imageView);
			ImageView bottom = new ImageView(context);
			// The first dot is highlighted to match page 0 after the reset; the margins below are
			// raw pixels.
			bottom.setBackgroundResource(i == 0 ? R.mipmap.icon_homepage_banner_hover : R.mipmap.icon_homepage_banner);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			bottom.setLayoutParams(params);
			list_bottom.add(bottom);
			ll_vp_bottom.addView(bottom);
		}
		// A new adapter instance makes the pager rebuild every page from the new lists.
		mViewPager.setAdapter(new MyAdapter());
		// The whole banner area is hidden when there are no ads.
		rl_vp.setVisibility(pageViews.size() < 1 ? View.GONE : View.VISIBLE);
		if (started) {
			startScroll();
		}
	}

	/**
	 * Serves the prebuilt ImageViews from pageViews instead of creating new views; each view is
	 * also the key object for its page.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView imageView = pageViews.get(position);
			// The logo is loaded again each time the page is instantiated. A tap opens the ad at
			// the same position through IntentToOtherAD, and any exception from that call is
			// caught and dropped.
			mImageLoader.DisplayImage(list_ad.get(position).getLogo(), imageView, false);
			container.addView(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						new IntentToOtherAD(context, list_ad.get(position));
					} catch (Exception e) {
					}
				}
			});
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Fetches the ad list in the background and applies it on the main thread; a non-null message
	 * marks that the response's code and message were read.
	 */
	private class GetADTask extends AsyncTask<Void, Void, Void> {
		private List<HttpPostUnit> paramsList;
		private List<HomeBusi> list;
		private String code;
		private String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
			// The province is sent as areacity and the city as areaname.
			paramsList.add(new HttpPostUnit("spaceId", "100"));
			paramsList.add(new HttpPostUnit("areacity", MainActivity.province));
			paramsList.add(new HttpPostUnit("areaname", MainActivity.city));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Posts the form to the app's base URL plus this path; null means a connection or HTTP
			// failure.
			String result = comFunction.getDataFromServer("Space/get_index_module_ad", paramsList, context);
			System.out.println("requery: " + result);
			if (result == null) {
				return null;
			}
			try {
				JSONObject jobj = new JSONObject(result);
				// If code or message is missing, the exception is caught and message stays null,
				// which onPostExecute reports as a network error. If one item fails to parse, the
				// items before it stay in list.
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					JSONArray jArray_data = new JSONArray(jobj.getString("data"));
					list = new ArrayList<HomeBusi>();
					for (int i = 0; i < jArray_data.length(); i++) {
						HomeBusi homeBusi = new HomeBusi();
						homeBusi.setLogo(jArray_data.getJSONObject(i).getString("logo"));
						homeBusi.setMid(jArray_data.getJSONObject(i).getString("mid"));
						homeBusi.setModule(jArray_data.getJSONObject(i).getString("module"));
						homeBusi.setTitle(jArray_data.getJSONObject(i).getString("title"));
						list.add(homeBusi);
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
			// Cleared first, so that a later getData can start a new request even after the
			// fragment has been detached.
			getADTask = null;
			if (!isAdded()) {
				return;
			}
			if (message != null) {
				// On success the ads are replaced (left empty when nothing parsed); SERVICE_NULL
				// clears them and hides the banner; any other code shows the server's message.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					list_ad.clear();
					if (list != null) {
						list_ad.addAll(list);
					}
					initPVData();
				} else if (code.equals(HttpCode.SERVICE_NULL)) {
					list_ad.clear();
					initPVData();
				} else {
					comFunction.toastMsg(message, context);
				}
			} else {
				comFunction.toastMsg(getString(R.string.toast_net_link), context);
			}
		}
	}
}
