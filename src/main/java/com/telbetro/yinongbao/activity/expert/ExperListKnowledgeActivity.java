/*
 * Shows a paged list of knowledge threads for the expert whose id comes in the launching intent,
 * fetched from Expert/get_wen_expert_threadlist. Setup builds the header and list, then asks for
 * page 1. Pull-down refresh resets to page 1, and scrolling to the bottom asks for the next page.
 * Only one GetDataTask runs at a time, held in getDataTask, and both paths check it first. A
 * first-page load clears list_thread and rebuilds the adapter; later pages append to the list and
 * notify the adapter.
 */
package com.telbetro.yinongbao.activity.expert;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 专家中心 - 更多 
 *
 */
public class ExperListKnowledgeActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener{

	private RelativeLayout rl_back;
	private TextView tv_title;
	
	private List<KnowledgeUnit> list_thread;
	private KnowledgeAdapter adapter;
	
	private PullToRefreshView pullview;
	private ListView listView;
	private View footView;//加载更多
	/**
	 * Set false when the server answers with a non-success code, which blocks load-more until a
	 * later success sets it again.
	 */
	private boolean canload;
	/**
	 * Updated on every scroll event so the idle-state check can tell whether the last row, footer
	 * included, is on screen.
	 */
	private int lastVisibility,itemCount;//最后一个可视item,总item个数
	private View progress;//菊花
	private TextView tv_load_all;
	
