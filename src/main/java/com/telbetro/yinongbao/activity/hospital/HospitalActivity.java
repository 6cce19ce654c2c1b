/*
 * Shows a paged list of hospital entries that can be filtered by area and crop, with
 * pull-to-refresh, loading on scroll to the bottom, and two tab popups. onCreate builds a location
 * string from MainActivity's province, city and town, sets up the header, list and tabs, then
 * starts three background tasks: the area menu, the crop menu and the first data page. GetDataTask
 * posts the page number, area, location and crop flag to the server and collects the parsed rows
 * in list_data, which is then handed to the adapter. The tab popups, the refresh gesture and the
 * scroll listener change the shared fields pageCount, getType, flag, areacity and areaname before
 * calling getData. A non-null getDataTask means a fetch is in flight and blocks any new one.
 */
package com.telbetro.yinongbao.activity.hospital;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.MainActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.adapter.hospital.HospitalAdapter;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.crops.Crops;
import com.telbetro.yinongbao.popup.crops.PopCroupTypes;
import com.telbetro.yinongbao.popup.tab.PopForThree;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.header.CityListUtil;
import com.telbetro.yinongbao.unit.header.GalleryMenu;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.tab.TabEntry;
import com.telbetro.yinongbao.view.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the search icon and as the header-refresh listener of the pull
 * view.
 */
public class HospitalActivity extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener {

    private DisplayMetrics dm;
    private DialogWait pd;

    private ListView listView;

    /**
     * Index 0 is the area tab and index 1 the crop tab, in the order initTab adds them; the popups
     * and the tab click handler depend on those positions.
     */
    private List<TabEntry> listTab = new ArrayList<TabEntry>();
    private PopForThree popCity;
    private PopCroupTypes popCroupTypes;

    /**
     * list_bak is the list the adapter is built with, while list_data gathers rows across pages
     * and is passed to adapter.setList after each reply that sets a message.
     */
    private List<Hospital> list_bak,list_data;
    private HospitalAdapter adapter;

    private PullToRefreshView pullview;
    private View footView;

    private RelativeLayout rl_back;
    private TextView tv_title;

    private List<Crops> hotCrops;//热门作物
    private List<Crops> list_type;//作物种类

    private GetTypeTask getTypeTask;
    private GetDataTask getDataTask;

    private List<GalleryMenu> galleryMenus;//选项菜单
    private LinearLayout lin_view_tab;
    private CityListUtil cityListUtil;

    /**
     * Stays 0 at start, becomes 1 after an area pick and 2 once loadMore runs; GetDataTask shows
     * the wait dialog for every value except 2.
     */
    private int getType = 0;
    private int pageCount = 1;//页面加载的数据页数，用于分页加载数据
    /**
     * lastVisibility and itemCount are written by onScroll and compared when scrolling stops;
     * totalItemCount includes the footer row.
     */
    private int lastVisibility;//最后一个可见项之后的位置
    private int itemCount;
    private View progress;
    private boolean canload;//是否可以加载
    private TextView tv_load_all;
    /**
     * areacity starts as the province and areaname as the city; flag starts empty and later holds
     * the crop name picked in the crop popup.
     */
    private String areacity = "";
    private String areaname = "";
    private String location = "";
    private String flag = "";

