/*
 * Shows a paged, pull-to-refresh list of items fetched from the Shop/get_shop_company_tech
 * endpoint, for the company id in the host activity's intent and the catId fragment argument.
 * Loading starts in three ways: when the view is created, on a pull-down refresh (page 1), and
 * when scrolling stops at the list's end (next page). Each path goes through getData, which starts
 * at most one GetDataTask at a time. The task appends parsed rows to the shared list_data, and its
 * onPostExecute hands that list to the adapter, updates the footer and either keeps or rolls back
 * pageCount. Tapping a row opens the detail screen with that row's id and module.
 */
package com.telbetro.yinongbao.fragment.business;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.adapter.message.MessageAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusiTechnologyFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener {

    private PullToRefreshView pullview;
    private ListView listView;

    private MessageAdapter adapter;
    /**
     * Holds rows from every loaded page. It is cleared only when a page-1 load starts, and the
     * whole list is handed to the adapter after each successful load.
     */
    private List<MessageUnit> list_data;

    private String companyId;
    private String catId = "";

    /**
     * Non-null exactly while a load is running. getData, loadMore and onHeaderRefresh test it to
     * avoid overlapping loads, and onPostExecute resets it.
     */
    private GetDataTask getDataTask;

    private DisplayMetrics dm;
    /**
     * The 1-based page sent as the page parameter. It is raised before a load-more and lowered
     * again when that load does not start or fails.
     */
    private int pageCount = 1;

    private View footView;
    private View progress;
    private TextView tv_load_all;

    /**
     * Both values are written by onScroll: lastVisibility is one past the last visible position,
     * and itemCount is the total item count including the footer.
     */
    private int lastVisibility;
    private int itemCount;
    /**
     * Set false once the server answers SERVICE_NULL, which stops scroll-triggered loading until a
     * later successful load sets it back.
     */
    private boolean canload;

    private DialogWait pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list_data = new ArrayList<>();
        dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // If reading the arguments throws, for example when none were set, catId falls back to
        // empty while companyId keeps any value already read.
        try {
            companyId = getActivity().getIntent().getStringExtra("id");
            catId = getArguments().getString("catId");
        } catch (Exception e) {
            catId = "";
        }
        pd = new DialogWait(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        initBodyer(view);
        // The first page is requested as soon as the views exist.
        getData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the running task keeps its onPostExecute from touching the destroyed views.
        // Nulling it lets a recreated view start a fresh load.
        if (getDataTask != null) {
            getDataTask.cancel(true);
            getDataTask = null;
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroyView();
    }

    private void initBodyer(View view) {
        pullview = (PullToRefreshView) view.findViewById(R.id.pullview);
        listView = (ListView) view.findViewById(R.id.listview);

        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling has settled with the last item (the footer) in view.
                // For example, first visible 3 plus 7 visible gives 10, which matches a total of
                // 10.
                if (itemCount == lastVisibility && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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

        // The footer is added before setAdapter. It holds the load progress indicator and the
        // all-loaded text.
        listView.addFooterView(footView);
        adapter = new MessageAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    Bundle bundle = new Bundle();
                    // position indexes straight into list_data. Any exception, such as a tap on
                    // the footer with no matching row, is ignored and nothing opens.
                    bundle.putString("id", list_data.get(position).getId());
                    bundle.putString("module", list_data.get(position).getModule());
                    new IntentToOther(getActivity(), MessageDetailActivity.class, bundle);
                } catch (Exception e) {

                }
            }
        });

        pullview.setOnHeaderRefreshListener(this);

    }

    private void getData() {
        // Without a connection only a toast is shown and getDataTask stays null; callers use that
        // to detect that no load began.
        if (comFunction.isWiFi_3G(getActivity())) {

            //只在没有正在执行的加载任务时才开始新的加载
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }

        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
        }
    }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        pageCount = 1;
        getData();
        // No running task means none was started, so the refresh header is closed here instead of
        // in onPostExecute.
        if (getDataTask == null) {
            pullview.onHeaderRefreshComplete();
        }
    }


    private void loadMore() {
        // Skipped while a load runs, or after the server has reported that no more data exists.
        if (canload && getDataTask == null) {
            pageCount++;
            getData();
            // Rolls back the page increment when getData did not start a task, so the next attempt
            // asks for the same page.
            if (getDataTask == null) {
                pageCount--;
            } else {
                progress.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Runs one request. Parameters are built on the UI thread, the response is parsed in the
     * background into list_data, and the results are applied back on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private List<HttpPostUnit> paramsList;

        private JSONArray jArray;
        private JSONObject jobj;
        private String code;
        private String message = null;

        protected void onPreExecute() {
            super.onPreExecute();
            // A page-1 load starts from an empty list and shows the wait dialog. Later pages
            // append with only the footer progress visible.
            if (pageCount == 1) {
                list_data.clear();
                pd.setType(1144);
                pd.show();
            }

            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("companyId", companyId));
            paramsList.add(new HttpPostUnit("catId", catId));
            paramsList.add(new HttpPostUnit("page", "" + pageCount));

            System.out.println("companyId: " + companyId + " catId: " + catId + " page: " + pageCount);

        }

        ;


        @Override
        protected Void doInBackground(Void... params) {
            // A null response leaves message null, which onPostExecute reports as a network
            // failure.
            String requery = comFunction.getDataFromServer("Shop/get_shop_company_tech", paramsList, getActivity());

            System.out.println("==>+requery: " + requery);
            if (requery == null) {
                return null;
            }

            try {

                jobj = new JSONObject(requery);
                // Both keys must be present. code is read before message, so a non-null message in
                // onPostExecute always comes with a non-null code.
                code = jobj.getString("code");
                message = jobj.getString("message");

                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    //返回列表
                    jArray = new JSONArray(jobj.getString("data"));
                    // Each element must carry all five string fields. A missing field throws into
                    // the catch, and rows already added from this page stay in list_data.
                    for (int i = 0; i < jArray.length(); i++) {
                        MessageUnit item = new MessageUnit();
                        item.setId(jArray.getJSONObject(i).getString("id"));
                        item.setTitle(jArray.getJSONObject(i).getString("title"));
                        item.setThumb(jArray.getJSONObject(i).getString("thumb"));
                        item.setDescription(jArray.getJSONObject(i).getString("description"));
                        item.setModule(jArray.getJSONObject(i).getString("module"));
                        list_data.add(item);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        ;


        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that a new load can begin, even from the handlers below.
            getDataTask = null;
            progress.setVisibility(View.GONE);


            if (message != null) {
                // The adapter is reloaded from the whole accumulated list, not just the new page.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();

                    canload = true;
                    tv_load_all.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    if (pageCount == 1) {
                        adapter.clearList();
                        adapter.setList(list_data);
                        adapter.notifyDataSetChanged();
                    }
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);

                    comFunction.toastMsg(message, getActivity());
                } else {
                    // Any other code lowers pageCount so that a retry requests the same page; page
                    // 1 is never lowered.
                    if (pageCount > 1) {
                        pageCount--;
                    }
                    comFunction.toastMsg(message, getActivity());
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link), getActivity());
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            // Closes the pull header however the load ended.
            pullview.onHeaderRefreshComplete();
            super.onPostExecute(result);
        }

        ;

    }


}
