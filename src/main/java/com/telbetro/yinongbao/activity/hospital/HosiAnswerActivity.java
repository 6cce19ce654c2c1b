/*
 * Shows a searchable, paged list of answered questions from the server for the id passed in the
 * intent, optionally narrowed by a keyword and a crop type. onCreate wires the views and then
 * starts two independent AsyncTasks. GetTypeTask loads the crop menu and builds the PopCroupTypes
 * popup, and GetDataTask fetches one page of KnowledgeUnit items. Search, pull-to-refresh, crop
 * selection and scrolling to the bottom each set pageCount and sometimes getType, then call
 * getData, which runs at most one GetDataTask at a time. A page-1 request clears list_data, later
 * pages append to it, and the adapter is refilled with the whole list after each successful fetch.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.crops.Crops;
import com.telbetro.yinongbao.popup.crops.PopCroupTypes;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HosiAnswerActivity extends Activity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener {
    // header
    private RelativeLayout rl_back;
    private TextView tv_title;
    // myself
    private TextView txt_hosi_answer_crop;
    private RelativeLayout rl_search;
    private ContainsEmojiEditText edt_search;
    private PullToRefreshView pullview;
    private ListView listView;
    private View footView, progress;
    private TextView tv_load_all;
    private KnowledgeAdapter adapter;
    // data
    private GetDataTask getDataTask;
    private GetTypeTask getTypeTask;
    /**
     * Only handed to the adapter's constructor; the first successful fetch switches the adapter
     * over to list_data.
     */
    private List<KnowledgeUnit> list_bak;
    /**
     * Holds every page fetched since the last page-1 request: GetDataTask clears it in
     * onPreExecute for page 1 and appends to it from doInBackground.
     */
    private List<KnowledgeUnit> list_data;
    private DialogWait pd;
    private DisplayMetrics dm;
    private String mId;
    private List<Crops> hotCrops;
    private List<Crops> list_type;
    private PopCroupTypes popCroupTypes;
    // crops type
    private String flag;
    /**
     * Crop fid sent as the fId parameter; it stays null until a crop is picked from the popup.
     */
    private String typeId;
    // listview
    private int lastVisibility, itemCount;
    /**
     * Cleared when the server answers with a non-success code so scrolling stops requesting pages;
     * the next successful fetch sets it again.
     */
    private boolean canload;
    private int pageCount = 1;
    /** 0-下拉刷新，1-取数据的查找，2-上拉加载更多 */
    private int getType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_hosi_answer);

        initHeader();
        initData();
        initBorder();
        getData();
        // The two fetches run independently; until GetTypeTask succeeds popCroupTypes stays null
        // and taps on the crop label are ignored.
        getTypes();
    }

    private void initData() {
        mId = getIntent().getStringExtra("id");
        list_bak = new ArrayList<KnowledgeUnit>();
        list_data = new ArrayList<KnowledgeUnit>();
        dm = new DisplayMetrics();
        // The screen size is read once; the width goes to the adapter and both dimensions size the
        // crop popup.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        pd = new DialogWait(this);
        hotCrops = new ArrayList<Crops>();
        list_type = new ArrayList<Crops>();
    }

    private void initBorder() {
        txt_hosi_answer_crop = (TextView) findViewById(R.id.txt_hosi_answer_crop);
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.listview);
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling comes to rest with the last row, the
                // footer, on screen.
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
        // The footer is added before setAdapter, which older Android versions require; it holds
        // the paging spinner and the "loaded all" text.
        listView.addFooterView(footView);
        adapter = new KnowledgeAdapter(this, list_bak, dm.widthPixels);
        listView.setAdapter(adapter);
        pullview.setOnHeaderRefreshListener(this);
        // header
        rl_search = (RelativeLayout) findViewById(R.id.btn_search);
        edt_search = (ContainsEmojiEditText) findViewById(R.id.edt_search);
        edt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // 这个监听四键盘输入时
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search restarts from page 1, so GetDataTask clears the old results before
                    // the new page arrives.
                    getType = 1;
                    pageCount = 1;
                    getData();
                }
                // Returning false leaves the action unconsumed, so the editor still runs its
                // default handling.
                return false;
            }
        });
        rl_search.setOnClickListener(new View.OnClickListener() {// 搜索
            @Override
            public void onClick(View v) {
                getType = 1;
                pageCount = 1;
                getData();
            }
        });

        txt_hosi_answer_crop.setOnClickListener(this);
    }

    private void initHeader() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        tv_title.setText(getString(R.string.hosi_detail_txt_tytle_answer));
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadMore() {
        // Runs only while paging is allowed and no fetch is pending. pageCount is advanced before
        // getData so the request asks for the next page; if getData started nothing (no network),
        // getDataTask is still null and the step is undone, e.g. page 3 loaded, offline: 4, then
        // back to 3.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_hosi_answer_crop:
                if (popCroupTypes != null) {
                    popCroupTypes.showPopupWindow();
                }
                break;
        }
    }

    private void getData() {
        // A call while a task is running is dropped, although the caller's new pageCount and
        // getType are kept; offline, it only ends the refresh header and shows a toast.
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
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pull during a running fetch only closes the refresh header; no second request is
        // queued.
        if (getDataTask != null) {
            pullview.onHeaderRefreshComplete();
            return;
        }
        pageCount = 1;
        getType = 0;// 没有查找但还有条件就是刷新
        getData();
    }

    private void getTypes() {
        if (comFunction.isWiFi_3G(this)) {
            if (getTypeTask == null) {
                getTypeTask = new GetTypeTask();
                getTypeTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /** 拉取农作物种类数据 */
    private class GetTypeTask extends AsyncTask<Void, Void, Void> {
        private String code, message = null;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private JSONArray jobj_data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // The parameter list is built on the UI thread before doInBackground reads it.
            paramsList.add(new HttpPostUnit("ishot", "hot"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String result = comFunction.getDataFromServer("Public/get_wen_menu", paramsList, HosiAnswerActivity.this);
            System.out.println("requery: " + result);
            // With no response, code and message stay null and onPostExecute shows the network
            // toast.
            if (result == null)
                return null;
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
                // data is an array of letter groups, each with a letter and a letterlist of crops.
                // Crops in the first group go to hotCrops and all later groups to list_type: [{A,
                // 2 crops}, {B, 3 crops}] gives 2 hot crops and 3 listed ones.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jobj_data = new JSONArray(jobj.getString("data"));
                    for (int i = 0; i < jobj_data.length(); i++) {
                        JSONArray list = new JSONArray(jobj_data.getJSONObject(i).getString("letterlist"));
                        for (int j = 0; j < list.length(); j++) {
                            Crops crops = new Crops(list.getJSONObject(j).getString("name"), jobj_data.getJSONObject(i).getString("letter"),
                                    list.getJSONObject(j).getString("fid"));
                            if (i == 0) {
                                hotCrops.add(crops);
                            } else {
                                list_type.add(crops);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so later getTypes calls are no longer blocked.
            getTypeTask = null;

            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The popup height is two thirds of the screen in integer steps: 1920 / 3 * 2
                    // = 1280, and 1000 / 3 * 2 = 666.
                    popCroupTypes = new PopCroupTypes(HosiAnswerActivity.this, hotCrops, list_type, txt_hosi_answer_crop, dm.widthPixels, dm.heightPixels / 3 * 2);
                    popCroupTypes.setOnMyGradeItemClickListener(new PopCroupTypes.OnMyGradeItemClickListener() {
                        @Override
                        public void onMyGradeItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A hot-list click indexes hotCrops directly. A list click indexes
                            // whatever getAllCrops returns.
                            cropClick(hotCrops.get(position));
                        }
                    });
                    popCroupTypes.setOnMyListItemClickListener(new PopCroupTypes.OnMyListItemClickListener() {
                        @Override
                        public void onMyListItemClick(AdapterView<?> parent, View view, int position, long id) {
                            cropClick(popCroupTypes.getAllCrops().get(position));
                        }
                    });
                } else {
                    comFunction.toastMsg(message, HosiAnswerActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), HosiAnswerActivity.this);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Stores the picked crop's name and fid, labels the crop button with the name (or the generic
     * crop label for the "all" entry) and refetches. getType is left as it was, so the wait dialog
     * appears only if the last request was a search.
     */
    private void cropClick(Crops crops) {
        popCroupTypes.showPopupWindow();

        flag = crops.getName();
        typeId = crops.getFid();
        if (getString(R.string.all).equals(flag)) {
            txt_hosi_answer_crop.setText(getString(R.string.label_tab_crop));
        } else {
            txt_hosi_answer_crop.setText(flag);
        }
        // a new crop filter starts again from the first page
        pageCount = 1;
        getData();
    }

    /** 拉取数据 0-下拉刷新，1-取数据的查找，2-上拉加载更多 */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private String code, message = null;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing happens on the UI thread before doInBackground appends, so a new search,
            // refresh or filter replaces the list while later pages extend it.
            if (pageCount == 1) {
                list_data.clear();
                // First and later pages use different dialog types; the dialog itself is shown
                // only for searches.
                pd.setType(1144);
            } else {
                pd.setType(3344);
            }
            if (getType == 1) {
                pd.show();
            }
            paramsList = new ArrayList<HttpPostUnit>();
            // Every request carries the current keyword, page, mId and crop fid, so paging keeps
            // the active search and filter.
            paramsList.add(new HttpPostUnit("keyword", edt_search.getText().toString().trim()));
            paramsList.add(new HttpPostUnit("page", "" + pageCount));
            paramsList.add(new HttpPostUnit("mId", mId));
            paramsList.add(new HttpPostUnit("fId", typeId));
            paramsList.add(new HttpPostUnit("mpublic", "mpublic"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String result = comFunction.getDataFromServer("Mpublic/mpublic_com_question", paramsList, HosiAnswerActivity.this);
            System.out.println("==>requery: " + result);
            if (result == null)
                return null;
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    ToJson toJson = new ToJson();
                    List<KnowledgeUnit> list;
                    // If the parser returns null, message is cleared, so onPostExecute reports
                    // the failure.
                    if (toJson.toKnowledgeJson(jobj.getString("data")) != null) {
                        list = toJson.toKnowledgeJson(jobj.getString("data"));
                    } else {
                        message = null;
                        return null;
                    }
                    // Appended on the background thread; the adapter receives list_data only in
                    // onPostExecute.
                    list_data.addAll(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so the next scroll, refresh or search can start a fetch.
            getDataTask = null;
            progress.setVisibility(View.GONE);

            // message is read after code, so a non-null message means code is set too. Null means
            // there was no response, or parsing failed.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The adapter is refilled with the whole accumulated list, not just the new
                    // page.
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    // Any successful page keeps paging enabled; only a non-success code stops it.
                    canload = true;
                    tv_load_all.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, HosiAnswerActivity.this);
                }
            } else {
                // A failed later page gives back its number so the next scroll retries it; page 1
                // stays 1.
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link), HosiAnswerActivity.this);
            }
            // The refresh header is closed on every outcome, whichever action started the fetch.
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a finger-down outside the focused search box the soft keyboard is hidden and the
        // event still goes through normal dispatch. Other actions go to the window first and fall
        // back to onTouchEvent, the same order Activity uses.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(event);
        }
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * True only when v is a ContainsEmojiEditText and the touch lies outside its window bounds.
     * The comparisons are strict, so edges count as outside: a box at (20, 100) sized 200 by 50
     * spans x 20..220, y 100..150, and a touch at (220, 120) returns true.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof ContainsEmojiEditText)) {
            int[] leftTop = { 0, 0 };
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page's start to the Umeng analytics SDK, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
