/*
 * Shows the pest screen: a list of pest categories under an auto-scrolling image banner, with a
 * tab bar built from a server menu. onCreate starts two requests. GetType4Task fetches a
 * three-level menu and builds the tabs. GetADTask loads the banner entries, and its onPostExecute
 * then calls getData, so the category list is requested only after the ad request ends, whatever
 * its outcome. initPVData fills pageViews and list_bottom index for index with list_ad, which
 * MyAdapter reads by page position. ScrollTask runs on a scheduled executor and advances the page
 * through the handler, and the executor is stopped in onStop and rebuilt in onStart.
 */
package com.telbetro.yinongbao.activity.pest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.adapter.PestAndVideoAdapter;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.IntentToOtherAD;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.tab.PopForFour;
import com.telbetro.yinongbao.popup.tab.PopForThree;
import com.telbetro.yinongbao.popup.tab.PopForTwo;
import com.telbetro.yinongbao.unit.HomeBusi;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.header.GalleryMenu;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.pest.PestMainUnit;
import com.telbetro.yinongbao.unit.pest.PestUnit;
import com.telbetro.yinongbao.unit.tab.TabEntry;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页病虫害主界面
 */
public class PestActivity extends Activity implements View.OnClickListener{

	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private ListView listView;
	private View headview;
	
	/**
	 * Built over list_bak; on a successful load GetDataTask swaps its contents for list_data
	 * through clearList and setList.
	 */
	private PestAndVideoAdapter<PestMainUnit> adapter;
	private List<PestMainUnit> list_bak;
	/**
	 * Filled by GetDataTask and read by position in the title-click handler, so those positions
	 * refer to this list.
	 */
	private List<PestMainUnit> list_data;
	
	/**
	 * Shown in GetType4Task.onPreExecute and dismissed only at the end of
	 * GetDataTask.onPostExecute, if it is still showing.
	 */
	private DialogWait pd;
	
	//////////////////////////////viewpager/////////////////////////////////////
	private List<ImageView> pageViews;
	/**
	 * Indicator dots, one per banner, at the same indexes as pageViews; the dot at currPgae gets
	 * the hover image.
	 */
	private List<ImageView> list_bottom;
	/**
	 * Index of the banner on screen. onPageSelected writes it on manual swipes and the handler
	 * writes it on timed advances, so the next timed step starts from the page the user left.
	 */
	private int currPgae = 0;
	private RelativeLayout rl_vp;
	private ImageLoader mImageLoader;
	private ViewPager mViewPager;
	private LinearLayout ll_vp_bottom;
	
	/**
	 * Banner entries appended by GetADTask; MyAdapter's count and its logo URLs and click targets
	 * come from here by position.
	 */
	private List<HomeBusi> list_ad;
	
	/**
	 * Each task field is non-null while its task runs. getType4 and getData start a task only when
	 * their field is null, and each onPostExecute sets it back to null.
	 */
	private GetADTask getADTask;
	
	private GetDataTask getDataTask;
	
	/**
	 * Read once in initData; its width sizes the banner and the popups, and half its height is the
	 * popup height.
	 */
	private DisplayMetrics dm;
	
	//auto vp
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Kept between restarts so a new executor can reuse the same Runnable.
	 */
	private ScrollTask scrollTask;
	
