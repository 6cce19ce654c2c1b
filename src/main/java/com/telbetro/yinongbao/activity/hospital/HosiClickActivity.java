/*
 * Lists questions fetched page by page for the member id in the intent, from one of two server
 * endpoints chosen by the intent's type extra. Pull-to-refresh and scrolling to the bottom both go
 * through getData, which runs at most one GetDataTask at a time. Each task appends its page to
 * list_data and refills the adapter with the whole list. The size of the page decides whether
 * another page is requested. A refresh that arrives while a task runs is remembered in
 * refreshPending and replayed from page 1 when that task ends. Tapping a row opens
 * KnowledgeDetailActivity with that item's id.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.knowledge.KnowledgeDetailActivity;
import com.telbetro.yinongbao.adapter.hospital.MyAskAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.hospital.AskQuestionUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HosiClickActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
        AdapterView.OnItemClickListener {
    // header
    private RelativeLayout rl_back;
    private TextView tv_title;
    // myself
    private PullToRefreshView pullview;
    private ListView listView;
    private MyAskAdapter adapter;
    private View footView, progress;
    private TextView tv_load_all;
    // data
    private SPreferences sp;
    private DialogWait pd;
    private GetDataTask getDataTask;
    /**
     * Holds all pages loaded since the last page-1 request; it is cleared in onPreExecute for page
     * 1 and appended to on the background thread.
     */
    private ArrayList<AskQuestionUnit> list_data;
    // my list data
    private String actionMethodName, mId, titleContent;
    private int type;// 0-回答；1-赞
    // listview
    private int lastVisibility, itemCount;
    private boolean canload;
    /**
     * Set when a pull-to-refresh arrives during a fetch; onPostExecute then starts a fresh page-1
     * fetch.
     */
    private boolean refreshPending;
    private int pageCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_listview_2);

        pd = new DialogWait(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras the activity finishes and no views or data are set up.
        if (bundle == null) {
            finish();
        } else {
            mId = bundle.getString("mid");
            type = bundle.getInt("type", 0);
            // type picks both the endpoint used by GetDataTask and the header title.
            if (type == 0) {
                actionMethodName = "Mpublic/mpublic_com_expert_answer";// type值以0代表回答
                titleContent = getString(R.string.tv_click_acc2);
            } else if (type == 1) {
                actionMethodName = "Mpublic/mpublic_com_expert_dig";// type值以1代表赞
                titleContent = getString(R.string.tv_click_zan2);
            }

            sp = new SPreferences(this);
            list_data = new ArrayList<AskQuestionUnit>();

            initHeader();
            initView();
        }
    }

    private void initHeader() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        tv_title.setText(titleContent);
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.listview);
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (itemCount == lastVisibility && scrollState == SCROLL_STATE_IDLE) {
                    loadMore();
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
        adapter = new MyAskAdapter(this);
        listView.setAdapter(adapter);
        pullview.setOnHeaderRefreshListener(this);
        listView.setOnItemClickListener(this);
        pullview.headerRefreshing();
    }

    private void getData() {
        if (comFunction.isWiFi_3G(this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            // Offline, a page advanced by loadMore is given back so the next scroll asks for it
            // again, and the spinner and refresh header are closed.
            if (pageCount > 1) pageCount--;
            progress.setVisibility(View.GONE);
            pullview.onHeaderRefreshComplete();
            comFunction.toastMsg(getString(R.string.toast_net_link), HosiClickActivity.this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Bundle bundle = new Bundle();
            // A click on the footer row gives a position equal to list_data.size(); get then
            // throws and the catch ignores the click.
            bundle.putString("id", list_data.get(position).id);
            new IntentToOther(this, KnowledgeDetailActivity.class, bundle);
        } catch (Exception e) {
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // During a fetch the pull is deferred through refreshPending rather than dropped.
        if (getDataTask != null) {
            refreshPending = true;
            return;
        }
        pageCount = 1;
        getData();
    }

    private void loadMore() {
        // pageCount is advanced before getData; getData or onPostExecute give it back when the
        // page cannot be fetched.
        if (canload && getDataTask == null) {
            pageCount++;
            progress.setVisibility(View.VISIBLE);
            getData();
        }
    }

    /** 拉取数据 */
    private class GetDataTask extends AsyncTask<Void, Void, Integer> {
        private String code, message = null;
        private int size = 0;
        private JSONArray jArray_questions;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only page 1 clears the list and shows the wait dialog; later pages show just the
            // footer spinner.
            if (pageCount == 1) {
                list_data.clear();
                pd.setType(1144);
                pd.show();
            }
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("mId", mId));
            paramsList.add(new HttpPostUnit("page", "" + pageCount));
            // Logs the stored memberId with the page; that id is not part of the request.
            System.out.println(sp.getStringValues("memberId") + " " + pageCount);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String result = comFunction.getDataFromServer(actionMethodName, paramsList, HosiClickActivity.this);
            // Returning null leaves message null, so onPostExecute takes the network-error path
            // and never unboxes the null result.
            if (result == null)
                return null;
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // If the "data" array is missing, this throws and the catch clears message,
                    // so onPostExecute reports the failure.
                    jArray_questions = jobj.optJSONArray("data");
                    size = jArray_questions.length();
                    for (int i = 0; i < size; i++) {
                        AskQuestionUnit askQuestionUnit = new AskQuestionUnit(jArray_questions.optJSONObject(i));
                        list_data.add(askQuestionUnit);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                message = null;
            }
            // size counts only this page's rows, not the whole list.
            return size;
        }

        @Override
        protected void onPostExecute(Integer resultSize) {
            getDataTask = null;
            progress.setVisibility(View.GONE);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    // An empty page, or one shorter than 16 rows, stops paging: pages of 16, 16
                    // and 7 rows load 39 items and then show the "loaded all" text.
                    if (resultSize == 0) {
                        canload = false;
                        tv_load_all.setVisibility(View.VISIBLE);
                    } else {
                        if (size == 16) {// 刚好16条说明后面还有，其他不管多少条说明已经到底拉
                            canload = true;
                            tv_load_all.setVisibility(View.GONE);
                        } else {
                            canload = false;
                            tv_load_all.setVisibility(View.VISIBLE);
                        }
                    }
                    listView.setVisibility(View.VISIBLE);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    if (pageCount == 1) {
                        adapter.clearList();// 当第一页就为空时
                        adapter.setList(list_data);
                        adapter.notifyDataSetChanged();
                    }
                    canload = false;// 没有下一页了
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, HosiClickActivity.this);
                } else {
                    // Other codes leave canload unchanged and give back a later page so it can be
                    // retried.
                    if (pageCount > 1) pageCount--;
                    comFunction.toastMsg(message, HosiClickActivity.this);
                }
            } else {
                if (pageCount > 1) pageCount--;
                comFunction.toastMsg(getString(R.string.toast_net_link), HosiClickActivity.this);
            }
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(resultSize);
            // The deferred refresh runs after getDataTask was cleared, so getData is able to start
            // the new task.
            if (refreshPending) {
                refreshPending = false;
                pageCount = 1;
                getData();
            }
        }
    }

    @Override
    public void onResume() {
        // Reports the page's start to the Umeng analytics SDK, paired with onPause.
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
