/*
 * Shows the signed-in user's entries from the "User/get_user_wenzhen" endpoint as a paged list
 * with pull-to-refresh and load-on-scroll. Pull, scroll-to-bottom and the reload button all go
 * through getData, which starts one GetDataTask at a time; the task field doubles as the in-flight
 * flag and is cleared in onPostExecute. pageCount picks the page sent to the server, and
 * header_fresh marks a fetch not started as a first load, so the blocking wait dialog is skipped.
 * canload stops further paging after a failure code. Fetched rows pile up in list_data and go to
 * the adapter after each successful response.
 */
package com.telbetro.yinongbao.activity.person.listpage;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.person.MyZuoZhenAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.listpage.MyZuoZhenUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的坐诊界面
 * */
public class MyZuoZhenActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener{

	private View view_un_connect,ll_border;
	private PullToRefreshView pullview;
	private ListView listView;
	private DialogWait pd;
	private SPreferences sp;
	/**
	 * Non-null only while a request is running; every entry point checks it so two fetches never
	 * overlap.
	 */
	private GetDataTask getDataTask;
	private View footView;
	private View progress;
	private MyZuoZhenAdapter adapter;
	private List<MyZuoZhenUnit> list_bak,list_data;//数据源
	/**
	 * Set false by any code that is neither success nor session-expired, so scrolling stops
	 * requesting pages until a later success sets it back.
	 */
	private boolean canload;//判断加载更多时是否可以加载
	private boolean header_fresh=false;//判断是否是顶部刷新
	/**
	 * Filled by onScroll; itemCount includes the footer view.
	 */
	private int itemCount,lastVisibility;
	private TextView text_header_title,tv_load_all,text_relord_all;
	private View btn_relord;
	private int pageCount;//分页获取数据
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_list_view);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		// initData must run first because initBorder builds the adapter on list_bak, and the task
		// reads views found by initUnLoad and initBorder, so getData comes last.
		initData();
		initHeader();	
		initUnLoad();
		initBorder();
		
		getData();
	}

	private void initData(){
		sp=new SPreferences(this);
		pageCount=1;
		pd=new DialogWait(this);
		list_bak=new ArrayList<MyZuoZhenUnit>();
		list_data=new ArrayList<MyZuoZhenUnit>();
	}
	
	private void initBorder(){
		pullview=(PullToRefreshView) findViewById(R.id.pullview);
		listView=(ListView) findViewById(R.id.listview);	
		
		footView = getLayoutInflater().inflate(R.layout.listview_foot,null);
		/*虽然footview跟listview绑定了，引用了layout文件，但是已经脱离了xml布局，等同于一个普通的view
		 * 直接findviewbyid不好使，布局也不在xml文件里，而是代码new的。所以才有此方法*/
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only once scrolling stops with the last row in view; e.g. first 5 +
				// visible 6 = 11 equals a total of 11, so the next page is requested.
				if (itemCount==lastVisibility&&scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		            loadMore();
		        }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibility=firstVisibleItem+visibleItemCount;
		        itemCount=totalItemCount;	
			}
		});
		canload=true;
		progress=footView.findViewById(R.id.progress);	
		tv_load_all=(TextView) footView.findViewById(R.id.tv_load_all);

		// Added before setAdapter; the progress spinner and the "all loaded" text live in this
		// footer.
		listView.addFooterView(footView);
		
		adapter=new MyZuoZhenAdapter(this, list_bak);
		listView.setAdapter(adapter);
		pullview.setOnHeaderRefreshListener(this);
		
	}
	
	private void initHeader(){
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		text_header_title=(TextView) findViewById(R.id.tv_header_title);
		text_header_title.setText(getString(R.string.tv_person_my_zuozhen));
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull during a running fetch or without a network just closes the header at once.
		if(getDataTask!=null||!comFunction.isWiFi_3G(this)){
			view.onHeaderRefreshComplete();
			return;
		}
		header_fresh=true;
		pageCount=1;
		getData();
	}
	private void loadMore(){
		if(!canload){
			return;
		}
		if(getDataTask!=null){
			return;
		}
		if(!comFunction.isWiFi_3G(this)){
			comFunction.toastMsg(getString(R.string.toast_net_link), MyZuoZhenActivity.this);
			return;
		}
		header_fresh=true;
		// pageCount is advanced before the request; onPostExecute steps it back if that page
		// fails, e.g. 3 becomes 2 again so the same page is retried.
		pageCount++;
		progress.setVisibility(View.VISIBLE);
		getData();
	}
	private void getData(){
		if(comFunction.isWiFi_3G(this)){
			if(getDataTask==null){
				getDataTask=new GetDataTask();
				getDataTask.execute();
			}
		}else{
			view_un_connect.setVisibility(View.VISIBLE);
		}
	}
	private void outLogin(){
		sp.clearUser();		
		LoginCheck.outLogin(this);
	}
	private class GetDataTask extends AsyncTask<Void,Void, Void>{
		private List<HttpPostUnit> paramsList;
		private String message=null;
		private String code;
		private JSONObject jobj ;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a first-page load discards the accumulated rows; the content is hidden and the
			// wait dialog shown only when header_fresh is false.
			if(pageCount==1){
				list_data.clear();
				if(!header_fresh){
					ll_border.setVisibility(View.GONE);
					pd.setType(1144);
					pd.show();				
				}
			}
			view_un_connect.setVisibility(View.GONE);
			paramsList = new ArrayList<HttpPostUnit>();
			paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
			paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
			paramsList.add(new HttpPostUnit("page", pageCount+""));

			tv_load_all.setVisibility(View.GONE);
		}
		@Override
		protected Void doInBackground(Void... params) {
			String msg=comFunction.getDataFromServer("User/get_user_wenzhen", paramsList, MyZuoZhenActivity.this);
			Log.i("message", "==>"+msg);
			if(msg==null){
				return null;
			}		
	        //判断服务器返回数据
			try {
				jobj=new JSONObject(msg);
				code=jobj.getString("code");
				message=jobj.getString("message");
				// Rows are appended on the background thread; a null parse result clears message
				// so onPostExecute treats it like no response.
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					List<MyZuoZhenUnit> list=new ToJson().toZuoZhenJson(jobj.getString("data"));				
					if(list==null){
						message=null;
						return null;
					}
					list_data.addAll(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message=null;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so a new fetch can start whichever branch below runs.
			getDataTask=null;				
			progress.setVisibility(View.GONE);
			if(message!=null){
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					// The adapter is given the whole accumulated list_data, so earlier pages stay
					// on screen after a new page arrives.
					adapter.clearList();
					adapter.setList(list_data);
					adapter.notifyDataSetChanged();
					ll_border.setVisibility(View.VISIBLE);
					canload=true;
				}else{
					// An expired-session code clears the stored user and hands off to the login
					// check; canload is left unchanged in this case.
					if(code.equals(HttpCode.SERVICE_OUT)){
						outLogin();
					}else{
						canload=false;
						if(pageCount==1){//第一页获取数据失败
							if(!header_fresh){
								view_un_connect.setVisibility(View.VISIBLE);
								// An empty-result code on page 1 is shown as "no records" with the
								// reload button hidden; other codes keep the button so the user
								// can retry.
								if(code.equals(HttpCode.SERVICE_NULL)){
									btn_relord.setVisibility(View.GONE);
									text_relord_all.setText("暂无坐诊巡诊信息");
								}else{
									btn_relord.setVisibility(View.VISIBLE);
									text_relord_all.setText(getString(R.string.layout_unload));
								}
							}else{//如果是顶部刷新
								comFunction.toastMsg(message, MyZuoZhenActivity.this);
							}						
						}else{//第n页获取数据失败了
							// An empty page past the first means everything is loaded, so
							// pageCount stays and the footer says so; other failures roll
							// pageCount back and show the server message.
							if(code.equals(HttpCode.SERVICE_NULL)){
								tv_load_all.setVisibility(View.VISIBLE);
							}else{
								pageCount--;
								comFunction.toastMsg(message, MyZuoZhenActivity.this);
							}						
						}
					}
				}
			}else{//获取不到数据
				// No response or an unparsable one: later pages roll back the page number and
				// toast; page 1 hides the content and shows the reconnect view.
				if(pageCount>1){
					pageCount--;
					comFunction.toastMsg(getString(R.string.toast_net_link), MyZuoZhenActivity.this);
				}else{
					ll_border.setVisibility(View.GONE);
					view_un_connect.setVisibility(View.VISIBLE);
				}
			}
			// Reset after every response so the next fetch again counts as a first-time load
			// unless a pull or loadMore sets it.
			header_fresh=false;
			pullview.onHeaderRefreshComplete();
			if(pd.isShowing()){
				pd.dismiss();
			}
			super.onPostExecute(result);
		}
	}
	private void initUnLoad(){
		view_un_connect=(View)findViewById(R.id.view_un_connect);
		ll_border=findViewById(R.id.ll_border);
		btn_relord=findViewById(R.id.btn_relord_all);
		text_relord_all=(TextView) findViewById(R.id.text_relord_all);
		btn_relord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData();
			}
		});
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
