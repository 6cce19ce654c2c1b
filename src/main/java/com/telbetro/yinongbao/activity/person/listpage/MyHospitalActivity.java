/*
 * Fetches the hospitals the stored user has joined and lists them with a count footer. onCreate
 * binds the views and then calls getData. getData starts one GetDataTask only when the connection
 * check passes. The task builds POST parameters on the UI thread and fetches and parses in the
 * background into list_data. It then picks the screen state from the reply code: the list, a
 * logout, an empty or error panel, or a toast. A pull refresh resets the page to 1 and sets
 * header_fresh, so the blocking dialog is skipped and first-page errors become toasts.
 */
package com.telbetro.yinongbao.activity.person.listpage;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.person.MyHospitalAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的医院
 */
public class MyHospitalActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

    /**
     * Preferences store that supplies the user id and token for each request and is cleared on
     * logout.
     */
    private SPreferences sp;
    private DisplayMetrics dm;
    /**
     * Page number sent as "page"; it starts at 1 and a pull refresh sets it back to 1.
     */
    private int pageCount;
    /**
     * List handed to the adapter at construction; results are later given to the adapter through
     * setList instead.
     */
    private List<Hospital> list_bak;
    /**
     * Collects parsed hospitals for the current request; cleared in onPreExecute when page 1 is
     * requested.
     */
    private List<Hospital> list_data;
    private PullToRefreshView pullview;
    private ListView listView;
    private View footView;
    private TextView textView;

    /**
     * Non-null while a request is in flight, so getData starts no second task; onPostExecute sets
     * it back to null.
     */
    private GetDataTask getDataTask;
    private DialogWait pd;
    private MyHospitalAdapter adapter;
    private View view_un_connect;
    private View ll_border;

    private View btn_relord;
    private TextView text_relord_all;

    private TextView text_header_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DarkHelper.setDark(MyHospitalActivity.this);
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
        list_bak = new ArrayList<Hospital>();
        list_data = new ArrayList<Hospital>();
        // Screen metrics are read here so dm.widthPixels is ready when initBorder builds the
        // adapter; initData must run before initBorder.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    private void initBorder() {
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.listview);

        footView = getLayoutInflater().inflate(R.layout.view_my_hosi_txt, null);
        textView = (TextView) footView.findViewById(R.id.txt_tab);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footView);

        adapter = new MyHospitalAdapter(this, list_bak, dm.widthPixels);
        listView.setAdapter(adapter);
        pullview.setOnHeaderRefreshListener(this);
    }

    private void initHeader() {
        findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text_header_title = (TextView) findViewById(R.id.tv_header_title);
        text_header_title.setText(getString(R.string.tv_person_my_hospital));
    }

    /**
     * True during a pull refresh: it suppresses the wait dialog and turns first-page errors into
     * toasts; reset after every finished task.
     */
    private boolean header_fresh = false;

    public void onHeaderRefresh(PullToRefreshView view) {
        header_fresh = true;
        pageCount = 1;
        getData();
    }

    private void getData() {
        if (comFunction.isWiFi_3G(this)) {
            // A call while a task runs is ignored, so repeated refreshes or reload taps never
            // overlap.
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            // Without a connection no request starts, the error view is shown and any pull refresh ends.
            view_un_connect.setVisibility(View.VISIBLE);
            if (header_fresh) {
                header_fresh = false;
                pullview.onHeaderRefreshComplete();
            }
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
            // On page 1 old results are dropped; a normal load hides the content and shows the
            // wait dialog, while a pull refresh shows no dialog.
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
            paramsList.add(new HttpPostUnit("page", pageCount + ""));
            // A page size of 1000 lets up to 1000 hospitals arrive in one page.
            paramsList.add(new HttpPostUnit("pagesize", "1000"));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread; a null result leaves message null, which onPostExecute
            // treats as a network failure.
            String result = comFunction.getDataFromServer("Expert/get_my_join_hospital", paramsList, MyHospitalActivity.this);

            Log.i("message", "==>" + result);
            if (result == null) {
                return null;
            }
            try {
                jobj = new JSONObject(result);
                // getString throws if "code" or "message" is absent; the catch then nulls message,
                // so malformed JSON is handled as a failed request.
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    String dataString = jobj.getString("data");
                    List<Hospital> temp_my_list = new ToJson().toMyHospitalJson(dataString);
                    // A null parse is reported like a missing response.
                    if (temp_my_list == null) {
                        message = null;
                        return null;
                    }
                    // Filled from the background thread but read only in onPostExecute, after this
                    // method returns.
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
            // Cleared first so that any later getData call, such as a reload tap, can start a new
            // task.
            getDataTask = null;
            if (message != null) {
                // A non-null message means the server sent a parseable code. On success the
                // adapter list is replaced, and the footer reports the count, e.g. 3 hospitals
                // give "已加入3家医院".
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    ll_border.setVisibility(View.VISIBLE);
                    textView.setText("已加入" + list_data.size() + "家医院");
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    // The session-expired code clears the stored user and hands control to
                    // LoginCheck.
                    outLogin();
                } else if (pageCount == 1) {
                    if (!header_fresh) {
                        view_un_connect.setVisibility(View.VISIBLE);
                        if (code.equals(HttpCode.SERVICE_NULL)) {
                            btn_relord.setVisibility(View.GONE);
                            text_relord_all.setText("您还没有加入过医院");
                        } else {
                            btn_relord.setVisibility(View.VISIBLE);
                            text_relord_all.setText(getString(R.string.layout_unload));
                        }
                    } else {
                        comFunction.toastMsg(message, MyHospitalActivity.this);
                    }
                } else {
                    if (!code.equals(HttpCode.SERVICE_NULL)) {
                        // For later pages the page number is rolled back so the same page is
                        // requested again; SERVICE_NULL leaves it unchanged.
                        pageCount--;
                        comFunction.toastMsg(message, MyHospitalActivity.this);
                    }
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                    comFunction.toastMsg(getString(R.string.toast_net_link), MyHospitalActivity.this);
                } else {
                    // With no usable reply on page 1 the content is hidden and the error panel
                    // shown.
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
        // Stored user data is cleared before LoginCheck takes over.
        sp.clearUser();
        LoginCheck.outLogin(this);
    }

    private void initUnLoad() {
        view_un_connect = findViewById(R.id.view_un_connect);
        ll_border = findViewById(R.id.ll_border);
        btn_relord = findViewById(R.id.btn_relord_all);
        text_relord_all = (TextView) findViewById(R.id.text_relord_all);
        // Reload reuses getData with the current page and flag, so on page 1 with no pull active
        // it shows the wait dialog again.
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
