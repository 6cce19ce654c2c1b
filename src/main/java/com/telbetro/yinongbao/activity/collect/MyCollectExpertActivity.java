/*
 * Shows the signed-in user's collected experts as a searchable, paged list with pull-to-refresh,
 * loading at the end of a scroll, and an edit mode for removing selected entries. getData starts
 * at most one GetDataTask at a time. That task builds its request from the stored login values,
 * the search text and pageCount, parses one page of rows off the UI thread, then appends them to
 * list_data and rebinds the adapter. In edit mode the adapter tracks checked positions. The cancel
 * button joins their ids and sends them through FocusTask, which on success drops those rows from
 * list_data. The fields pageCount, canload, getDataTask and focusTask are shared across these
 * paths and decide when a new request may start.
 */
package com.telbetro.yinongbao.activity.collect;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectExpertAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.collect.CollectUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏-专家
 */
public class MyCollectExpertActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener {

    private RelativeLayout rl_back;
    private TextView tv_title, txt_edit;
    private ImageView iv_search;
    private LinearLayout rl_bottom;
    private Button btn_all, btn_cancel;
    private ContainsEmojiEditText edt_search;
    private PullToRefreshView pullview;
    private ListView listView;
    private View footView;
    private DisplayMetrics dm;
    /**
     * onScroll keeps lastVisibility and itemCount current. pageCount is the 1-based page the next
     * GetDataTask asks for; every fresh load resets it to 1, and a failed later page steps it
     * back.
     */
    private int lastVisibility, itemCount, pageCount = 1;
    /**
     * IS_UPDATE is edit mode, mirrored into the adapter. IS_ALL records whether the select-all
     * button last checked every row, so each press flips between checking all and clearing.
     */
    private boolean IS_UPDATE = false, IS_ALL = false;
    private ArrayList<CollectUnit> list_data;
    private MyCollectExpertAdapter adapter;
    private TextView tv_load_all;
    /**
     * Becomes true after a successful page and false once the server reports no more rows;
     * loadMore only fetches while it is true.
     */
    private boolean canload;
    private View progress;
    private SPreferences sp;
    /**
     * Wait dialog, shown for first-page loads and for every removal request.
     */
    private DialogWait pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_my_collect_list);
        this.sp = new SPreferences(this);
        this.pd = new DialogWait(this);
        this.dm = new DisplayMetrics();
        // The metrics must be read before initView, because the adapter is built with the screen
        // width in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(this.dm);
        this.list_data = new ArrayList<CollectUnit>();
        // The header listeners touch adapter and rl_bottom only when clicked, so they can be wired
        // before initView and initBottom create those objects.
        initHeader();
        initView();
        initBottom();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen and reloads from the first page.
        pageCount = 1;
        getData();
    }

    private void initHeader() {
        this.rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        this.tv_title = (TextView) findViewById(R.id.tv_header_title);
        this.txt_edit = (TextView) findViewById(R.id.txt_edit);
        this.tv_title.setText(getString(R.string.tv_header_collect_expert));
        this.rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.txt_edit.setText(getString(R.string.edit));
        this.txt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the edit toggle does nothing, so edit mode cannot
                // be entered offline.
                if (!comFunction.isWiFi_3G((MyCollectExpertActivity.this))) {
                    return;
                }
                IS_UPDATE = !IS_UPDATE;
                adapter.setIS_UPDATE(IS_UPDATE);
                if (IS_UPDATE) {
                    rl_bottom.setVisibility(View.VISIBLE);
                    txt_edit.setText(getString(R.string.cancle));
                } else {
                    // Leaving edit mode drops every check and resets IS_ALL, so the next
                    // select-all press checks all rows again.
                    adapter.clearCheck();
                    IS_ALL = false;
                    rl_bottom.setVisibility(View.GONE);
                    txt_edit.setText(getString(R.string.edit));

                }
            }
        });
    }

    private void initView() {
        this.iv_search = (ImageView) findViewById(R.id.iv_icon);
        this.edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
        this.pullview = (PullToRefreshView) findViewById(R.id.pullview);
        this.listView = (ListView) findViewById(R.id.list_exper);
        this.footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer view counts in totalItemCount, so this fires once the footer is
                // reached and scrolling stops. For example, 10 rows plus the footer give 11; first
                // visible 5 and 6 visible gives 11, so loadMore runs.
                if (itemCount == lastVisibility && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastVisibility = firstVisibleItem + visibleItemCount;
                itemCount = totalItemCount;
            }
        });
        this.canload = true;
        this.progress = this.footView.findViewById(R.id.progress);
        this.tv_load_all = (TextView) this.footView.findViewById(R.id.tv_load_all);
        // The footer is attached here, before onPostExecute first calls setAdapter.
        this.listView.addFooterView(this.footView);
        this.adapter = new MyCollectExpertAdapter(this, this.dm.widthPixels);
        this.pullview.setOnHeaderRefreshListener(this);
        this.listView.setOnItemClickListener(this);
        this.edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    pageCount = 1;
                    getData();
                }
                // Returning false leaves the default keyboard handling of the action in place.
                return false;
            }
        });
        this.iv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageCount = 1;
                getData();
            }
        });
    }

    private void loadMore() {
        // Only one load runs at a time. After the last page canload is false, which stops further
        // requests.
        if (canload && getDataTask == null && comFunction.isWiFi_3G(this)) {
            // The page is advanced before the request. onPostExecute steps it back on failure, so
            // the next scroll asks for the same page again.
            pageCount++;
            progress.setVisibility(View.VISIBLE);
            getData();
        }
    }

    private void initBottom() {
        this.rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        this.btn_all = (Button) findViewById(R.id.btn_all);
        this.btn_cancel = (Button) findViewById(R.id.btn_cancel);

        this.btn_all.setOnClickListener(new View.OnClickListener() {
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
        this.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an id string from the checked positions in list_data, one "id," per row.
                // Checked rows with ids 7 and 9 give "7,9,".
                String ids = "";
                CollectUnit unit = null;
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    unit = list_data.get(Integer.valueOf(adapter.indexList.get(i)));
                    ids += unit.getId() + ",";
                }
                // With nothing checked, no request is sent.
                if (ids.length() > 0) {
                    focus(ids);
                    System.out.println("ids: " + ids.substring(0, ids.length() - 1));
                }
            }
        });
    }

    private GetDataTask getDataTask;

    private void getData() {
        if (comFunction.isWiFi_3G(this)) {
            // A call while a load is running is dropped, and the running task's result is the one
            // shown.
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            // Offline, this ends the pull header and hides the footer spinner so the list does not
            // stay in a loading state.
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
            pullview.onHeaderRefreshComplete();
            progress.setVisibility(View.GONE);
        }

    }

    private void outLogin() {
        // The stored user is cleared before LoginCheck handles the sign-out.
        sp.clearUser();
        LoginCheck.outLogin(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // In edit mode a tap toggles that row's check instead of opening the expert.
        if (adapter.getIS_UPDATE()) {
            adapter.changeState(position);
        } else {
            // A tap on the footer has a position equal to list_data's size, so get throws and the
            // catch leaves that tap without effect.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("id", list_data.get(position).getId());
                new IntentToOther(this,
                        ExperDetailActivity.class, bundle);
            } catch (Exception e) {
            }
        }

    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        /**
         * message stays null when the request returns nothing or parsing fails before it is read,
         * and onPostExecute treats that as a network failure.
         */
        private String message = null, code;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;
        private JSONArray jArray_questions;
        /**
         * Holds only this page's rows, kept apart from list_data until onPostExecute.
         */
        private List<CollectUnit> list_page = new ArrayList<CollectUnit>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first page clears the rows gathered so far and shows the wait dialog, while
            // later pages rely on the footer spinner.
            if (pageCount == 1) {
                list_data.clear();
                pd.setType(1144);
                pd.show();
            }
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            // Paging reads the current search box too, so later pages are asked for with whatever
            // keyword is typed at that moment.
            paramsList.add(new HttpPostUnit("keyword", edt_search.getText()
                    .toString().trim()));
            paramsList.add(new HttpPostUnit("page", "" + pageCount));
            paramsList.add(new HttpPostUnit("module", "expert"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String res = comFunction.getDataFromServer(
                    "Favorite/get_user_favorite_lists", paramsList,
                    MyCollectExpertActivity.this);
            System.out.println("==>coll+requery: " + res);
            if (res == null) {
                return null;
            }
            try {
                jobj = new JSONObject(res);
                code = jobj.getString("code");
                message = jobj.getString("message");

                // Rows are parsed only for the success code. A missing "data" array leaves
                // list_page empty, and a row missing a field ends parsing, while the rows before
                // it are kept.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jArray_questions = jobj.optJSONArray("data");
                    if (jArray_questions == null) {
                        return null;
                    }
                    for (int i = 0; i < jArray_questions.length(); i++) {
                        CollectUnit unit = new CollectUnit();
                        JSONObject json = jArray_questions.getJSONObject(i);
                        unit.setId(json.getString("id"));
                        unit.setImage(json.getString("avatar"));
                        unit.setTitle(json.getString("realname"));
                        unit.setIntroduce(json.getString("company"));
                        unit.setPosition(json.getString("position"));
                        // Rows are gathered per page here and added to list_data in
                        // onPostExecute, on the UI thread.
                        list_page.add(unit);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that any getData call after this point can start a new task.
            getDataTask = null;
            list_data.addAll(list_page);
            progress.setVisibility(View.GONE);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The adapter is reloaded from the whole list_data. The first page sets the
                    // adapter again, which returns to the top, while later pages only notify so
                    // the scroll position stays.
                    adapter.clearList();
                    adapter.setList(list_data);
                    if (listView.getAdapter() == null || pageCount == 1) {
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    canload = true;
                    tv_load_all.setVisibility(View.GONE);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    if (listView.getAdapter() == null || pageCount == 1) {
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction
                            .toastMsg(message, MyCollectExpertActivity.this);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    // For any other code a failed later page is undone. For example, if page 3
                    // fails, pageCount goes back to 2 and the next loadMore asks for 3 again.
                    if (pageCount > 1) {
                        pageCount--;
                    }
                    comFunction
                            .toastMsg(message, MyCollectExpertActivity.this);
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        MyCollectExpertActivity.this);
            }
            // Whatever the outcome, the pull header is ended and the wait dialog is closed.
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pull while a page is loading is left to that load, which ends the header.
        if (getDataTask != null) {
            return;
        }
        pageCount = 1;
        getData();
    }

    private FocusTask focusTask;

    /**
     * id carries the comma-joined ids built by the cancel button, and a second call while a
     * removal is running is dropped.
     */
    private void focus(String id) {
        if (comFunction.isWiFi_3G(MyCollectExpertActivity.this)) {
            if (focusTask == null) {
                focusTask = new FocusTask();
                focusTask.execute(id);
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link),
                    MyCollectExpertActivity.this);
        }

    }

    private class FocusTask extends AsyncTask<String, Void, Void> {

        private String message = null, code;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for each removal and closed first thing in onPostExecute.
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString(
                    "memberId", "")));
            paramsList.add(new HttpPostUnit("token", sp.getSp().getString("token",
                    "")));
            paramsList.add(new HttpPostUnit("module", "expert"));
            paramsList.add(new HttpPostUnit("action", "cancel"));
        }

        @Override
        protected Void doInBackground(String... params) {
            // The ids arrive as the execute argument and are added here, after onPreExecute has
            // built the fixed parameters.
            paramsList.add(new HttpPostUnit("Id", params[0]));
            String res = comFunction.getDataFromServer(
                    "Favorite/user_opr_favorite", paramsList,
                    MyCollectExpertActivity.this);
            System.out.println("==>+coll+requery: " + res);
            if (res == null) {
                return null;
            }
            try {
                jobj = new JSONObject(res);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            focusTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (message != null) {
                // Positions are read from indexList again here, so the selection must still match
                // what was sent. The rows are gathered before any removal because removing by
                // index inside the loop would shift later positions: with positions 1 and 3,
                // removing 1 first would move row 3 to 2.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    List<CollectUnit> deandList = new ArrayList<CollectUnit>();
                    for (int i = 0; i < adapter.indexList.size(); i++) {
                        deandList.add(list_data.get(Integer.valueOf(adapter.indexList.get(i)).intValue()));
                    }
                    for (CollectUnit u : deandList) {
                        list_data.remove(u);
                    }
                    adapter.clearList();
                    adapter.setList(list_data);
                    // The checks and IS_ALL are reset, but edit mode and the bottom bar stay on.
                    adapter.indexList.clear();
                    IS_ALL = false;
                    adapter.notifyDataSetChanged();
                    comFunction.toastMsg(message, MyCollectExpertActivity.this);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    comFunction
                            .toastMsg(message, MyCollectExpertActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        MyCollectExpertActivity.this);
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
