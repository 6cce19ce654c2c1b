/*
 * Shows a paged message list for one category, with an auto-scrolling ad banner as the list header
 * and a horizontal category menu above it. onCreateView builds the views and then starts the ad
 * and menu requests, and each of those calls getData when it finishes, so the first message page
 * loads after them. Each request runs in an AsyncTask whose field stays set while it runs and is
 * cleared in onPostExecute. getAD, getMenu and getData use that field to start one request at a
 * time. The banner advances every five seconds through a scheduled executor that posts to a
 * Handler, and the started flag ties onStart and onStop to initPVData, which can also start it.
 */
package com.telbetro.yinongbao.fragment;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.NewsHeaderAdapter;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.AdUnit;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.MenuNews;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.HorizontalListView;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener{

	/**
	 * Set in onAttach and cleared in onDetach; the dialogs, image loader, inflaters and requests
	 * all use it.
	 */
	private Activity context;
	private View headview;
	private RelativeLayout rl_vp;
	private ViewPager mViewPager;
	private LinearLayout ll_vp_bottom;
	private TextView txt_vp_bottom;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * True between onStart and onStop; initPVData starts auto-scroll only while it is true.
	 */
	private boolean started = false;

	/**
	 * Index of the ad page shown. The page listener, initPVData and the scroll handler all read
	 * and write it.
	 */
	private int currPgae = 0;
	private ImageLoader mImageLoader;
	private HorizontalListView list_header;
	private ListView listView;
	private View footView, progress;
	private TextView tv_load_all;
	private PullToRefreshView pullview;

	private GetADTask getADTask;
	private GetMenuTask getMenuTask;
	private GetDataTask getDataTask;
	private ScrollTask scrollTask;
	private List<AdUnit> list_ad;
	private DisplayMetrics dm;
	/**
	 * Gates loadMore. It is cleared when the server returns HttpCode.SERVICE_NULL and set again on
	 * the next success.
	 */
	private boolean canload;
	private DialogWait pd;
	private MessageAdapter adapter;
	/**
	 * Written by onScroll; the two are equal when the last adapter row, the footer, is on screen.
	 */
	private int itemCount, lastVisibility;
	private List<MessageUnit> list_data;
	private NewsHeaderAdapter newsHeaderAdapter;
	private List<ImageView> pageViews, list_bottom;
	private List<MenuNews> newsList ;
	/**
	 * One-based page number sent to the server. loadMore raises it before a request and lowers it
	 * again when the request fails.
	 */
	private int pageCount = 1;
	boolean bo = true;

	private String catid;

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

	/**
	 * Cancelled AsyncTasks skip onPostExecute, so no result callback touches the views after they
	 * are gone.
	 */
	@Override
	public void onDestroyView() {
		if(getADTask != null){
			getADTask.cancel(true);
			getADTask = null;
		}
		if(getMenuTask != null){
			getMenuTask.cancel(true);
			getMenuTask = null;
		}
		if(getDataTask != null){
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if(pd.isShowing()){
			pd.dismiss();
		}
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fra_news, container, false);
		initData();
		initBodyer(view);
		getAD();
		getMenu();
		return view;
	}

	/**
	 * Shutting the executor down stops scroll messages while the fragment is not visible. Clearing
	 * started keeps initPVData from starting it again until onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		started = false;
		if(scheduledExecutorService !=null){
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
		}
		if(scrollTask != null){
			scrollTask = null;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		started = true;
		if(pageViews.size() > 1){
			if(scheduledExecutorService != null){
				scheduledExecutorService.shutdown();
				scheduledExecutorService = null;
			}
			if(scheduledExecutorService == null){
				if(scrollTask ==null){
					scrollTask = new ScrollTask();
				}
				scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5, TimeUnit.SECONDS);
				Log.i("item", "item create service");
			}
		}
	}
	/**
	 * Screen metrics taken here size both the category menu and the banner.
	 */
	private void initData() {
		pd = new DialogWait(context);
		dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mImageLoader = new ImageLoader(context);
		list_bottom = new ArrayList<ImageView>();
		list_ad = new ArrayList<AdUnit>();
		pageViews = new ArrayList<ImageView>();
		list_data = new ArrayList<MessageUnit>();
		newsList = new ArrayList<MenuNews>();
		catid = "9999";
	}

	/**
	 * The menu opens with the first category selected. Tapping another category changes catid,
	 * starts again at page 1 and reloads ads for it.
	 */
	private void initheader() {
		newsHeaderAdapter = new NewsHeaderAdapter(context, newsList, dm.widthPixels);
		newsHeaderAdapter.setSelectIndex(0);
		list_header.setAdapter(newsHeaderAdapter);
		list_header.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(position != newsHeaderAdapter.getSelectIndex()){
					newsHeaderAdapter.setSelectIndex(position);
					newsHeaderAdapter.notifyDataSetChanged();
					catid = newsList.get(position).getCatid();
					pageCount = 1;
					// getData does nothing while a task is recorded, so the running request is
					// cancelled and cleared first. Otherwise the new category would not load.
					if(getDataTask != null){
						getDataTask.cancel(true);
						getDataTask = null;
					}
					getData();
					getAD();
				}
			}
		});
	}
	/**
	 * Finds the list, adds the banner as a header row and a progress/"all loaded" footer, and
	 * wires scroll, refresh and item clicks to this fragment.
	 */
	private void initBodyer(View view) {
		list_header = (HorizontalListView) view.findViewById(R.id.list_news_header);
		pullview = (PullToRefreshView) view.findViewById(R.id.pullview);
		listView = (ListView) view.findViewById(R.id.list_exper);
		headview = context.getLayoutInflater().inflate(R.layout.view_viewpager_message, null);
		rl_vp = (RelativeLayout) headview.findViewById(R.id.rl_vp);
		// The banner is half as tall as the screen is wide, for example 1080 by 540 pixels.
		rl_vp.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels,dm.widthPixels/2));
		mViewPager = (ViewPager) headview.findViewById(R.id.viewpager_main);
		ll_vp_bottom = (LinearLayout) headview.findViewById(R.id.ll_vp_bottom);
		txt_vp_bottom = (TextView) headview.findViewById(R.id.txt_vp_bottom);
		listView.addHeaderView(headview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: firstVisibleItem 3 and visibleItemCount 5 with 8 rows in total gives 3
				// + 5 = 8, so once scrolling stops at the bottom the next page is requested.
				if(itemCount == lastVisibility && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					loadMore();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		// Header and footer are added before setAdapter, which older ListView versions require.
		listView.addFooterView(footView);
		adapter = new MessageAdapter(context);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		listView.setOnItemClickListener(this);

		initViewPager();
	}
	/**
	 * 设置广告的item，图片切换
	 */
	private void initViewPager() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				currPgae = index;
			    for(int i=0;i<list_bottom.size();i++){
			    	if(i==currPgae){
			    		list_bottom.get(i).setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
					}
			    	else{
			    		list_bottom.get(i).setBackgroundResource(R.mipmap.icon_homepage_banner);
			    	}
		    		// The title under the banner follows the selected page, and the dot at
		    		// currPgae gets the highlighted image.
		    		txt_vp_bottom.setText(list_ad.get(currPgae).getName());
			    }
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Cancel first so getData can start a new page-1 request.
		if(getDataTask != null){
			getDataTask.cancel(true);
			getDataTask = null;
		}
		pageCount = 1;
		getData();
		// If no task started, for example while offline, no onPostExecute will end the refresh, so
		// it is ended here.
		if(getDataTask==null){
			pullview.onHeaderRefreshComplete();
		}
	}
	
	private void loadMore() {
		if (canload && getDataTask==null) {
			// The page is raised before getData because onPreExecute reads pageCount. If no task
			// started, it and the spinner are put back.
			pageCount ++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if(getDataTask==null){
				pageCount --;
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Bundle bundle = new Bundle();
			// Position 0 is the banner header, so list indexes are offset by one. Tapping the
			// footer gives an index past the end, and the catch ignores it.
			bundle.putString("id", list_data.get(position-1).getId());
			bundle.putString("module", list_data.get(position-1).getModule());
			new IntentToOther(context,MessageDetailActivity.class,bundle);
		} catch (Exception e) {
		}
	}

	/**
	 * 初始化viewpager
	 */
	private void initPVData(){
		// Rebuilds one page image and one indicator dot per ad, at the same indexes as list_ad.
		// Each page shows the app icon until the loader sets the ad image.
		pageViews.clear();
		list_bottom.clear();
		ll_vp_bottom.removeAllViews();
		for(int i=0;i<list_ad.size();i++){
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_app));	
			pageViews.add(imageView);

			ImageView bottomView = new ImageView(context);
			bottomView.setScaleType(ImageView.ScaleType.CENTER);
			if(i!=currPgae){
				bottomView.setBackgroundResource(R.mipmap.icon_homepage_banner);
			}else{
				bottomView.setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
			}
			// If currPgae is past the end of the new list, for example 3 with only 2 ads, get
			// throws and the first ad's title is shown.
			try{
	    		txt_vp_bottom.setText(list_ad.get(currPgae).getName());
			}catch(Exception e){
	    		txt_vp_bottom.setText(list_ad.get(0).getName());
			}
	    	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
	    	bottomView.setLayoutParams(params);
	    	list_bottom.add(bottomView);
			ll_vp_bottom.addView(bottomView);
		}

		mViewPager.setAdapter(new MyAdapter());
		mViewPager.setCurrentItem(0);
		// With no ads the banner is hidden and auto-scroll stops. When no executor exists,
		// shutdown throws and the catch ignores it.
		if(pageViews.size()<1){
			rl_vp.setVisibility(View.GONE);
			try {
				scheduledExecutorService.shutdown();
				scheduledExecutorService = null;
				scrollTask = null;
				Log.i("item", "item set service null");
			} catch (Exception e) {
			}
		}else{
			rl_vp.setVisibility(View.VISIBLE);
			// Auto-scroll starts only while the fragment is started (otherwise onStart starts it),
			// with at least two pages and only if it is not already running.
			if(started && pageViews.size()>1 && scheduledExecutorService==null){
				if(scrollTask ==null){
					scrollTask = new ScrollTask();
				}
				scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5, TimeUnit.SECONDS);
				Log.i("item", "item create service");
			}
		}
	}

	/**
	 * The page count is list_ad's size, and pages come from pageViews, which initPVData fills in
	 * step with list_ad.
	 */
	public class MyAdapter extends PagerAdapter{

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
			return list_ad.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {

			// The image is requested again each time the pager creates the page. The prebuilt view
			// is then attached and returned as the page key.
			mImageLoader.DisplayImage(list_ad.get(position).getImageUrl(), pageViews.get(position), false);
			((ViewPager) container).addView(pageViews.get(position));
			pageViews.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// A banner tap opens the same detail screen as a list row, using the ad's id
					// and module.
					bundle.putString("id", list_ad.get(position).getId());
					bundle.putString("module", list_ad.get(position).getModule());
					new IntentToOther(context,MessageDetailActivity.class,bundle);
				}
			});
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, so identity decides the match.
			return view == object;
		}
	}

	/**
	 * 广告切换任务
	 */
	private class ScrollTask implements Runnable{
		@Override
		public void run() {
			Log.i("item", "item outside");
			// With one page or none there is nothing to rotate, so no message is posted.
			if(mViewPager != null && pageViews.size() >1){
				// ScrollTask runs on the executor thread, so the index and the page change are
				// posted to this handler and applied on the thread that created the fragment.
				handler.obtainMessage().sendToTarget();
				
			}
		}
		
	}
	/**
	 * viewpager切换回调
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(pageViews.size() > 1){
				// Wraps round: with 3 pages, index 2 goes to 0.
				currPgae = (currPgae +1) % pageViews.size();
			}
			mViewPager.setCurrentItem(currPgae);
			Log.i("item", "set item = " + currPgae);
		};
	};
	/**
	 * 获得广告数据
	 */
	private void getAD(){
		// Each loader starts a request only when a network is reported and none of its kind is
		// running; otherwise it only shows a toast.
		if(comFunction.isWiFi_3G(context)){
			if(getADTask==null){
				getADTask = new GetADTask();
				getADTask.execute();
			}
		}
		else{	
			comFunction.toastMsg(getString(R.string.toast_net_link), context);
		}
	}
	/**
	 * 获得菜单
	 */
	private void getMenu(){
		if(comFunction.isWiFi_3G(context)){
			if(getMenuTask==null){
				getMenuTask = new GetMenuTask();
				getMenuTask.execute();
			}
		}
		else{	
			comFunction.toastMsg(getString(R.string.toast_net_link), context);
		}
	}
	/**
	 * 获得每页的数据
	 */
	private void getData(){
		if(comFunction.isWiFi_3G(context)){
			if(getDataTask==null){
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		}
		else{	
			comFunction.toastMsg(getString(R.string.toast_net_link), context);
		}
	}
	/**
	 * 获得广告
	 */
	private class GetADTask extends AsyncTask<Void, Void, Void>{

		private String message = null;
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj; 
		private JSONArray jArray_data;
		private List<AdUnit> ads = new ArrayList<AdUnit>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			paramsList = new ArrayList<HttpPostUnit>();
			// catid is read here on the main thread, so the request uses the category chosen when
			// it starts.
			paramsList.add(new HttpPostUnit("catId", catid));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			//send parameters to server and back
			String requery = comFunction.getDataFromServer("News/get_pushMessage_hot", paramsList,context);
			System.out.println("==>ad+requery: " + requery);
			if(requery == null) return null;
			//if server return json format, parse it
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message  = jobj.getString("message");
				// message becomes non-null only once the reply parses far enough to read it, and
				// onPostExecute uses that to tell a reply from a network failure.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					
					jArray_data = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray_data.length(); i++) {
						AdUnit ad = new AdUnit();
						ad.setName(jArray_data.getJSONObject(i).getString("title"));
						ad.setImageUrl(jArray_data.getJSONObject(i).getString("thumb"));
						ad.setId(jArray_data.getJSONObject(i).getString("id"));
						ad.setModelid(jArray_data.getJSONObject(i).getString("modelid"));
						ad.setModule(jArray_data.getJSONObject(i).getString("module"));
						ad.setCatId(jArray_data.getJSONObject(i).getString("catid"));
						ads.add(ad);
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
			// Cleared first so getAD can start another request later.
			getADTask = null;
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					// list_ad is replaced only on a success code, so on any other code the previous
					// ads stay. It changes here, on the main thread, where the pager reads it.
					list_ad.clear();
					list_ad.addAll(ads);
					initPVData();
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), context);
			}
			// Runs whatever the result. It loads messages after ads, including after a category
			// change, and does nothing if a data request is already running.
			getData();
		}
	}
	private class GetMenuTask extends AsyncTask<Void, Void, Void>{

		private String message = null;
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj; 
		private JSONArray jArray_data;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The menu request sends no parameters.
			paramsList = new ArrayList<HttpPostUnit>();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			//send parameters to server and back
			String requery = comFunction.getDataFromServer("News/get_pushMessage_menu", paramsList,context);
			System.out.println("requery: " + requery);
			if(requery == null) return null;
			//if server return json format, parse it
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message  = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					
					jArray_data = new JSONArray(jobj.getString("data"));
					for (int i = 0; i < jArray_data.length(); i++) {
						MenuNews menu = new MenuNews();
						menu.setCatid(jArray_data.getJSONObject(i).getString("catid"));
						menu.setCatname(jArray_data.getJSONObject(i).getString("catname"));
						// Entries are appended to newsList, the list the menu adapter is built
						// from in initheader.
						newsList.add(menu);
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
			getMenuTask = null;
			if(message != null){
				// On a success code the menu is built; on any other code the server's message is
				// shown.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					initheader();
				}else{
					comFunction.toastMsg(message, context);
				}
			}else{
				comFunction.toastMsg(getString(R.string.toast_net_link), context);
			}
			// Like GetADTask, it asks for the message list whether the menu loaded or not.
			getData();
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer>{

		private String message = null;
		private List<MessageUnit> loaded = new ArrayList<MessageUnit>();
		private List<HttpPostUnit> paramsList;
		private String code;
		private JSONObject jobj; 
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Page 1 means a new list, after a refresh or a category change, so earlier rows are
			// dropped and the wait dialog is shown. Later pages add to the list without it.
			if(pageCount == 1){
				list_data.clear();
				pd.setType(1144);
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			// Parameters are the page number as text and the current catId.
			paramsList.add(new HttpPostUnit("page", ""+pageCount));
			paramsList.add(new HttpPostUnit("catId", catid));
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			//send parameters to server and back
			String requery = comFunction.getDataFromServer("News/get_pushMessage_list", paramsList,context);
			System.out.println("requery: " + requery);
			if(requery == null) return null;
			//if server return json format, parse it
			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message  = jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					ToJson toObject = new ToJson();
					// A null result is reported like a missing response.
					if(toObject.toMessageJson(jobj.getString("data")) == null){
						message = null;
						return null;
					}
					loaded.addAll(toObject.toMessageJson(jobj.getString("data")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse failures are reported like a missing response, with the network toast.
				message = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			getDataTask = null;
			// The footer spinner from loadMore is hidden whatever the result.
			progress.setVisibility(View.GONE);
			if(message != null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					list_data.addAll(loaded);
					// list_data now holds every page loaded so far, so the adapter is given
					// the whole list each time.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}else{
					// On this code no further pages are requested and the "all loaded" text is
					// shown. On page 1 the adapter gets the emptied list so old rows disappear.
					if(code.equals(HttpCode.SERVICE_NULL)){
						if(pageCount == 1){
							adapter.clearList();
							adapter.setList(list_data);
							adapter.notifyDataSetChanged();
						}
						canload = false;
						tv_load_all.setVisibility(View.VISIBLE);
					}else if(pageCount > 1){
						pageCount --;
					}
					comFunction.toastMsg(message, context);
				}
			}else{
				if(pageCount > 1){
					pageCount --;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), context);
			}
			// Both the pull-to-refresh indicator and the wait dialog are closed on every path.
			pullview.onHeaderRefreshComplete();
			if(pd.isShowing()){
				pd.dismiss();
			}
		}
	}
}
