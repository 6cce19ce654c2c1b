/*
 * Shows the signed-in user's favorited videos as a paged, searchable list with pull-to-refresh,
 * and lets the user select rows and remove them from the favorites. Starting the screen, searching
 * and pulling the header all set pageCount to 1 and call getData. Scrolling to the footer raises
 * the page first, so each GetDataTask posts userId, keyword, page and module "video" and appends
 * the rows it gets to list_data, which is then handed to the adapter. In edit mode the adapter
 * records selected positions in indexList. The delete button turns those positions into ids, and
 * on a success reply FocusTask removes the matching rows. getDataTask and focusTask are non-null
 * only while their request runs, so getData and focus start nothing while one is pending.
 */
package com.telbetro.yinongbao.activity.collect;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.video.VideoDesActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectVideoAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.collect.CollectUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.telbetro.yinongbao.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏-视频列表
 */
public class MyCollectVideoActivity extends Activity implements OnItemClickListener, OnHeaderRefreshListener {

    private RelativeLayout rl_back;
    /**
     * Filled in onCreate; its widthPixels is passed to the adapter constructor.
     */
    private DisplayMetrics dm;
    /**
     * Wait dialog shown by both tasks in onPreExecute and dismissed in their onPostExecute.
     */
    private DialogWait pd;
    private SPreferences sp;
    private ListView listView;
    private View footView;
    private View progress;
    private TextView tv_load_all;
    private Button btn_all,btn_cancel;

    // 标题
    private TextView tv_title;

    /**
     * itemCount and lastVisibility are refreshed by onScroll; when they are equal, the last row,
     * which is the footer, is on screen.
     */
    private int itemCount;
    private int lastVisibility;
    /**
     * Set true on start and after each success reply, and set false after a SERVICE_NULL reply;
     * loadMore asks for another page only while it is true.
     */
    private boolean canload;
    private PullToRefreshView pullview;

    // 数据源list
    private ArrayList<CollectUnit> list_data;
    /**
     * Created once in initView and attached to listView only when the first load result arrives.
     */
    private MyCollectVideoAdapter adapter;

    // 编辑
    private TextView txt_edit;
    private LinearLayout rl_bottom;

    // 搜索框
    private ContainsEmojiEditText edt_search;
    private ImageView iv_search;

    // 请求结果的页码
    private int pageCount = 1;

    // 是否可以编辑
    private boolean IS_UPDATE = false;
    /**
     * Tracks the select-all button; it is reset when edit mode ends and after a successful delete.
     */
    private boolean IS_ALL = false;

    // 网络请求
    private GetDataTask getDataTask;
    /**
     * Like getDataTask, this is non-null only between execute and onPostExecute and serves as a
     * guard against a second request.
     */
    private FocusTask focusTask;

