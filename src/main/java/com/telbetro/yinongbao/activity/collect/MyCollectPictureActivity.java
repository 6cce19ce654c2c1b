/*
 * Shows the signed-in user's saved picture favorites as a paged list, with keyword search,
 * pull-to-refresh, paging when the list is scrolled to its end, and an edit mode for removing
 * several favorites at once. GetDataTask posts the user id, keyword, page and module to the
 * favorites list endpoint and appends the parsed rows to list_data, which the adapter displays.
 * FocusTask posts the checked ids to the favorite operation endpoint and, on success, drops those
 * rows from list_data. The getDataTask field doubles as an in-flight flag: every load entry point
 * starts a request only while it is null, and onPostExecute clears it.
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
import com.telbetro.yinongbao.activity.pest.PestDetailActivity;
import com.telbetro.yinongbao.adapter.collect.MyCollectPictureAdapter;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏--图片
 */
public class MyCollectPictureActivity extends Activity implements AdapterView.OnItemClickListener,
        PullToRefreshView.OnHeaderRefreshListener {

    private RelativeLayout rl_back;
    private TextView tv_title, txt_edit;

    private DisplayMetrics dm;
    private PullToRefreshView pullview;
    private ListView listView;
    private View footView, progress;
    private TextView tv_load_all;
    /**
     * Both are set by onScroll; they are equal when the last row, footer included, is on screen.
     */
    private int lastVisibility, itemCount;
    /**
     * Set to false once the server answers SERVICE_NULL, which stops loadMore; set back to true on
     * each successful page.
     */
    private boolean canload;
    /**
     * Rows from every page loaded so far; a row's index here is the list position used by
     * onItemClick and by adapter.indexList.
     */
    private ArrayList<CollectUnit> list_data;

    private SPreferences sp;

    private GetDataTask getDataTask;
    /**
     * One-based page to request; every fresh load resets it to 1, and a failed later page rolls it
     * back.
     */
    private int pageCount = 1;
    private MyCollectPictureAdapter adapter;

    private ImageView iv_search;
    private ContainsEmojiEditText edt_search;

    private DialogWait pd;

    // 更新状态
    private boolean IS_UPDATE = false, IS_ALL = false;
    private LinearLayout rl_bottom;
    private Button btn_all, btn_cancel;

    /**
     * Non-null while a removal request is running; focus ignores new removals until onPostExecute
     * clears it.
     */
    private FocusTask focusTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_my_collect_list);

        sp = new SPreferences(this);
        pd = new DialogWait(this);
        dm = new DisplayMetrics();
        // dm must be filled before initView runs, because initView passes its widthPixels to the
        // adapter.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        list_data = new ArrayList<CollectUnit>();

        initHeader();
        initView();
        initBottom();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, including on return from the detail screen.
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
        tv_title.setText(getString(R.string.tv_header_collect_pic));

        rl_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_edit.setText(getString(R.string.edit));
        txt_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Edit mode cannot be entered or left without a network, since removal needs the
                // server.
                if (!comFunction.isWiFi_3G(MyCollectPictureActivity.this)) {
                    return;
                }
                // Leaving edit mode clears the checks and IS_ALL, so the next edit session starts
                // with nothing selected.
                IS_UPDATE = !IS_UPDATE;
                adapter.setIS_UPDATE(IS_UPDATE);
                if (IS_UPDATE) {
                    rl_bottom.setVisibility(View.VISIBLE);
                    txt_edit.setText(getString(R.string.cancle));
                } else {
                    adapter.clearCheck();
                    IS_ALL = false;
                    rl_bottom.setVisibility(View.GONE);
                    txt_edit.setText(getString(R.string.edit));
                }
            }
        });
    }

    // 底部
    private void initBottom() {
        rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        btn_all = (Button) findViewById(R.id.btn_all);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press flips the state: the first press checks every row, the next clears
                // them all.
                IS_ALL = !IS_ALL;
                if (IS_ALL) {
                    adapter.checkAll();
                } else {
                    adapter.clearCheck();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a comma-separated id list in indexList order, e.g. checked rows 0 and 2
                // with ids 7 and 9 give "7,9,"; the trailing comma is kept in what focus sends,
                // and substring only trims it for the printout.
                String ids = "";
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    // indexList entries are list positions; they index list_data, so they are
                    // valid only while the list is unchanged since they were checked.
                    CollectUnit temp = list_data.get(Integer.valueOf(adapter.indexList.get(i)));
                    ids += temp.getId() + ",";
                }

                // With nothing checked no request is sent.
                if (ids.length() > 0) {
                    focus(ids);
                    System.out.println("ids: " + ids.substring(0, ids.length() - 1));
                }
            }
        });

    }

    private void initView() {
        iv_search = (ImageView) findViewById(R.id.iv_icon);
        edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.list_exper);
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // scrollState 0 is the idle state, so paging starts only after scrolling stops
                // with the last row visible; totalItemCount includes the footer.
                if (itemCount == lastVisibility && scrollState == 0) {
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
        // The footer is added before any adapter is set; the adapter is attached later, on the
        // first successful or empty response.
        listView.addFooterView(footView);
        adapter = new MyCollectPictureAdapter(this, dm.widthPixels);

        pullview.setOnHeaderRefreshListener(this);
        listView.setOnItemClickListener(this);

        edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    pageCount = 1;
                    getData();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        iv_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pageCount = 1;
                getData();
            }
        });
    }

    /**
     * Raises the page first, then undoes it if getData started no task, e.g. no network: page 2
     * becomes 3, then falls back to 2 and the footer spinner is hidden.
     */
    private void loadMore() {
        if (canload && getDataTask == null) {
            pageCount++;
            progress.setVisibility(View.VISIBLE);
            getData();
            if (getDataTask == null) {
                pageCount--;
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a request only if none is running; without a network it ends any header refresh
     * animation and shows a toast instead.
     */
    private void getData() {
        if (comFunction.isWiFi_3G(this)) {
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
        // In edit mode a tap toggles that row's check instead of opening it.
        if (adapter.getIS_UPDATE()) {
            adapter.changeState(position);
        } else {
            // Tapping the footer gives a position equal to list_data.size(); the get throws, the
            // catch swallows it and nothing opens.
            try {
                Bundle b = new Bundle();
                // The detail screen receives the favorite's id under the key "id".
                b.putString("id", list_data.get(position).getId());
                new IntentToOther(this, PestDetailActivity.class, b);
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
        pageCount = 1;
        getData();
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jobj;
        private JSONArray jArray_questions;
        private List<HttpPostUnit> paramsList;
        private String message = null, code;
        /**
         * Rows parsed on the worker thread; they reach list_data only in onPostExecute.
         */
        private List<CollectUnit> items = new ArrayList<CollectUnit>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A first-page load empties list_data before the request, so a refresh or new search
            // replaces the rows instead of appending.
            if (pageCount == 1) {
                list_data.clear();
                pd.show();
            }
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // The keyword is read at request time, so later pages keep whatever text is currently
            // in the search box.
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
            paramsList.add(new HttpPostUnit("page", pageCount + ""));
            paramsList.add(new HttpPostUnit("module", "pic"));
            System.out.println(sp.getStringValues("memberId") + " " + pageCount);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null result leaves message null, which onPostExecute treats as a network failure.
            String result = comFunction.getDataFromServer("Favorite/get_user_favorite_lists", paramsList,
                    MyCollectPictureActivity.this);
            System.out.println("==>coll+requery: " + result);
            if (result == null)
                return null;
            try {
                jobj = new JSONObject(result);
                // If code or message is missing, getString throws before message is set, so the
                // error also ends in the network-failure branch.
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // A success with no data array returns with items empty; the list is then
                    // redrawn unchanged.
                    jArray_questions = jobj.optJSONArray("data");
                    if (jArray_questions == null)
                        return null;
                    // A row missing id, thumb or title throws and stops parsing; rows already
                    // parsed stay in items and are still shown.
                    for (int i = 0; i < jArray_questions.length(); i++) {
                        CollectUnit item = new CollectUnit();
                        JSONObject obj2 = jArray_questions.getJSONObject(i);
                        item.setId(obj2.getString("id"));
                        item.setImage(obj2.getString("thumb"));
                        item.setTitle(obj2.getString("title"));
                        // Rows are collected here and added to the shared list on the main
                        // thread in onPostExecute, which then updates the adapter.
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that loads started after this point are not blocked.
            getDataTask = null;
            // items is empty unless a success response was parsed, so the failure branches add
            // nothing.
            list_data.addAll(items);
            progress.setVisibility(View.GONE);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The adapter is given the whole accumulated list_data each time, not just the
                    // new page.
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

                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, MyCollectPictureActivity.this);
                } else {
                    // Rolling back lets the next scroll retry the same page, e.g. page 3 fails,
                    // pageCount returns to 2 and the next loadMore asks for 3 again.
                    if (pageCount > 1) pageCount--;
                    comFunction.toastMsg(message, MyCollectPictureActivity.this);
                }
            } else {
                if (pageCount > 1) pageCount--;
                comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectPictureActivity.this);
            }
            // Runs on every outcome, so the pull header and wait dialog never stay up after a
            // response.
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Only one removal runs at a time; a second press during a request is ignored.
     */
    private void focus(String ids) {
        if (comFunction.isWiFi_3G(this)) {
            if (focusTask == null) {
                focusTask = new FocusTask();
                focusTask.execute(ids);
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /**
     * 取消收藏
     */
    private class FocusTask extends AsyncTask<String, Void, Void> {
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private String message = null, code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // Reads memberId straight from the preferences with "" as default, unlike GetDataTask,
            // which goes through getStringValues.
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("module", "pic"));
            paramsList.add(new HttpPostUnit("action", "cancel"));
        }

        @Override
        protected Void doInBackground(String... params) {
            // The id string arrives as the execute argument, so it is added here rather than in
            // onPreExecute.
            paramsList.add(new HttpPostUnit("Id", params[0]));
            String result = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList,
                    MyCollectPictureActivity.this);
            System.out.println("==>+coll+requery: " + result);
            if (result == null)
                return null;

            try {
                jobj = new JSONObject(result);
                message = jobj.getString("message");
                // optString turns a missing code into "", which fails the success check below.
                code = jobj.optString("code");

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
            if (message != null && HttpCode.SERVICE_SUCCESS.equals(code)) {
                // Checked rows are collected as objects first and then removed by object, because
                // removing by index would shift later positions: with rows 1 and 3 checked,
                // removing 1 first would move the old row 3 to index 2.
                List<CollectUnit> temp = new ArrayList<CollectUnit>();
                // 删除勾选数据
                for (int i = 0; i < adapter.indexList.size(); i++) {
                    CollectUnit item = list_data.get(Integer.valueOf(adapter.indexList.get(i)));
                    temp.add(item);
                }
                for (CollectUnit collectUnit : temp) {
                    list_data.remove(collectUnit);
                }

                adapter.clearList();
                adapter.setList(list_data);
                adapter.notifyDataSetChanged();

                // The positions no longer match the shortened list, so the selection and IS_ALL
                // are reset; edit mode itself stays on.
                adapter.indexList.clear();
                IS_ALL = false;
                comFunction.toastMsg(message, MyCollectPictureActivity.this);

            } else if (message != null) {
                comFunction.toastMsg(message, MyCollectPictureActivity.this);
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), MyCollectPictureActivity.this);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can track time spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
