/*
 * Shows the knowledge question list for one category, passed in as the typeId and typeName extras,
 * with a strip of that category's experts above it, four per page. onCreate builds the views and
 * calls getData, which starts a GetDataTask only when the device has a network. Pull-to-refresh
 * goes back to page 1, and scrolling to the bottom of the list asks for the next page through
 * loadMore. The task posts page, typeId and mpublic to the server, appends the parsed questions to
 * list_data and rebuilds experts. onPostExecute then hands list_data to the adapter and calls
 * initExper. getDataTask is non-null while a request runs, and getData, loadMore and
 * onHeaderRefresh all check it before starting another.
 */
package com.telbetro.yinongbao.activity.knowledge;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 知识分类更多
 * 
 */
public class KnowledgeTypeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener {
	private DialogWait pd;
	private RelativeLayout rl_back;// 返回键
	private TextView tv_title;
	/**
	 * Page number sent to the server: starts at 1, raised by loadMore, lowered again when that
	 * page fails to arrive, and reset to 1 by a refresh.
	 */
	private int pageCount = 1;
	private int getType = 0;//加载的类型，0为刷新，2为加载更多
	private PullToRefreshView pullview;
	private ListView listView;
	/**
	 * list_data gathers every page fetched since the last page-1 request and is what the adapter
	 * shows after each success; list_bak only gives the adapter an empty list at creation.
	 */
	private List<KnowledgeUnit> list_data, list_bak;
	private DisplayMetrics dm;
	private GetDataTask getDataTask;
	/**
	 * Rebuilt from the response's expert array on each successful request and read by initExper.
	 */
	private List<ExperUnit> experts;
	private TextView text_kno_type_type;
	private String typeId="", typeName="";
	private ImageLoader imageLoader;
	private View progress;
	/**
	 * Cleared when the server answers with a non-success code, which makes loadMore do nothing
	 * until a later success sets it again.
	 */
	private boolean canload;
	private TextView tv_load_all;
	private View footView;
	/**
	 * Set by the scroll listener: itemCount is the total row count including the footer, and
	 * lastVisibility is one past the last visible row.
	 */
	private int itemCount, lastVisibility;
	private KnowledgeAdapter adapter;
	//专家
	private List<ImageButton> listImageButtons;//专家列表
	private List<View> pageViews;//专家视图集合
	private ViewPager viewPager;//用来放置图片的容器
	private ImageView img_search;//搜索按钮
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_knowledge_type);
		//传过来的参数
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getString returns null for a missing key, so an absent extra leaves null here;
		// with no extras at all both fields stay empty strings.
		if (bundle != null) {
			typeId = bundle.getString("typeId");//专业ID
			typeName = bundle.getString("typeName");//专业ID名字
		}
		imageLoader = new ImageLoader(KnowledgeTypeActivity.this);
		list_bak = new ArrayList<KnowledgeUnit>();
		list_data = new ArrayList<KnowledgeUnit>();
		dm = new DisplayMetrics();
		// The screen width measured here is handed to the adapter in initBodyer.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pd = new DialogWait(this);
		initHeader();
		initBodyer();
		// Fetches page 1 at once; getType is still 0, so the wait dialog is shown.
		getData();
	}
	
	
	/**
	 * 内容区
	 */
	private void initBodyer() {
		img_search = (ImageView) findViewById(R.id.img_search);
		text_kno_type_type=(TextView) findViewById(R.id.text_kno_type_type);
		pullview = (PullToRefreshView) findViewById(R.id.pullview);
		listView = (ListView) findViewById(R.id.listview);
		footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑动到底部且停止时加载更多
				if (itemCount == lastVisibility) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						loadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});

		canload = true;
		progress = footView.findViewById(R.id.progress);
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		listView.addFooterView(footView);
		// Shows the category name wrapped in quotation marks.
		text_kno_type_type.setText("“"+typeName+"”");
		adapter = new KnowledgeAdapter(this, list_bak, dm.widthPixels);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		img_search.setOnClickListener(this);
		findViewById(R.id.img_viewpager_left).setOnClickListener(this);
		findViewById(R.id.img_viewpager_right).setOnClickListener(this);
	}

	private void loadMore() {
		// The page is raised before getData so that onPreExecute sends the new number. If getData
		// started no task because there is no network, the raise and the spinner are undone, and
		// the same page is asked for next time.
		if (canload && getDataTask == null) {
			getType = 2;
			pageCount++;
			progress.setVisibility(View.VISIBLE);
			getData();
			if (getDataTask == null) {
				pageCount--;
				progress.setVisibility(View.GONE);
			}
		}
	}

	private void getData() {
		// With no network no task will run to close the pull header, so it is closed here and a
		// toast is shown.
		if (comFunction.isWiFi_3G(KnowledgeTypeActivity.this)) {
			// A request already running is not duplicated; its onPostExecute closes the pull
			// header.
			if (getDataTask == null) {
				getDataTask = new GetDataTask();
				getDataTask.execute();
			}
		} else {
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), KnowledgeTypeActivity.this);
		}
	}

	/**
	 * 头部
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.tv_header_konwledge));
		rl_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		//刷新
		if (getDataTask == null && comFunction.isWiFi_3G(KnowledgeTypeActivity.this)) {
			pageCount = 1;
			getType = 0;
		}
		getData();
	}

	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private String message = null;
		private JSONObject jobj, jobj_data;
		private String  code ;
		private List<HttpPostUnit> paramsList;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A page-1 request drops the earlier pages, so the list is replaced rather than
			// appended to.
			if (pageCount == 1) {
				list_data.clear();
				pd.setType(1144);
			} else {
				pd.setType(3344);
			}
			// Load-more shows only the footer spinner, not the blocking dialog.
			if (getType != 2) {
				pd.show();
			}
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("page", pageCount + ""));
			paramsList.add(new HttpPostUnit("typeId", typeId));
			paramsList.add(new HttpPostUnit("mpublic","mpublic"));
			
			System.out.println("typeid: "+typeId);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A null reply leaves message null, which onPostExecute treats as a network failure.
			String requery = comFunction.getDataFromServer("Wen/get_wen_question_list", paramsList, KnowledgeTypeActivity.this);
			System.out.println("==>requery: "+requery);

			if (requery==null) {
				return null;
			}

			try {
				jobj = new JSONObject(requery);
				code = jobj.getString("code");
				message = jobj.getString("message");
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {

					ToJson toJson=new ToJson();

					// message and code are already set here, so this early return still reaches
					// onPostExecute as a success, which shows the existing list_data and experts
					// again.
					if(toJson.toKnowledgeJson(jobj.getString("data"))==null) {
						return null;
					}

				list_data.addAll(toJson.toKnowledgeJson(jobj.getString("data")));

				jobj_data = new JSONObject(jobj.getString("data"));
				JSONArray jsons_experts;
				experts = new ArrayList<>();
					// A missing key or malformed JSON jumps to the catch; if that happens after
					// message was read, the request still counts as answered.
					jsons_experts = new JSONArray(jobj_data.getString("expert"));
					for (int i = 0; i < jsons_experts.length(); i++) {
						ExperUnit expertUnit3 = new ExperUnit();
						expertUnit3.setAvatar(jsons_experts.getJSONObject(i).getString("avatar"));
						expertUnit3.setName(jsons_experts.getJSONObject(i).getString("realname"));
						expertUnit3.setId(jsons_experts.getJSONObject(i).getString("uid"));
						experts.add(expertUnit3);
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
			progress.setVisibility(View.GONE);
			if (message != null) {
				if (code.equals(HttpCode.SERVICE_SUCCESS)) {
					// The adapter is given the whole accumulated list each time, not just the new
					// page.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					canload = true;
					tv_load_all.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					initExper();
				} else {
					// Any non-success code shows tv_load_all and blocks load-more until a later
					// success.
					canload = false;
					tv_load_all.setVisibility(View.VISIBLE);
					comFunction.toastMsg(message, KnowledgeTypeActivity.this);
				}
			} else {
				// The page that failed to load is requested again on the next load more.
				if (getType == 2 && pageCount > 1) {
					pageCount--;
				}
				comFunction.toastMsg(getString(R.string.toast_net_link), KnowledgeTypeActivity.this);
			}
			// The pull header and the wait dialog are closed whatever the outcome.
			pullview.onHeaderRefreshComplete();
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 专家
	 */
	private void initExper() {
		// With no experts the strip is left hidden and nothing below runs, so viewPager and
		// pageViews keep their earlier values.
		if (experts != null && experts.size() > 0) {
			findViewById(R.id.lin_exp_show).setVisibility(View.VISIBLE);
			//遍历，四个一屏显示
			pageViews = new ArrayList<View>();
			listImageButtons = new ArrayList<ImageButton>();
			// Each pass fills one page. Slots 1 to 3 advance i as they take an expert, slot 4
			// takes experts[i] without advancing, and i then jumps to next. With 5 experts the
			// first pass fills slots 1 to 4 with experts 0 to 3 and i becomes 4; the second pass
			// puts expert 4 in slot 1, reaches i equal to 5, and the loop ends at 6.
			for (int i = 0; i < experts.size(); ) {
				View view = getLayoutInflater().inflate(R.layout.view_pager_test, null);
				ImageButton btn_image_01 = (ImageButton) view.findViewById(R.id.btn_viewpager_test_01);
				ImageButton btn_image_02 = (ImageButton) view.findViewById(R.id.btn_viewpager_test_02);
				ImageButton btn_image_03 = (ImageButton) view.findViewById(R.id.btn_viewpager_test_03);
				ImageButton btn_image_04 = (ImageButton) view.findViewById(R.id.btn_viewpager_test_04);
				TextView tv_f = (TextView) view.findViewById(R.id.txt_viewpager_name_01);
				TextView tv_s = (TextView) view.findViewById(R.id.txt_viewpager_name_02);
				TextView tv_t = (TextView) view.findViewById(R.id.txt_viewpager_name_03);
				TextView tv_fi = (TextView) view.findViewById(R.id.txt_viewpager_name_04);
				if (i + 1 <= experts.size()) {
					// Buttons are added in expert order, so index k in listImageButtons matches
					// experts[k] in the avatar loop below.
					listImageButtons.add(btn_image_01);
					tv_f.setText(Regular.getLimitString(4, experts.get(i).getName()));
					i++;
				}
				if (i + 1 <= experts.size()) {
					listImageButtons.add(btn_image_02);
					tv_s.setText(Regular.getLimitString(4, experts.get(i).getName()));
					i++;
				}
				if (i + 1 <= experts.size()) {
					listImageButtons.add(btn_image_03);
					tv_t.setText(Regular.getLimitString(4, experts.get(i).getName()));
					i++;
				}
				int next = i + 1;
				if (next <= experts.size()) {
					listImageButtons.add(btn_image_04);
					tv_fi.setText(Regular.getLimitString(4, experts.get(i).getName()));
				}
				// 最后一屏不足四个时隐藏多余的位置
				if (i == experts.size()) {
					// The cases have no break, so each case hides its own slot and every later
					// one: 5 experts gives 5 % 4 = 1 and hides slots 2 to 4. When the count is a
					// multiple of 4, i is one short of the size here on every pass, so nothing is
					// hidden.
					switch (experts.size() % 4) {
					case 1:
						btn_image_02.setVisibility(View.GONE);
						tv_s.setVisibility(View.GONE);
					case 2:
						btn_image_03.setVisibility(View.GONE);
						tv_t.setVisibility(View.GONE);
					case 3:
						btn_image_04.setVisibility(View.GONE);
						tv_fi.setVisibility(View.GONE);
					}
				}
				pageViews.add(view);
				i = next;
			}
			// 将若干个底部的图片放在一个List里边，然后将该List通过setAdapter 传递到PagerAdapter中
			viewPager = (ViewPager) findViewById(R.id.viewpager_knowledge_exper);
			// A new adapter is set after every successful load, so the strip is rebuilt from the
			// latest experts and goes back to its first page.
			viewPager.setAdapter(new MyAdapter());
			viewPager.setCurrentItem(0);
			for (int k = 0; k < listImageButtons.size(); k++) {
				// 展示网络图片
				imageLoader.setIS_ROUND(true,
						getResources().getDimensionPixelOffset(R.dimen.h_60dp), true);
				// Each avatar is loaded as a round image into its button, and tapping a button
				// opens ExperDetailActivity with that expert's id.
				imageLoader.DisplayImage(experts.get(k).getAvatar(), listImageButtons.get(k),
						false);
				// Copied into a final local so that each click handler keeps its own index.
				final int position = k;
				listImageButtons.get(k).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", experts.get(position).getId());
						new IntentToOther(KnowledgeTypeActivity.this, ExperDetailActivity.class, bundle);
					}

				});
			}

		}
	}

	// PagerAdapter 内部类
	public class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Pages are the views prebuilt by initExper. instantiateItem adds the stored view and
			// returns it as the key, and isViewFromObject matches the two by identity.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// The default PagerAdapter result keeps existing pages in place; changes come from
			// setting a new adapter rather than from notifying this one.
			return super.getItemPosition(object);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_search:
			//搜索
			Bundle bundle1 = new Bundle();
			// Tells SearchActivity that the search starts from the knowledge section.
			bundle1.putInt("type", SearchActivity.FROM_KNOWLEDGE);
			new IntentToOther(this,SearchActivity.class ,bundle1);
			break;
		case R.id.img_viewpager_left:
			// The arrow buttons move one page at a time and stop at the first and last page.
			if (viewPager.getCurrentItem() > 0) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
			}
			break;
		case R.id.img_viewpager_right:
			if (viewPager.getCurrentItem() < pageViews.size()-1) {
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen's resume and pause to the Umeng analytics agent; the call here is
		// paired with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