    /**
     * dm must be filled before initView, because the adapter is built there with dm.widthPixels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 黑暗模式
        DarkHelper.setDark(this);
        // 页面
        setContentView(R.layout.activity_my_collect_list);
        sp = new SPreferences(this);
        pd = new DialogWait(this);
        // 获取屏幕宽度
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 数据源
        list_data = new ArrayList<>();
        // 顶部
        initHeader();
        // 内容
        initView();
        // 编辑
        initBottom();
    }

    // 重新加载数据
    @Override
    protected void onStart() {
        super.onStart();
        // Reloads from page 1 each time the screen becomes visible, using the current search
        // text. A load still running is left to finish.
        if (getDataTask == null) {
            pageCount = 1;
            getData();
        }
    }

    /**
     * 顶部
     */
    private void initHeader() {
        // 回退
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        // 标题
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        // 编辑
        txt_edit = (TextView) findViewById(R.id.txt_edit);
        tv_title.setText(getString(R.string.tv_header_collect_video));
        rl_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_edit.setText(getString(R.string.edit));
        txt_edit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a connection the tap does nothing: the mode does not change and no
                // message is shown.
                if (!comFunction.isWiFi_3G(MyCollectVideoActivity.this)) {
                    return;
                }
                IS_UPDATE = !IS_UPDATE;
                adapter.setIS_UPDATE(IS_UPDATE);
                if (IS_UPDATE) {
                    rl_bottom.setVisibility(View.VISIBLE);
                    txt_edit.setText(getString(R.string.cancle));
                } else {
                    // On leaving edit mode the checks and the select-all flag are cleared, so the
                    // next edit session starts with nothing selected.
                    adapter.clearCheck();
                    IS_ALL = false;
                    rl_bottom.setVisibility(View.GONE);
                    txt_edit.setText(getString(R.string.edit));
                }
            }
        });
    }

    /**
     * 内容页
     */
    private void initView() {
        // 搜索
        iv_search = (ImageView) findViewById(R.id.iv_icon);
        edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);

        // 内容
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.list_exper);
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
        listView.setOnScrollListener(new OnScrollListener() {

            // Example: 20 rows plus the footer give a totalItemCount of 21; with firstVisibleItem
            // 14 and 7 rows visible, lastVisibility is 21, so once scrolling stops a further page
            // is requested.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 已经看到最后一个条目
                if (itemCount == lastVisibility && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the count of rows up to and including the last visible one.
                lastVisibility = firstVisibleItem + visibleItemCount;
                itemCount = totalItemCount;
            }
        });
        canload = true;
        progress = footView.findViewById(R.id.progress);
        tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
        // The footer is added here, before any adapter is set on the list.
        listView.addFooterView(footView);
        adapter = new MyCollectVideoAdapter(this, dm.widthPixels);
        pullview.setOnHeaderRefreshListener(this);
        listView.setOnItemClickListener(this);

        edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edt_search.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action reloads. Returning false leaves the editor's
                // default handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    pageCount = 1;
                    getData();
                }
                return false;
            }
        });

        iv_search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pageCount = 1;
                getData();
            }
        });
    }

    /**
     * pageCount is raised before getData because GetDataTask reads it in onPreExecute, which runs
     * during execute().
     */
    private void loadMore() {
        if (canload && getDataTask == null) {
            pageCount++;
            progress.setVisibility(View.VISIBLE);
            getData();
            // getData leaves getDataTask null when the network check fails, so the page and the
            // spinner are rolled back; for example, page 3 becomes 4 and then goes back to 3.
            if (getDataTask == null) {
                pageCount--;
                progress.setVisibility(View.GONE);
            }
        }
    }

    // 编辑
    private void initBottom() {
        rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        btn_all = (Button) findViewById(R.id.btn_all);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // 全选、非全选
        btn_all.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                IS_ALL = !IS_ALL;
                if (IS_ALL) {
                    adapter.checkAll();
                } else {
                    adapter.clearCheck();
                }
            }
        });

        // 删除
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each entry of adapter.indexList is a list position, converted with
                // Integer.valueOf to index list_data. Selected rows with ids 15 and 42 give
                // "15,42,". The sent string keeps the trailing comma; only the printed copy drops
                // it.
                String ids = "";
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    ids += list_data.get(Integer.valueOf(adapter.indexList.get(i))).getId() + ",";
                }
                // With no rows selected, ids stays empty and no request is made.
                if (ids.length() > 0) {
                    focus(ids);
                    System.out.println("ids: " + ids.substring(0, ids.length() - 1));
                }
            }
        });
    }

    /**
     * 获取数据
     */
    private void getData() {
        // A call made while a load is pending is dropped. Without a connection, the pull header is
        // closed so its spinner does not hang, and a message is shown.
        if (comFunction.isWiFi_3G(this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            pullview.onHeaderRefreshComplete();
            comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectVideoActivity.this);
        }
    }

    // 取消收藏
    private void focus(String ids) {
        // A delete made while another delete is pending is dropped.
        if (comFunction.isWiFi_3G(this)) {
            if (focusTask == null) {
                focusTask = new FocusTask();
                focusTask.execute(ids);
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectVideoActivity.this);
        }
    }

    /**
     * It builds its parameters on the UI thread, fetches and parses one page in the background,
     * and merges the result back on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jobj;
        private JSONArray jArray_questions;
        /**
         * Holds only this page's rows; they are added to list_data in onPostExecute, so the shared
         * list is changed only on the UI thread.
         */
        private List<CollectUnit> list_page = new ArrayList<CollectUnit>();
        private List<HttpPostUnit> paramsList;
        /**
         * Stays null unless the reply parsed far enough to read both code and message;
         * onPostExecute treats null as a failed request.
         */
        private String message = null;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A page-1 load empties list_data first, so a reload or a new search replaces the rows
            // instead of appending to them.
            if (pageCount == 1) {
                list_data.clear();
                pd.show();
            }
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // The keyword is the current search box text, trimmed, so later pages keep the filter
            // that the first page used.
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
            paramsList.add(new HttpPostUnit("page", "" + pageCount));
            paramsList.add(new HttpPostUnit("module", "video"));
            System.out.println(sp.getStringValues("memberId") + " " + pageCount);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // 请求数据
            String result_realServer = comFunction.getDataFromServer("Favorite/get_user_favorite_lists", paramsList,
                    MyCollectVideoActivity.this);
            System.out.println("==>coll+requery: " + result_realServer);
            if (result_realServer == null) {
                return null;
            }
            try {
                // getString throws if a key is missing, and the exception is caught below. A
                // failure partway through the loop keeps the rows already parsed in list_page, and
                // they are appended if code was success.
                jobj = new JSONObject(result_realServer);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // optJSONArray gives null when "data" is absent or not an array. A success
                    // code then appends an empty page.
                    jArray_questions = jobj.optJSONArray("data");
                    if (null == jArray_questions) {
                        return null;
                    }
                    for (int i = 0; i < jArray_questions.length(); i++) {
                        CollectUnit rece_problem = new CollectUnit();
                        JSONObject jobj_ques = jArray_questions.getJSONObject(i);
                        rece_problem.setId(jobj_ques.getString("id"));
                        rece_problem.setImage(jobj_ques.getString("thumb"));
                        rece_problem.setTitle(jobj_ques.getString("title"));
                        rece_problem.setCatid(jobj_ques.getString("catid"));
                        rece_problem.setIntroduce(jobj_ques.getString("description"));
                        list_page.add(rece_problem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Cleared first so that loadMore, getData and onHeaderRefresh can start a new load
            // after this one.
            getDataTask = null;
            progress.setVisibility(View.GONE);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // This page is appended and the whole accumulated list is given to the
                    // adapter. The first result attaches the adapter; later results only notify
                    // it.
                    list_data.addAll(list_page);
                    adapter.clearList();
                    adapter.setList(list_data);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    canload = true;
                    tv_load_all.setVisibility(View.GONE);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // SERVICE_NULL stops further page loads and shows the all-loaded footer. The
                    // rows loaded so far are redisplayed, which leaves an empty list when a page-1
                    // load gets this code.
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, MyCollectVideoActivity.this);
                } else {
                    // Any other code rolls the page back, so the next scroll to the bottom asks
                    // for the same page again; page 1 never drops below 1.
                    if (pageCount > 1) {
                        pageCount--;
                    }
                    comFunction.toastMsg(message, MyCollectVideoActivity.this);
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectVideoActivity.this);
            }
            // The pull header is closed on every outcome, including failures.
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    // 点击
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // In edit mode a tap toggles that row's selection. Otherwise the row's id is passed to
        // VideoDesActivity. A tap on the footer has a position equal to list_data.size(), so get
        // throws and the empty catch ignores the tap.
        if (adapter.getIS_UPDATE()) {
            adapter.changeState(position);
        } else {
            try {
                Bundle extras = new Bundle();
                extras.putString("id", list_data.get(position).getId());
                new IntentToOther(this, VideoDesActivity.class, extras);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pending request finishes the header itself when it returns.
        if (getDataTask != null) {
            return;
        }
        // A pull restarts from page 1 with the current search text.
        pageCount = 1;
        getData();
    }

    /**
     * Posts the selected ids with action "cancel" for module "video" and, on success, drops the
     * matching rows from the list.
     */
    private class FocusTask extends AsyncTask<String, Void, Void> {

        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;
        private String message = null;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // Reads memberId straight from the shared preferences, with "" when it is missing.
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("module", "video"));
            paramsList.add(new HttpPostUnit("action", "cancel"));
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // The ids string passed to execute is added here to the list that onPreExecute built.
            paramsList.add(new HttpPostUnit("Id", arg0[0]));
            // 请求数据
            String result_realServer = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList,
                    MyCollectVideoActivity.this);
            System.out.println("==>+coll+requery: " + result_realServer);
            if (result_realServer == null) {
                return null;
            }
            try {
                jobj = new JSONObject(result_realServer);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // Cleared before anything else, so a new delete can start even when this one failed.
            focusTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // Only a success code counts as done; other codes show the server message and keep
            // the rows. A null message means there was no reply or the JSON could not be parsed.
            if (message != null && code.equals(HttpCode.SERVICE_SUCCESS)) {
                // 删除
                List<CollectUnit> list_cache = new ArrayList<CollectUnit>();
                // The selected objects are gathered first and then removed by identity. Removing
                // by index one at a time would shift later rows: with selections 1 and 3 in four
                // rows, index 3 would no longer exist after the first removal.
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    list_cache.add(list_data.get(Integer.valueOf(adapter.indexList.get(i))));
                }
                for (CollectUnit u : list_cache) {
                    list_data.remove(u);
                }
                adapter.clearList();
                adapter.setList(list_data);
                // 更新编辑情况
                adapter.indexList.clear();
                IS_ALL = false;
                adapter.notifyDataSetChanged();
                comFunction.toastMsg(message, MyCollectVideoActivity.this);
            } else if (message != null) {
                comFunction.toastMsg(message, MyCollectVideoActivity.this);
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectVideoActivity.this);
            }
            super.onPostExecute(result);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tells the analytics agent that this screen has become active; onPause reports that it
        // has left.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
