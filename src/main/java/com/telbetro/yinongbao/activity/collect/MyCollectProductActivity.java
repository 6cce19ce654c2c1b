/*
 * Shows the signed-in user's saved products as a paged list, fetched from the favorites endpoint
 * with module "product", an optional keyword and a page number. onStart, search, pull-to-refresh
 * and scrolling to the bottom all go through getData, which runs at most one GetDataTask at a
 * time. Page 1 replaces the rows and later pages append to list_data. The header edit button
 * switches the adapter into a selection mode where taps mark rows, and the bottom bar either
 * selects all rows or sends the selected ids to FocusTask, which cancels them on the server and
 * then drops them from the list. pageCount, canload and the task fields are shared by these paths
 * and are only touched on the UI thread.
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

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.business.ExhibitionDetailActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectProductAdapter;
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
 * 我的收藏--产品
 * 
 */
public class MyCollectProductActivity extends Activity implements OnItemClickListener,
        OnHeaderRefreshListener {
    private RelativeLayout rl_back;
    private TextView tv_title, txt_edit, tv_load_all;
    private PullToRefreshView pullview;
    private ListView listView;
    private MyCollectProductAdapter adapter;
    private DialogWait pd;
    /**
     * Non-null while a list fetch is running; getData, loadMore, onStart and onHeaderRefresh check
     * it so that only one request is in flight, and onPostExecute clears it.
     */
    private GetDataTask getDataTask;
    /**
     * Same guard for the bulk cancel request, set in focus and cleared in FocusTask.onPostExecute.
     */
    private FocusTask focusTask;
    private SPreferences sp;

    private ContainsEmojiEditText edt_search;
    private ImageView iv_search;

    /**
     * All rows loaded so far across pages, in list order; the positions held in adapter.indexList
     * and passed to onItemClick index into it.
     */
    private ArrayList<CollectUnit> list_data;
    /**
     * Page to request: reset to 1 by search, refresh and onStart, raised by loadMore, and lowered
     * again when a page fails to arrive.
     */
    private int pageCount = 1;// 页数
    private View footView, progress;
    private DisplayMetrics dm;

    /**
     * Filled by onScroll with the first visible position plus the visible count, and with the
     * total row count including the footer; the two are equal when the bottom row is on screen.
     */
    private int lastVisibility, itemCount;
    /**
     * Cleared when the server answers that there are no more rows, which stops loadMore until a
     * later successful fetch sets it again.
     */
    private boolean canload;

    private LinearLayout rl_bottom;
    private Button btn_all, btn_cancel;
    /**
     * IS_UPDATE is the selection mode shown with the bottom bar; IS_ALL records whether the
     * select-all button last checked or cleared every row.
     */
    private boolean IS_UPDATE = false, IS_ALL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_my_collect_list);
        sp = new SPreferences(this);
        pd = new DialogWait(this);
        // Screen metrics are read before initView, which hands the width in pixels to the adapter.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Created before any fetch, since onStart can run GetDataTask right after onCreate and its
        // onPreExecute uses this list.
        list_data = new ArrayList<CollectUnit>();
        // The header listeners use adapter and rl_bottom only when clicked, so they can be set up
        // before initView and initBottom create those.
        initHeader();
        initView();
        initBottom();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including return from the detail screen, reloading from page 1.
        // A load still running is left to finish.
        if (getDataTask == null) {
            pageCount = 1;
            getData();
        }
    }

    private void initHeader() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        txt_edit = (TextView) findViewById(R.id.txt_edit);

        tv_title.setText(getString(R.string.tv_header_collect_product));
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
                // Edit mode can only be toggled while a network is available.
                if (comFunction.isWiFi_3G(MyCollectProductActivity.this) == false)
                    return;
                IS_UPDATE = !IS_UPDATE;
                adapter.setIS_UPDATE(IS_UPDATE);
                if (IS_UPDATE) {
                    rl_bottom.setVisibility(View.VISIBLE);
                    txt_edit.setText(getString(R.string.cancle));
                } else {
                    // Leaving edit mode drops all checks and resets select-all, so the next edit
                    // session starts with nothing selected.
                    adapter.clearCheck();
                    IS_ALL = false;
                    rl_bottom.setVisibility(View.GONE);
                    txt_edit.setText(getString(R.string.edit));
                }

            }
        });
    }

    private void initView() {

        iv_search = (ImageView)findViewById(R.id.iv_icon);
        edt_search = (ContainsEmojiEditText)findViewById(R.id.edt_search);

        pullview = (PullToRefreshView) this.findViewById(R.id.pullview);
        listView = (ListView) this.findViewById(R.id.list_exper);
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when scrolling stops with the last row, the footer, on screen.
                if (itemCount == lastVisibility && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                lastVisibility = firstVisibleItem + visibleItemCount;
                itemCount = totalItemCount;
            }
        });
        canload = true;
        progress = footView.findViewById(R.id.progress);
        tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
        // The footer is attached while the list has no adapter yet; the adapter is set only after
        // the first successful fetch.
        listView.addFooterView(footView);
        adapter = new MyCollectProductAdapter(this, dm.widthPixels);
        pullview.setOnHeaderRefreshListener(this);
        listView.setOnItemClickListener(this);

        edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A new search restarts at page 1; the keyword itself is read later, in
                    // GetDataTask.onPreExecute.
                    pageCount = 1;
                    getData();
                }
                // Returning false lets the default editor-action handling run as well.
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



    private void loadMore() {
        if (canload && getDataTask == null && comFunction.isWiFi_3G(this)) {
            // The page number is raised before the request; with canload false, a fetch running or
            // no network, no request is made and the page stays.
            pageCount += 1;
            progress.setVisibility(View.VISIBLE);
            getData();
        }
    }

    private void initBottom() {
        rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        btn_all = (Button) findViewById(R.id.btn_all);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_all.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press flips between checking every row and clearing all checks.
                IS_ALL = !IS_ALL;
                if (IS_ALL) {
                    adapter.checkAll();
                } else {
                    adapter.clearCheck();
                }
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Joins the ids of the checked rows, each followed by a comma. For example, rows 0
                // and 2 with ids 5 and 9 give "5,9,"; that string is what gets sent, and only the
                // printed copy drops the last comma.
                String ids = "";
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    CollectUnit temp = list_data.get(Integer.valueOf(adapter.indexList.get(i)));
                    ids = ids + temp.getId() + ",";
                }
                // With nothing checked, no request is made.
                if (ids.length() > 0) {
                    focus(ids);
                    System.out.println("ids: " + ids.substring(0, ids.length() - 1));// 去掉最后一个逗号
                }

            }
        });
    }

    // 执行更新数据
    private void getData() {
        // Without a network no task starts; the header is told the refresh is over so its spinner
        // stops, and a message is shown.
        if (comFunction.isWiFi_3G(this)) {
            // A call made while a fetch is running is dropped, not queued.
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            pullview.onHeaderRefreshComplete();
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap toggles the row's check instead of opening the row.
        if (adapter.getIS_UPDATE()) {
            adapter.changeState(position);
        } else {
            // A tap on the footer row has a position past the end of list_data, so get throws and
            // the catch ignores the tap.
            try {

                Bundle bundle = new Bundle();
                bundle.putString("id", list_data.get(position).getId());
                new IntentToOther(this, ExhibitionDetailActivity.class,bundle);
            } catch (Exception e) {
            }
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        /**
         * Stays null when there was no reply or it could not be parsed as far as the message
         * field; onPostExecute treats null as a network failure.
         */
        private String message = null;// internet error!
        private JSONArray jArray_questions;
        private String code;
        /**
         * Rows of this page only, built off the UI thread and appended to list_data in
         * onPostExecute.
         */
        private List<CollectUnit> pageItems = new ArrayList<CollectUnit>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 1 starts a fresh list, so the rows already loaded are dropped before the
            // request.
            if (pageCount == 1) {
                list_data.clear();
                pd.show();
            }

            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // The request carries the stored member id, the trimmed search text, the page and the
            // product module.
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
            paramsList.add(new HttpPostUnit("page", "" + pageCount));
            paramsList.add(new HttpPostUnit("module", "product"));

            System.out.println(sp.getStringValues("memberId") + " " + pageCount);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String result = comFunction.getDataFromServer("Favorite/get_user_favorite_lists",
                    paramsList, MyCollectProductActivity.this);
            System.out.println("==>coll+requery: " + result);
            // No reply leaves message null.
            if (result == null)
                return null;
            try {
                jobj = new JSONObject(result);
                // code is read before message, so whenever message is set, code is set too;
                // onPostExecute relies on this.
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jArray_questions = jobj.optJSONArray("data");// 取出数据
                    // A success reply without a data array adds no rows but still counts as
                    // success.
                    if (jArray_questions == null)
                        return null;
                    for (int i = 0; i < jArray_questions.length(); i++) {
                        CollectUnit bean = new CollectUnit();
                        JSONObject dataJobj = jArray_questions.getJSONObject(i);
                        // getString throws on a missing key, which ends the loop; rows parsed
                        // before it are still added in onPostExecute.
                        bean.setId(dataJobj.getString("id"));

                        bean.setImage(dataJobj.getString("thumb"));
                        bean.setTitle(dataJobj.getString("title"));
                        bean.setIntroduce(dataJobj.getString("company"));
                        pageItems.add(bean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Cleared first so that new fetches are allowed again whatever the outcome.
            getDataTask = null;
            progress.setVisibility(View.GONE);
            if (message != null) {
                // Success appends this page and rebinds the adapter; the ListView receives the
                // adapter on the first success and is only notified of changes after that.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    list_data.addAll(pageItems);
                    adapter.clearList();
                    adapter.setList(list_data);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // More pages may follow, so loadMore is enabled and the all-loaded footer is
                    // hidden.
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
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, MyCollectProductActivity.this);
                } else {
                    // Any other code shows the server message and changes neither the rows nor
                    // canload.
                    comFunction.toastMsg(message, MyCollectProductActivity.this);
                }

            } else {
                // On failure a raised page number is rolled back so the next scroll asks for the
                // same page again. For example, a failed page 3 sets pageCount to 2, and the next
                // loadMore requests page 3.
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        MyCollectProductActivity.this);
            }
            // These run on every outcome, ending the pull spinner and closing the wait dialog.
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pending request finishes the header itself when it returns.
        if (getDataTask != null) {
            return;
        }
        // A manual refresh restarts at page 1, which empties list_data in onPreExecute.
        pageCount = 1;
        getData();
    }

    // 批量取消收藏
    private class FocusTask extends AsyncTask<String, Void, Void> {
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private String message = null;// internet error!
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();

            // The member id is read straight from the shared preferences, with an empty string as
            // the default.
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("module", "product"));
            paramsList.add(new HttpPostUnit("action", "cancel"));
        }

        @Override
        protected Void doInBackground(String... params) {
            // The joined ids arrive as the single execute argument; the list built in onPreExecute
            // already exists here because onPreExecute runs first.
            paramsList.add(new HttpPostUnit("Id", params[0]));
            String result = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList,
                    MyCollectProductActivity.this);
            System.out.println("==>+coll+requery: " + result);
            if (result == null)
                return null;
            try {
                jobj = new JSONObject(result);
                // As in GetDataTask, message is only non-null when code was read as well.
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            focusTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // Only a success code removes the selected rows locally; any other reply, or a
            // missing or unparsable one, leaves the list as it was.
            if (message != null && code.equals(HttpCode.SERVICE_SUCCESS)) {
                // The checked rows are collected first and then removed by object, because
                // removing by position one at a time would shift later positions: with rows 1 and
                // 3 checked, removing row 1 first would move the old row 3 to index 2.
                List<CollectUnit> beans = new ArrayList<CollectUnit>();
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    CollectUnit bean = list_data.get(Integer.valueOf(adapter.indexList.get(i)));
                    beans.add(bean);
                }
                for (CollectUnit bean : beans) {
                    list_data.remove(bean);
                }
                adapter.clearList();
                adapter.setList(list_data);
                // Checks are cleared and select-all is reset, but edit mode itself stays on.
                adapter.indexList.clear();
                IS_ALL = false;
                adapter.notifyDataSetChanged();
                comFunction.toastMsg(message, MyCollectProductActivity.this);
            } else if (message != null)
                comFunction.toastMsg(message, MyCollectProductActivity.this);
            else
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        MyCollectProductActivity.this);
            super.onPostExecute(result);
        }

    }

    private void focus(String ids) {
        if (comFunction.isWiFi_3G(this)) {
            // Only one cancel request runs at a time; a press while one is running does nothing.
            if (focusTask == null) {
                focusTask = new FocusTask();
                focusTask.execute(ids);
            }
        } else
            comFunction.toastMsg(getString(R.string.toast_net_link), this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking is paired with the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