	//handler
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			// Advance one page and wrap to the first after the last. With 3 banners the
			// order is 0, 1, 2, 0.
			currPgae = (currPgae + 1) % pageViews.size();
			// Log the next index before it is applied.
			Log.i("item", "get item = " + currPgae);
			// setCurrentItem also fires onPageSelected, which stores the same index again and
			// recolors the dots.
			mViewPager.setCurrentItem(currPgae);
			Log.i("item", "set item = " + currPgae);
		};
	};
	
	/////////////////////////////tab///////////////////////////
	private LinearLayout lin_view_tab;
	private GetType4Task getType4Task;
	private List<GalleryMenu> galleryMenus;
	private List<TabEntry> listTab = new ArrayList<TabEntry>();

	/**
	 * initData must run first because initBodyer reads dm and list_bak. The two requests start
	 * last because their callbacks touch views that initBodyer creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// 设置夜间模式
		DarkHelper.setDark(this);
		
		setContentView(R.layout.activity_exhibition_main);
		
		initData();
		
		initHeader();
		
		initBodyer();
		
		getType4();
		
		getAD();
	}

	@Override
	protected void onStop() {
		// Stops timed advances while the screen is hidden. A scheduled executor drops periodic
		// tasks on shutdown by default. Both fields are set to null so that onStart and initPVData
		// build a new executor.
		super.onStop();
		
		if (scheduledExecutorService != null) {
			
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
			
		}
		
		if (scrollTask != null) {
			scrollTask = null;
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// On the first start pageViews is still empty, because initPVData fills it after the ad
		// request, so no timer starts here. initPVData starts it later if there are two or more
		// banners.
		if (pageViews.size() > 1) {
			// Any running executor is shut down first, so at most one ever ticks. After this the
			// null check below always passes.
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
				scheduledExecutorService = null;
			}
			if (scheduledExecutorService == null) {
				
				if (scrollTask == null) {
					scrollTask = new ScrollTask();
				}
				
				scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				// First tick one second after start, then one every five seconds at a fixed rate.
				scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5, TimeUnit.SECONDS);
				Log.i("item", "item create service");
			}
		}
		
	}

	/**
	 * Creates every list before the adapter, the pager or any task can use it.
	 */
	private void initData() {
		
		pd = new DialogWait(this);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mImageLoader = new ImageLoader(this);
		
		list_bottom = new ArrayList<ImageView>();
		list_bak = new ArrayList<PestMainUnit>();
		list_data = new ArrayList<PestMainUnit>();
		list_ad = new ArrayList<HomeBusi>();
		pageViews = new ArrayList<ImageView>();
		
	}
	
	private void initHeader() {
		
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.tv_header_pest));
		
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	private void initBodyer() {
		
		listView = (ListView) findViewById(R.id.listview);
		
		headview = getLayoutInflater().inflate(R.layout.view_viewpager, null);
		mViewPager = (ViewPager) headview.findViewById(R.id.viewpager_main);
		rl_vp = (RelativeLayout) headview.findViewById(R.id.rl_vp);
		// Banner box is the full screen width and half as tall; a 1080 px wide screen gives 1080
		// by 540.
		rl_vp.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels, dm.widthPixels / 2));
		
		ll_vp_bottom = (LinearLayout) headview.findViewById(R.id.ll_vp_bottom);
		
		// The header is added before setAdapter, which older platform versions require.
		listView.addHeaderView(headview);
		
		adapter = new PestAndVideoAdapter<PestMainUnit>(this, list_bak, dm.widthPixels);
		
		adapter.setOnItemTitleClickListener(new PestAndVideoAdapter.OnItemTitleClickListener() {
			
			@Override
			public void onTitleClick(int position) {
				Bundle bundle = new Bundle();
				// Uses the position the adapter reports to read list_data, which is the list
				// GetDataTask handed to the adapter.
				bundle.putString("id", list_data.get(position).getCatId());
				bundle.putString("title", list_data.get(position).getCatName());
				// Same extras as selectTab: the category id and title, an empty search and type 0.
				bundle.putString("search", "");
				bundle.putInt("type", 0);
				new IntentToOther(PestActivity.this, PestTypeActivity.class, bundle);
			}
		});
		listView.setAdapter(adapter);
		
		// 初始化axuviewpage
		initViewPager();
		
		findViewById(R.id.img_search).setOnClickListener(this);
		
	}

	private void initViewPager() {
		// Only onPageSelected does work. It keeps currPgae equal to the page on screen and marks
		// the matching dot.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currPgae = position;			
				// Every dot is reset on each change, so exactly one carries the hover image.
				for (int i = 0; i < list_bottom.size(); i++) {
					
					if (i == currPgae) {
						
						list_bottom.get(i).setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
						
					} else {
						
						list_bottom.get(i).setBackgroundResource(R.mipmap.icon_homepage_banner);
						
					}
					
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
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// The search icon opens SearchActivity tagged as coming from this screen.
		case R.id.img_search:
			
			Bundle bundle = new Bundle();
			bundle.putInt("type", SearchActivity.FROM_PEST);
			new IntentToOther(this, SearchActivity.class, bundle);
			
			break;
		}
		
	}

	/**
	 * Builds one page ImageView and one dot per ad entry, then sets the pager adapter. The entry
	 * count decides the layout: zero hides the banner and removes the header, one shows a still
	 * banner, and two or more start auto-scroll.
	 */
	private void initPVData() {
		
		for (int i = 0; i < list_ad.size(); i++) {
			
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			
			// Each page first shows the app icon; MyAdapter.instantiateItem then asks the image
			// loader for the real logo.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_app);
			imageView.setImageBitmap(bitmap);

			
			ImageView bottom = new ImageView(this);
			bottom.setScaleType(ImageView.ScaleType.CENTER);
			// The dot whose index equals currPgae starts highlighted, matching the page set just
			// below.
			if (i != currPgae) {
				bottom.setBackgroundResource(R.mipmap.icon_homepage_banner);
			} else {
				bottom.setBackgroundResource(R.mipmap.icon_homepage_banner_hover);
			}
			LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 10 px margins on every side space the dots apart.
			linear_params.setMargins(10, 10, 10, 10);
			bottom.setLayoutParams(linear_params);
			
			pageViews.add(imageView);
			list_bottom.add(bottom);
			ll_vp_bottom.addView(bottom);
			
		}
		
		mViewPager.setAdapter(new MyAdapter());
		mViewPager.setCurrentItem(0);
		
		// No banners: the box is hidden and any timer is stopped, so ScrollTask cannot post to an
		// empty pager.
		if (pageViews.size() < 1) {
			rl_vp.setVisibility(View.GONE);
			
			if (scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
			scheduledExecutorService = null;
			scrollTask = null;
			
			Log.i("item", "item set service null");
		} else {
			rl_vp.setVisibility(View.VISIBLE);
			
			// A single banner never scrolls. The null check keeps an executor that onStart has
			// already built.
			if (pageViews.size() > 1) {
				if (scheduledExecutorService == null) {
					if (scrollTask == null) {
						scrollTask = new ScrollTask();
					}
					
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
					scheduledExecutorService.scheduleAtFixedRate(scrollTask, 1, 5, TimeUnit.SECONDS);
					Log.i("item", "item create service");
				}
			}
			
			
		}
		
		// With no ads the header is removed as well, so the list begins at its first row.
		if (list_ad.size() == 0) {
			listView.removeHeaderView(headview);
		}
		
	}

	/**
	 * 获取菜单
	 */
	private void getType4() {

		// Without a connection only a toast is shown and nothing is retried later. The null check
		// turns a call made while a task runs into a no-op.
		if (comFunction.isWiFi_3G(this)) {

			if (getType4Task == null) {
				getType4Task = new GetType4Task();
				getType4Task.execute();
			}

		} else {

			comFunction.toastMsg(getString(R.string.toast_net_link), this);

		}

	}
	
	/**
	 * 获取数据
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
	
	/**
	 * 获取广告
	 */
	private void getAD() {
		
		if (comFunction.isWiFi_3G(this)) {

			if (getDataTask == null) {
				getADTask = new GetADTask();
				getADTask.execute();
			}

		} else {

			comFunction.toastMsg(getString(R.string.toast_net_link), this);

		}
		
	}
	
	/**
	 * Opens the chosen menu category with the same extras the list title click uses.
	 */
	private void selectTab(String id, String title) {
		
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("title", title);
		bundle.putString("search", "");
		bundle.putInt("type", 0);
		new IntentToOther(PestActivity.this, PestTypeActivity.class, bundle);
		
	}
	
	/**
	 * Adds one tab view per menu with layout weight 1, so the tabs share the bar evenly; four
	 * menus each take a quarter.
	 */
	private void initTab() {

		lin_view_tab = (LinearLayout) findViewById(R.id.lin_view_tab);

		for (int i = 0; i < galleryMenus.size(); i++) {

			View view = getLayoutInflater().inflate(R.layout.view_tab_center, null);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);

			final TabEntry tabEntry = new TabEntry(this, view, (TextView) view.findViewById(R.id.txt_tab),
					(ImageView) view.findViewById(R.id.img_tab));
			tabEntry.getTextView().setText(galleryMenus.get(i).getName());

			lin_view_tab.addView(view, params);

			listTab.add(tabEntry);

			final int pos = i;

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The popup is chosen by the depth of the first entries only. If the first
					// level-one entry has no children, PopForTwo is used. If its first child has
					// no children, PopForThree is used; otherwise PopForFour. The third level is
					// stored through setTypes_2, so getTypes_2().get(0).getTypes_2() reads it.
					if (galleryMenus.get(pos).getTypes_1().get(0).getTypes_2().size() == 0) {

						final PopForTwo popForTwo = new PopForTwo(PestActivity.this, galleryMenus.get(pos).getTypes_1(),
								tabEntry, lin_view_tab, dm.widthPixels, dm.heightPixels / 2);
						popForTwo.showPopupWindow();

						popForTwo.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

							@Override
							public void onItemClick(View view, int position) {
								// The id and title come from the popup's current list at the
								// clicked position.
								selectTab(popForTwo.getCurList().get(position).get("id"), popForTwo
										.getCurList().get(position).get("title"));
								popForTwo.showPopupWindow();
							}
						});

					} else if (galleryMenus.get(pos).getTypes_1().get(0).getTypes_2().get(0).getTypes_2().size() == 0) {

						final PopForThree popForThree = new PopForThree(PestActivity.this,
								galleryMenus.get(pos).getTypes_1(), tabEntry, lin_view_tab, dm.widthPixels,
								dm.heightPixels / 2);
						popForThree.showPopupWindow();
						popForThree.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

							@Override
							public void onItemClick(View view, int position) {
								selectTab(popForThree.getCurList().get(position).get("id"), popForThree
										.getCurList().get(position).get("title"));
								popForThree.showPopupWindow();
							}
						});
					} else {

						final PopForFour popForFour = new PopForFour(PestActivity.this,
								galleryMenus.get(pos).getTypes_1(), tabEntry, lin_view_tab, dm.widthPixels,
								dm.heightPixels / 2);
						popForFour.showPopupWindow();
						popForFour.setOnMyItemClickListener(new TextAdapter.OnItemClickListener() {

							@Override
							public void onItemClick(View view, int position) {
								selectTab(popForFour.getCurList().get(position).get("id"), popForFour
										.getCurList().get(position).get("title"));
								popForFour.showPopupWindow();
							}
						});
					}

				}
			});

		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics times the page through a paired onResume and onPause.
		MobclickAgent.onResume(PestActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(PestActivity.this);
	}
	
	/**
	 * Fetches the menu tree with no parameters and parses three nested levels into galleryMenus.
	 */
	private class GetType4Task extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private String code;
		private JSONArray jarray_data;
		private List<HttpPostUnit> paramsList;
		private String message;

		public GetType4Task() {
			message = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This wait dialog is dismissed by GetDataTask, not by this task.
			pd.show();

			paramsList = new ArrayList<HttpPostUnit>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			String resultString = comFunction.getDataFromServer("Gallery/get_gallery_menu_four", paramsList,
					PestActivity.this);

			System.out.println("requery: " + resultString);

			// A null reply leaves message null, so onPostExecute shows the network toast.
			if (resultString == null) {
				return null;
			}

			try {
				
				JSONObject jObject1,jObject2,jObject3,jObject4;
				JSONArray jArray1,jArray2,jArray3;
				jobj = new JSONObject(resultString);
				// code is read before message, so a non-null message means code is set too, which
				// onPostExecute relies on.
				code = jobj.getString("code");
				message = jobj.getString("message");
				// galleryMenus is replaced only on a success code. Other codes leave it as it was,
				// and their message is shown as a toast.
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					
					jarray_data = new JSONArray(jobj.getString("data"));
					
					galleryMenus = new ArrayList<GalleryMenu>();
					
					for (int i = 0; i < jarray_data.length(); i++) {

						GalleryMenu galleryMenu = new GalleryMenu();
						
						jObject1 = jarray_data.getJSONObject(i);
						
						galleryMenu.setName(jObject1.getString("name"));		
						
						List<MenuTypes> types_1 = new ArrayList<MenuTypes>();
						jArray1 = jObject1.getJSONArray("types_1");
						
						for (int j = 0; j < jArray1.length(); j++) {
							
							MenuTypes types = new MenuTypes();
							
							jObject2 = jArray1.getJSONObject(j);
							
							types.setCatid(jObject2.getString("catid"));
							types.setCatname(jObject2.getString("catname"));
							
							List<MenuTypes> types_2 = new ArrayList<MenuTypes>();
							jArray2 = jObject2.getJSONArray("types_2");
							
							for (int k = 0; k < jArray2.length(); k++) {
								
								MenuTypes types2 = new MenuTypes();
								
								jObject3 = jArray2.getJSONObject(k);
								
								types2.setCatid(jObject3.getString("catid"));
								types2.setCatname(jObject3.getString("catname"));
								
								List<MenuTypes> types_3 = new ArrayList<MenuTypes>();
								// Every level must have its child array key; a missing key throws
								// and lands in the catch below.
								jArray3 = jObject3.getJSONArray("types_3");
								
								for (int n = 0; n < jArray3.length(); n++) {
									
									MenuTypes types3 = new MenuTypes();
									
									jObject4 = jArray3.getJSONObject(n);
									
									types3.setCatid(jObject4.getString("catid"));
									types3.setCatname(jObject4.getString("catname"));
									
									types_3.add(types3);
									
								}
								
								// The third-level list is stored with setTypes_2 on the
								// second-level item, the same setter the first level uses.
								types2.setTypes_2(types_3);
								types_2.add(types2);
								
							}
							
							types.setTypes_2(types_2);
							types_1.add(types);
							
						}
						
						galleryMenu.setTypes_1(types_1);
						galleryMenus.add(galleryMenu);

					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure clears message, so the user sees the network toast even if
				// code had already been read.
				message = null;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Cleared first so getType4 can start a new task later.
			getType4Task = null;

			// A null message means the request returned nothing, or its reply could not be
			// parsed. Both cases are reported as a network problem.
			if (message != null) {

				if (code.equals(HttpCode.SERVICE_SUCCESS)) {

					// 初始化tab
					initTab();

				} else {

					comFunction.toastMsg(message, PestActivity.this);

				}
				
			} else {
				// 无网络
				comFunction.toastMsg(getString(R.string.toast_net_link), PestActivity.this);
			}
			
			super.onPostExecute(result);
		}

	}

	/**
	 * Pages are the prebuilt ImageViews in pageViews. instantiateItem loads the logo and attaches
	 * the page, and destroyItem detaches it. The count comes from list_ad, which is the same size
	 * as pageViews after initPVData.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The default return tells the pager that page positions never change.
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return list_ad.size();
		}
		
		@Override
		public Object instantiateItem(View container, final int position) {
			
			// The logo URL of the entry at this position is loaded into the page built for the
			// same index.
			mImageLoader.DisplayImage(list_ad.get(position).getLogo(), pageViews.get(position), false);
			
			((ViewPager) container).addView(pageViews.get(position));
			
			pageViews.get(position).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// Any exception while opening the ad target is swallowed, so a bad entry does
					// not close the screen.
					try {
						new IntentToOtherAD(PestActivity.this, list_ad.get(position));
					} catch (Exception e) {

					}
					
				}
			});

			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view itself, so identity is the test.
			return view == object;
		}

	}
	
	private class GetADTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private String code;
		private JSONArray jArray_data;
		private List<HttpPostUnit> paramsList;
		private String message;

		public GetADTask() {
			message = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			paramsList = new ArrayList<HttpPostUnit>();

			paramsList.add(new HttpPostUnit("spaceId", "200"));

		}

		@Override
		protected Void doInBackground(Void... params) {

			String resultString = comFunction.getDataFromServer("Space/get_index_module_ad", paramsList,
					PestActivity.this);

			System.out.println("requery: " + resultString);

			if (resultString == null) {

				return null;

			}

			try {

				jobj = new JSONObject(resultString);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					
					jArray_data = new JSONArray(jobj.getString("data"));

					for (int i = 0; i < jArray_data.length(); i++) {

						HomeBusi homeBusi = new HomeBusi();

						// Every field is read with getString; a missing key throws and ends the
						// loop, keeping the entries already added.
						homeBusi.setLogo(jArray_data.getJSONObject(i).getString("logo"));
						homeBusi.setMid(jArray_data.getJSONObject(i).getString("mid"));
						homeBusi.setModule(jArray_data.getJSONObject(i).getString("module"));
						homeBusi.setTitle(jArray_data.getJSONObject(i).getString("title"));

						// Entries are appended, so list_ad only grows over the activity's life.
						list_ad.add(homeBusi);
					}

				}
				
			} catch (Exception e) {
				// message is not cleared here, unlike in GetType4Task. A reply whose code and
				// message parsed still reaches the success branch with whatever entries were
				// added.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			getADTask = null;

			if (message != null) {

				if (code.equals(HttpCode.SERVICE_SUCCESS)) {

					// 数据加载成功
					initPVData();

				} else {

					comFunction.toastMsg(message, PestActivity.this);

				}
				
			} else {
				// 无网络
				comFunction.toastMsg(getString(R.string.toast_net_link), PestActivity.this);
			}
			
			// Runs after every outcome, so the category request always follows the ad request, and
			// the wait dialog is dismissed at its end.
			getData();
		}

	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jobj;
		private String code;
		private JSONArray jArray_data;
		private List<HttpPostUnit> paramsList;
		private String message;

		public GetDataTask() {
			message = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cleared on the main thread before the request, so a reload starts from an empty
			// list.
			list_data.clear();
			
			paramsList = new ArrayList<HttpPostUnit>();

		}

		@Override
		protected Void doInBackground(Void... params) {

			String resultString = comFunction.getDataFromServer("Gallery/get_gallery_index", paramsList,
					PestActivity.this);

			System.out.println("requery: " + resultString);

			if (resultString == null) {

				return null;

			}

			try {

				jobj = new JSONObject(resultString);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					
					jArray_data = new JSONArray(jobj.getString("data"));

					for (int i = 0; i < jArray_data.length(); i++) {

						PestMainUnit mainUnit = new PestMainUnit();
						
						mainUnit.setCatId(jArray_data.getJSONObject(i).getString("catid"));
						mainUnit.setCatName(jArray_data.getJSONObject(i).getString("catname"));
						
						// picturelist is read as text and parsed again, just as data is above.
						JSONArray jArray = new JSONArray(jArray_data.getJSONObject(i).getString("picturelist"));
						
						List<PestUnit> pestUnits = new ArrayList<PestUnit>();
						
						for (int j = 0; j < jArray.length(); j++) {
							
							PestUnit pestUnit = new PestUnit();
							
							pestUnit.setId(jArray.getJSONObject(j).getString("id"));
							pestUnit.setThumb(jArray.getJSONObject(j).getString("thumb"));
							pestUnit.setTitle(jArray.getJSONObject(j).getString("title"));
							
							pestUnits.add(pestUnit);
							
						}
						
						mainUnit.setPicturelist(pestUnits);

						list_data.add(mainUnit);
					}

				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			getDataTask = null;

			if (message != null) {

				if (code.equals(HttpCode.SERVICE_SUCCESS)) {

					// The adapter's contents are replaced with list_data, and then the list
					// redraws.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();

				} else {

					comFunction.toastMsg(message, PestActivity.this);

				}
				
			} else {

				// 无网络
				comFunction.toastMsg(getString(R.string.toast_net_link), PestActivity.this);
			}
			
			// The list is shown and the dialog dismissed whatever the outcome.
			listView.setVisibility(View.VISIBLE);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Runs on the executor's thread. It only posts a message, and only when the pager exists and
	 * there are at least two pages.
	 */
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			Log.i("item", "item outside");
			if (mViewPager != null) {
				if (pageViews.size() > 1) {
					// Ask the main thread to advance one page. Both the index and the page
					// itself are changed on the main thread through the handler.
					// The handler was created on the thread that built the activity, so
					// setCurrentItem runs on the main thread and not on the executor's thread.
					handler.obtainMessage().sendToTarget();
				}
			}
			
		}
		
	}
	
}