    /**
     * The call order matters: initBodyer creates the pull view and adapter that getData uses, and
     * initTab fills listTab before the menu tasks read listTab.get(0) and listTab.get(1).
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_listview_tab);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        pd= new DialogWait(this);
        list_bak = new ArrayList<Hospital>();
        list_data = new ArrayList<Hospital>();
        hotCrops = new ArrayList<Crops>();
        list_type = new ArrayList<Crops>();

        areacity = MainActivity.province;
        areaname = MainActivity.city;
        // Joins province, city and town with commas, skipping the city when it equals the province
        // and skipping an empty town; for example province P, city P and town T give "P,T".
        StringBuffer sb = new StringBuffer();
        sb.append(MainActivity.province);
        if(!MainActivity.province.equals(MainActivity.city)) {
            sb.append(",");
            sb.append(MainActivity.city);
        }
        if(Regular.stringIsNotEmpty(MainActivity.town)){
            sb.append(",");
            sb.append(MainActivity.town);
        }
        location = sb.toString();

        initHeader();
        initBodyer();
        initTab();
        // Unlike getType and getData, the area menu request starts without a network check.
        new GetCityTask().execute();

        getType();
        getData();
    }

    private void initBodyer(){
        pullview = (PullToRefreshView) findViewById(R.id.pullview);
        listView = (ListView) findViewById(R.id.listview);

        // The footer holds the loading spinner and the "all loaded" text, and is added once so
        // that it stays below every page.
        footView = getLayoutInflater().inflate(R.layout.listview_foot, null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // For example, with 20 rows plus the footer, totalItemCount is 21; if row 15 is
                // first and 6 rows are visible, lastVisibility is 21, so stopping the scroll there
                // calls loadMore.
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
        // canload is cleared when the server answers SERVICE_NULL and set again on a
        // SERVICE_SUCCESS reply, so loadMore stops requesting pages past the end.
        canload = true;
        progress = footView.findViewById(R.id.progress);
        tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
        listView.addFooterView(footView);

        // The screen width is passed so the adapter can size its rows.
        adapter = new HospitalAdapter(this,list_bak,dm.widthPixels);
        listView.setAdapter(adapter);

        pullview.setOnHeaderRefreshListener(this);

        findViewById(R.id.img_search).setOnClickListener(this);
    }

    private void initHeader(){
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        tv_title.setText(getString(R.string.tv_header_hospital));
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private List<HttpPostUnit> paramsList;
        private String message = null;
        private JSONObject jobj;
        private String code;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 1 clears list_data so that a refresh or a new filter replaces the rows; later
            // pages append to what is already held. The dialog type differs between the first and
            // later pages.
            if (pageCount == 1) {
                list_data.clear();
                pd.setType(1144);
            } else {
                pd.setType(3344);
            }
            if(getType!=2){
                pd.show();
            }
            // The parameters are built on the UI thread, so doInBackground sends values fixed at
            // start even if the fields change meanwhile; pageCount is converted to a string.
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("page", pageCount+""));
            paramsList.add(new HttpPostUnit("areaname", areaname));
            paramsList.add(new HttpPostUnit("areacity",areacity));
            paramsList.add(new HttpPostUnit("location",location));
            paramsList.add(new HttpPostUnit("flag",flag));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String result = comFunction.getDataFromServer("Mpublic/mpublic_index", paramsList,HospitalActivity.this);
            Log.i("json", "==>sss" + result);
            // A null response returns early with message still null, which onPostExecute treats as
            // a network failure.
            if (result == null) {
                return null;
            }
            // Any JSON error is caught and printed; if it occurs before message is read, message
            // stays null and the network toast follows, otherwise the reply's code decides.
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    ToJson toJson = new ToJson();
                    // A null parse ends the task without adding rows and clears message, so
                    // onPostExecute reports the failure.
                    if (toJson.toHospitalJson(jobj.getString("data")) == null) {
                        message = null;
                        return null;
                    } else {
                        list_data.addAll(toJson.toHospitalJson(jobj.getString("data")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Clearing the task reference first reopens the guard in getData, loadMore and
            // onHeaderRefresh.
            getDataTask = null;
            progress.setVisibility(View.GONE);
            // message is null when there is no response or the reply fails to parse. Both show the
            // network toast.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    canload = true;
                    tv_load_all.setVisibility(View.GONE);
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    adapter.clearList();
                    adapter.setList(list_data);
                    adapter.notifyDataSetChanged();
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, HospitalActivity.this);
                } else {
                    // Undoes the pageCount increment from loadMore so the next scroll asks for the
                    // same page again; page 1 is never lowered.
                    if (pageCount > 1) {
                        pageCount--;
                    }
                    comFunction.toastMsg(message, HospitalActivity.this);
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link), HospitalActivity.this);
            }
            // The refresh header is completed on every path; the dialog is dismissed only when
            // showing, since it is not shown for scroll loads.
            pullview.onHeaderRefreshComplete();
            if (pd.isShowing()){
                pd.dismiss();
            }
            super.onPostExecute(v);
        }
    }

    /**
     * Starts a fetch only with a connection and when none is running; a call made while a fetch
     * runs does nothing. With no connection it ends the refresh animation and shows a toast.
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
    public void onHeaderRefresh(PullToRefreshView view) {
        // While a fetch is running the refresh only ends its animation, leaving pageCount as it is
        // so the running request keeps its page.
        if (getDataTask != null) {
            pullview.onHeaderRefreshComplete();
            return;
        }
        pageCount = 1;
        getData();
    }

    /**
     * pageCount is raised before getData so onPreExecute sends the next page; if no task started,
     * for example with no connection, it goes back, so 3 becomes 4 and returns to 3.
     */
    private void loadMore(){
        if(canload && getDataTask == null){
            getType = 2;
            pageCount++;
            getData();
            if (getDataTask != null) {
                progress.setVisibility(View.VISIBLE);
            } else {
                pageCount--;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the search icon registers this listener; it opens SearchActivity with type
        // FROM_HOSPITAL in the bundle.
        Bundle bundle = new Bundle();
        switch (v.getId()){
            case R.id.img_search:
                bundle.putInt("type", SearchActivity.FROM_HOSPITAL);
                new IntentToOther(this, SearchActivity.class, bundle);
                break;
        }
    }

    /**
     * Uses the same guard as getData: one crop menu request at a time, and only with a connection.
     */
    private void getType() {
        if (comFunction.isWiFi_3G(this)) {
            if (getTypeTask == null) {
                getTypeTask = new GetTypeTask();
                getTypeTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    private class GetTypeTask extends AsyncTask<Void, Void, Void> {
        private List<HttpPostUnit> paramsList;
        private String message = null;
        private JSONArray jobj_data;
        private JSONObject jobj;
        private String code;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task's onPostExecute never dismisses the dialog; it closes when GetDataTask or
            // GetCityTask finishes and finds it showing.
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("ishot","hot"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String result = comFunction.getDataFromServer("Public/get_wen_menu", paramsList,HospitalActivity.this);
            System.out.println("==>requery: " + result);
            if (result == null) {
                return null;
            }
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jobj_data = new JSONArray(jobj.getString("data"));
                    Crops crop;
                    JSONArray letterList;
                    JSONObject letterGroup;
                    // Each group carries a "letter" and a "letterlist" of name/fid entries. Group
                    // 0 fills hotCrops and every later group fills list_type. Crops takes name,
                    // letter, fid.
                    for (int f = 0; f < jobj_data.length(); f++) {
                        letterGroup = jobj_data.getJSONObject(f);
                        letterList = new JSONArray(letterGroup.getString("letterlist"));
                        for (int y = 0; y < letterList.length(); y++) {
                            crop = new Crops(letterList.getJSONObject(y).getString("name"), jobj_data.getJSONObject(f).getString("letter"), letterList.getJSONObject(y).getString("fid"));
                            // With three groups, the entries of group 0 go to hotCrops and those
                            // of groups 1 and 2 are appended to list_type in order.
                            if(f==0){
                                hotCrops.add(crop);
                            }else{
                                list_type.add(crop);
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
        protected void onPostExecute(Void v) {
            getTypeTask = null;
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The popup is anchored under the tab bar and tied to the crop tab; its height
                    // is computed with integer division first, so a 1000-pixel screen gives
                    // 1000/3*2 = 666.
                    popCroupTypes = new PopCroupTypes(HospitalActivity.this,hotCrops,list_type,lin_view_tab,dm.widthPixels,dm.heightPixels/3*2,listTab.get(1));
                    popCroupTypes.setOnMyGradeItemClickListener(new PopCroupTypes.OnMyGradeItemClickListener(){
                        @Override
                        public void onMyGradeItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Grid positions index hotCrops directly.
                            cropClick(hotCrops.get(position));
                        }
                    });
                    popCroupTypes.setOnMyListItemClickListener(new PopCroupTypes.OnMyListItemClickListener(){
                        @Override
                        public void onMyListItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // List positions index popCroupTypes.getAllCrops(), not
                            // list_type.
                            cropClick(popCroupTypes.getAllCrops().get(position));
                        }
                    });
                } else {
                    comFunction.toastMsg(message, HospitalActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), HospitalActivity.this);
            }
            super.onPostExecute(v);
        }
    }

    /**
     * flag becomes the chosen crop name and is sent on the next fetch; the "all" entry puts the
     * default crop label back on the tab. The list restarts at page 1, and getType keeps its
     * earlier value, which decides whether the dialog shows.
     */
    private void cropClick(Crops one){
        popCroupTypes.showPopupWindow();
        flag = one.getName();
        if (getString(R.string.all).equals(flag)) {
            listTab.get(1).getTextView().setText(getString(R.string.label_tab_crop));
        } else {
            listTab.get(1).getTextView().setText(flag);
        }
        pageCount = 1;
        getData();
    }

    /**
     * The Integer result is null when there is no response or the city data parses to null and 0
     * otherwise, but onPostExecute ignores it and decides from message and code.
     */
    private class GetCityTask extends AsyncTask<Void, Void, Integer> {

        private List<HttpPostUnit> paramsList;
        private String message = null;
        private JSONObject jobj;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            paramsList = new ArrayList<HttpPostUnit>();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            String result = comFunction.getDataFromServer("Public/get_area_menu", paramsList,HospitalActivity.this);
            System.out.println("requery: ==>+city:" + result);
            if (result == null) {
                return null;
            }
            try {
                jobj = new JSONObject(result);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    ToJson toJson = new ToJson();
                    if(toJson.toCityJson(jobj.getString("data")) == null){
                        return null;
                    }else{
                        cityListUtil = toJson.toCityJson(jobj.getString("data"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            super.onPostExecute(success);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The area popup spans the full width and half the screen height and is bound
                    // to tab 0.
                    popCity = new PopForThree(HospitalActivity.this,cityListUtil,listTab.get(0),lin_view_tab,dm.widthPixels,dm.heightPixels/2);
                    popCity.setOnMyItemClickListener(new TextAdapter.OnItemClickListener(){
                        @Override
                        public void onItemClick(View view, int position) {
                            // An area pick restarts at page 1 and sets getType to 1 so the wait
                            // dialog shows. areaname is the "title" of the clicked row in the
                            // popup's current list.
                            pageCount = 1;
                            areacity = popCity.getProvince();
                            areaname = (String) ((HashMap) popCity.getCurList().get(position)).get("title");
                            getType = 1;
                            // Label rule: an "all" province restores the default area label, an
                            // "all" city shows the province, otherwise the city; for example
                            // province X with city "all" shows X.
                            if(getResources().getString(R.string.all).equals(areacity)){
                                listTab.get(0).getTextView().setText(getString(R.string.label_tab_area));
                            }else if(getResources().getString(R.string.all).equals(areaname)){
                                listTab.get(0).getTextView().setText(areacity);
                            }else{
                                listTab.get(0).getTextView().setText(areaname);
                            }
                            popCity.showPopupWindow();
                            getData();
                        }
                    });
                } else {
                    comFunction.toastMsg(message, HospitalActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), HospitalActivity.this);
            }
            // Dismisses the wait dialog whatever the outcome, including a dialog shown by the
            // other tasks.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Builds two tabs of equal width (weight 1 each). Their click handlers check for null because
     * the popups exist only after the menu requests succeed.
     */
    private void initTab(){
        galleryMenus = new ArrayList<GalleryMenu>();
        GalleryMenu galleryMenu;
        galleryMenu = new GalleryMenu();
        galleryMenu.setName(getResources().getString(R.string.label_tab_area));
        galleryMenus.add(galleryMenu);
        galleryMenu = new GalleryMenu();
        galleryMenu.setName(getResources().getString(R.string.label_tab_crop));
        galleryMenus.add(galleryMenu);
        lin_view_tab = (LinearLayout) findViewById(R.id.lin_view_tab);
        for(int i=0;i<galleryMenus.size();i++){
            View view = getLayoutInflater().inflate(R.layout.view_tab_center, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1);
            TabEntry tabEntry = new TabEntry(this,view,(TextView)view.findViewById(R.id.txt_tab),(ImageView) view.findViewById(R.id.img_tab));
            tabEntry.getTextView().setText(galleryMenus.get(i).getName());
            lin_view_tab.addView(view,layoutParams);
            listTab.add(tabEntry);
            final int pos = i;
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    switch (pos){
                        case 0:
                            if(popCity!=null){
                                popCity.showPopupWindow();
                            }
                            break;
                        case 1:
                            if(popCroupTypes!=null){
                                popCroupTypes.showPopupWindow();
                            }
                            break;
                    }
                }
            });
        }
        // The first tab label is the city when it is non-empty, otherwise the province when that
        // is non-empty, otherwise the default area label.
        if(!"".equals(areaname)){
            listTab.get(0).getTextView().setText(areaname);
        }else if(!"".equals(areacity)){
            listTab.get(0).getTextView().setText(areacity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics agent's onResume and onPause are called in pairs from the matching
        // lifecycle methods.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
