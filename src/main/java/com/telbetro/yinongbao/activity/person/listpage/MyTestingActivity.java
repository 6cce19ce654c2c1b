/*
 * Lists the stored user's soil testing reports page by page, with pull to refresh and load on
 * scroll. A scroll listener calls loadMore when scrolling stops with the last row in view.
 * loadMore raises pageCount and calls getData, which runs one GetDataTask at a time. Each
 * successful page is appended to list_data and the whole list is given to the adapter. canload
 * stops further page loads after any non-success reply, and the footer shows either a progress
 * view or an all-loaded notice.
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
import com.telbetro.yinongbao.adapter.person.MyTestingAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.listpage.MyTestingUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的检测
 */
public class MyTestingActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

    private SPreferences sp;
    /**
     * Page sent as "page": loadMore raises it, a pull refresh resets it to 1, and a failed later
     * page rolls it back so the same page is retried.
     */
    private int pageCount;
    private List<MyTestingUnit> list_bak;
    /**
     * Holds every page fetched since the last page-1 request; it is cleared only when page 1 is
     * requested.
     */
    private List<MyTestingUnit> list_data;
    private PullToRefreshView pullview;
    private ListView listView;
    private View footView;

    /**
     * Non-null while a request runs; getData, loadMore and onHeaderRefresh all check it to avoid
     * overlapping requests.
     */
    private GetDataTask getDataTask;
    private DialogWait pd;
    private MyTestingAdapter adapter;
    private View view_un_connect;
    private View progress;
    private TextView tv_load_all;
    private View ll_border;
    /**
     * Gates loadMore: set true on success and false after any reply that is neither success nor
     * logout, until a later success.
     */
    private boolean canload;
    private View btn_relord;
    private TextView text_relord_all;

    private TextView text_header_title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(MyTestingActivity.this);
        setContentView(R.layout.activity_list_view);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        initData();
        initHeader();
        initUnLoad();
        initBorder();
        getData();

    }

    private void initData() {
        sp = new SPreferences(this);
        pageCount = 1;
        pd = new DialogWait(this);
        list_bak = new ArrayList<MyTestingUnit>();
        list_data = new ArrayList<MyTestingUnit>();
    }

    private void initBorder() {
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.listview);
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is SCROLL_STATE_IDLE. The count includes the footer, e.g. 20 rows where
                // the first visible is 14 and 6 are visible gives 20 equal to 20, which loads the
                // next page.
                if (itemCount == lastVisibility && scrollState == 0) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibaleItem, int visibilCount, int itemCount) {
                // Cached here for onScrollStateChanged, which receives no position data.
                lastVisibility = firstVisibaleItem + visibilCount;
                MyTestingActivity.this.itemCount = itemCount;

            }
        });
        canload = true;
        progress = footView.findViewById(R.id.progress);
        tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
        listView.addFooterView(footView);
        adapter = new MyTestingAdapter(this, list_bak);
        listView.setAdapter(adapter);
        pullview.setOnHeaderRefreshListener(this);
    }

    /**
     * Index just past the last visible row and the total row count, both updated on every scroll.
     */
    private int lastVisibility;
    private int itemCount;

    private void initHeader() {
        findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text_header_title = (TextView) findViewById(R.id.tv_header_title);
        text_header_title.setText(getString(R.string.tv_person_my_testing));
    }

    private boolean header_fresh = false;

    public void onHeaderRefresh(PullToRefreshView view) {
        // The refresh is refused while a task runs or when offline, with a toast only when
        // offline; the pull header is closed at once in both cases.
        if (getDataTask != null || !comFunction.isWiFi_3G(this)) {
            if (getDataTask == null) {
                comFunction.toastMsg(getString(R.string.toast_net_link), this);
            }
            view.onHeaderRefreshComplete();
            return;
        }
        header_fresh = true;
        pageCount = 1;
        getData();
    }

    private void loadMore() {
        if (canload && getDataTask == null) {
            // Offline, nothing changes, so pageCount is not raised for a request that never
            // starts.
            if (!comFunction.isWiFi_3G(this)) {
                comFunction.toastMsg(getString(R.string.toast_net_link), this);
                return;
            }
            // The flag is set as for a pull; onPostExecute reads it only for page 1 and resets it
            // at the end.
            header_fresh = true;
            // Raised before the request; onPostExecute lowers it again if this page fails, except
            // on SERVICE_NULL.
            pageCount++;
            progress.setVisibility(View.VISIBLE);
            getData();
        }
    }

    private void getData() {
        if (comFunction.isWiFi_3G(this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            // Offline, the error panel is shown and no task starts; onHeaderRefresh checks the
            // connection before getting here.
            view_un_connect.setVisibility(View.VISIBLE);
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private String message = null;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a page-1 request drops earlier pages and, outside a pull, hides the content
            // behind the wait dialog.
            if (pageCount == 1) {
                list_data.clear();
                if (!header_fresh) {
                    ll_border.setVisibility(View.GONE);
                    pd.setType(1144);
                    pd.show();
                }
            }
            view_un_connect.setVisibility(View.GONE);
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            // No page size is sent, so page length is left to the server.
            paramsList.add(new HttpPostUnit("page", pageCount + ""));
            // The all-loaded notice is hidden before each request and shown again only if the
            // reply reports no more data.
            tv_load_all.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String result = comFunction.getDataFromServer("User/get_user_testingsoil", paramsList, MyTestingActivity.this);

            Log.i("message", "==>" + result);
            if (result == null) {
                return null;
            }
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                // A missing "code" or "message" throws, and the catch nulls message, so
                // onPostExecute treats it as a failure.
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    String dataString = jobj.getString("data");
                    List<MyTestingUnit> temp_my_list = new ToJson().toTestingJson(dataString);
                    // A null parse is reported like a missing response.
                    if (temp_my_list == null) {
                        message = null;
                        return null;
                    }
                    // Appended rather than replaced, so pages build up.
                    list_data.addAll(temp_my_list);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so a new request can start from any branch below.
            getDataTask = null;
            // The footer progress view is hidden after every request, whatever the outcome.
            progress.setVisibility(View.GONE);
            if (message != null) {
                // Success gives the adapter the whole list, e.g. 10 items from page 1 plus 10 from
                // page 2 give 20, and reopens loading.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    ll_border.setVisibility(View.VISIBLE);
                    canload = true;
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    // Any other code blocks loadMore until a later success.
                    canload = false;
                    if (pageCount == 1) {
                        if (!header_fresh) {
                            view_un_connect.setVisibility(View.VISIBLE);
                            // SERVICE_NULL on page 1 means there are no reports, so the reload
                            // button is hidden and only the notice shows.
                            if (code.equals(HttpCode.SERVICE_NULL)) {
                                btn_relord.setVisibility(View.GONE);
                                text_relord_all.setText("暂无土壤检测报告");
                            } else {
                                btn_relord.setVisibility(View.VISIBLE);
                                text_relord_all.setText(getString(R.string.layout_unload));
                            }
                        } else {
                            comFunction.toastMsg(message, MyTestingActivity.this);
                        }
                    } else {
                        // SERVICE_NULL on a later page marks the end of the data: the notice shows
                        // and pageCount keeps that page.
                        if (code.equals(HttpCode.SERVICE_NULL)) {
                            tv_load_all.setVisibility(View.VISIBLE);
                        } else {
                            pageCount--;
                            comFunction.toastMsg(message, MyTestingActivity.this);
                        }
                    }
                }
            } else {
                // With no usable reply canload is left unchanged, so a later page is rolled back
                // and scrolling retries it; on page 1 the error panel is shown.
                if (pageCount > 1) {
                    pageCount--;
                    comFunction.toastMsg(getString(R.string.toast_net_link), MyTestingActivity.this);
                } else {
                    ll_border.setVisibility(View.GONE);
                    view_un_connect.setVisibility(View.VISIBLE);
                }
            }
            // Runs after every branch: it clears the refresh flag, closes the pull header and
            // dismisses the dialog if it is showing.
            header_fresh = false;
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    private void outLogin() {
        sp.clearUser();
        LoginCheck.outLogin(this);
    }

    private void initUnLoad() {
        view_un_connect = findViewById(R.id.view_un_connect);
        ll_border = findViewById(R.id.ll_border);
        btn_relord = findViewById(R.id.btn_relord_all);
        text_relord_all = (TextView) findViewById(R.id.text_relord_all);
        // Reload calls getData with the current page and flag, so it requests the page that last
        // failed or came back empty.
        btn_relord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getData();
            }
        });
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