	private DialogWait pd;
	/**
	 * Page to request next: raised by load-more, reset by pull-down refresh, and lowered again
	 * when a request cannot start or fails.
	 */
	private int pageCount=1;
	private DisplayMetrics dm;
	
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_listview_2);
		//initialise
		list_thread=new ArrayList<KnowledgeUnit>();
		pd=new DialogWait(this);
		//获取屏幕宽高
		dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		try {
			// getStringExtra gives null when no id extra was sent, and id then goes into the
			// request parameters as null.
			id=getIntent().getStringExtra("id");
		} catch (Exception e) {}
		
		initHeader();
		initBodyer();
		getData();
	}
	//头部
	private void initHeader(){
		rl_back=(RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title=(TextView) findViewById(R.id.tv_header_title);

		tv_title.setText(getString(R.string.label_exper_detail_question));
		//返回
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	private void initBodyer(){
		pullview=(PullToRefreshView) findViewById(R.id.pullview);
		listView=(ListView) findViewById(R.id.listview);
		footView=getLayoutInflater().inflate(R.layout.listview_foot, null);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: first visible 5 plus 6 visible rows gives lastVisibility 11, and with
				// 11 items in total a scroll that settles there triggers load-more.
				if (itemCount == lastVisibility
						&& scrollState == SCROLL_STATE_IDLE)
					loadMore();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibility = firstVisibleItem + visibleItemCount;
				itemCount = totalItemCount;
			}
		});
		canload = true;// 加载更多标记
		progress = footView.findViewById(R.id.progress);//菊花
		tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
		// The footer counts in totalItemCount, so it is reaching the footer that makes the
		// end-of-list check pass.
		listView.addFooterView(footView);
		pullview.setOnHeaderRefreshListener(this);
	}
	/**
	 * 加载更多
	 */
	private void loadMore() {
		if (canload && getDataTask==null) {
			// The page number advances before the request is started. Until a first page has been
			// shown, load-more asks for page 1 again.
			if(adapter==null){
				pageCount=1;
			}else{
				pageCount++;
			}
			progress.setVisibility(View.VISIBLE);
			getData();
			// Offline, getData starts no task, so the advance is undone: page 3 drops back to 2
			// and the next load-more asks for 3 again.
			if(getDataTask==null){
				if(pageCount>1) pageCount--;
			}
		}
	}
	/**
	 * Non-null only while a request is in flight, and cleared first thing in onPostExecute.
	 */
	private GetDataTask getDataTask;
	private void getData(){
		if(comFunction.isWiFi_3G(ExperListKnowledgeActivity.this)){
			if(getDataTask==null){
				getDataTask=new GetDataTask();
				getDataTask.execute();
			}
		}else{
			pullview.onHeaderRefreshComplete();
			comFunction.toastMsg(getString(R.string.toast_net_link), ExperListKnowledgeActivity.this);
		}
	}
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
        private List<HttpPostUnit> paramsList;
        private String code,message=null;
        private JSONObject jobj;
        private List<KnowledgeUnit> newItems;
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	// Only a first-page load empties the list before the request and shows the blocking
        	// wait dialog; later pages rely on the footer spinner.
        	if(pageCount==1){
        		list_thread.clear();
        		if(adapter!=null){
        			adapter.notifyDataSetChanged();
        		}
        		pd.setType(1144);
        		pd.show();
        	}
        	paramsList=new ArrayList<HttpPostUnit>();
        	paramsList.add(new HttpPostUnit("Id", id));
        	paramsList.add(new HttpPostUnit("page", ""+pageCount));
        	paramsList.add(new HttpPostUnit("mpublic","mpublic"));
        }
		@SuppressWarnings("static-access")
		@Override
		protected Integer doInBackground(Void... arg0) {
			String requery=comFunction.getDataFromServer("Expert/get_wen_expert_threadlist", paramsList,ExperListKnowledgeActivity.this);
			System.out.println("==>+EK+requery: "+requery);
			// A null reply leaves message null, which onPostExecute reads as a network failure.
			if (requery==null) {
				return null;
			}
			try {
				jobj=new JSONObject(requery);
				code=jobj.getString("code");
				message=jobj.getString("message");
				if(code.equals(HttpCode.SERVICE_SUCCESS)){
					ToJson _toJson=new ToJson();
					// If the data cannot be converted, newItems stays null while code and message
					// are set, so the page still counts as a success with nothing added.
					if(_toJson.toKnowledgeJson(jobj.getString("data"))==null){
						return null;
					}
					newItems=_toJson.toKnowledgeJson(jobj.getString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The Integer result is always null; onPostExecute works from the code, message and
			// newItems fields instead.
			return null;
		}
        @Override
        protected void onPostExecute(Integer result) {
            getDataTask=null;
            progress.setVisibility(View.GONE);//隐藏加载菊花
    		// A non-null message means the server answered, and a non-success code is treated as
    		// the end of the list rather than a retryable error.
    		if (message!=null) {
    			if(code.equals(HttpCode.SERVICE_SUCCESS)){
    				if(newItems!=null){
    					list_thread.addAll(newItems);
    				}
    				initData();//更新UI
    				canload = true;
    				tv_load_all.setVisibility(View.GONE);
    			}else{
    				canload = false;//到底了，无法加载更多 
    				tv_load_all.setVisibility(View.VISIBLE);
    				comFunction.toastMsg(message, ExperListKnowledgeActivity.this);
    			}
    		}else{
    			// Undo the page advance so the next load-more retries the same page.
    			if(pageCount>1){
    				pageCount--;
    			}
    			comFunction.toastMsg(getString(R.string.toast_net_link), ExperListKnowledgeActivity.this);
    		}
    		if (pd.isShowing()) {
    			pd.dismiss();
    		}
    		// The pull-down header is ended in every outcome, including load-more requests.
    		pullview.onHeaderRefreshComplete();
            super.onPostExecute(result);
        }
    }
	/**
	 * 更新UI
	 */
	private void initData(){
		if (pageCount == 1) {
			adapter=new KnowledgeAdapter(ExperListKnowledgeActivity.this, list_thread, dm.widthPixels);
    		listView.setAdapter(adapter);
    	}else{
    		adapter.notifyDataSetChanged();
    	}
	}
	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pending request finishes the header itself when it returns.
		if(getDataTask!=null){
			return;
		}
		// When offline, getData ends the header and shows the network toast without starting a
		// task.
		pageCount=1;
		getData();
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
