/*
 * Lets the user add a new crop record or edit an existing one: they pick a crop type, an acreage,
 * a province, city and district, and type a detailed address, then submit to the server. Province,
 * city and district names come from a bundled XML asset that is parsed into lookup maps once, in
 * onCreate. Crop types are fetched from the server in the background and shown in a popup. Each
 * choice is stored in a field that the save button's check reads; SubmitTask then posts those
 * fields to the add or edit endpoint, chosen by the static is_edit flag. A successful save returns
 * ADD_CROPS to the caller and closes the screen.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.dialog.DialogPerAdd;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.crops.Crops;
import com.telbetro.yinongbao.popup.crops.PopCroupTypes;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.person.Crop;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.person.CityModel;
import com.telbetro.yinongbao.view.person.DistrictModel;
import com.telbetro.yinongbao.view.person.ProvinceModel;
import com.telbetro.yinongbao.view.person.XmlParserHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks on the five selector buttons; the back and save buttons in the header have
 * their own listeners.
 */
public class AddCropsActivity extends Activity implements View.OnClickListener {

    /**
     * Preferences store that supplies the memberId and token sent with each save; outLogin clears
     * the user from it.
     */
    private SPreferences sp;
    private DialogWait pd;
    private DialogPerAdd dialogPerAdd;
    private GetTypeTask getTypeTask;
    private PopCroupTypes popCroupTypes;
    private SubmitTask submitTask;
    /**
     * Result code passed to setResult after a successful save, so the calling screen can tell that
     * a crop was added or edited.
     */
    public final static int ADD_CROPS = 123;
    private LinearLayout view_add_crop;
    /**
     * Crops from every group after the first returned by the type request; it is passed to the
     * popup's list.
     */
    private List<Crops> list_type;
    /**
     * Crops from the first group returned by the type request; the grid click handler reads this
     * list by position.
     */
    private List<Crops> hotCrops;
    private RelativeLayout rl_back;
    private TextView tv_title, txt_edit;
    /**
     * Filled in onCreate with the screen size, which later sets the width and height of the crop
     * type popup.
     */
    private DisplayMetrics dm;
    private Button btn_add_crop_province, btn_add_crop_city, btn_add_crop_crop,
            btn_add_crop_dist, btn_add_crop_mu;
    private ContainsEmojiEditText edie_add_crop_address;

    /**
     * Static, so the value outlives any one instance. Callers set it before starting the screen.
     * When true, the "data" extra should hold a Crop; if it is missing, onCreate switches to add
     * mode.
     */
    public static boolean is_edit = true;
    private Crop crop;

    /**
     * The order of the init calls matters: the address data must be parsed before initBoder fills
     * in edit-mode values, and the network fetch of crop types starts from inside initBoder.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_add_crop);
        sp = new SPreferences(this);
        hotCrops = new ArrayList<Crops>();
        list_type = new ArrayList<Crops>();
        pd = new DialogWait(this);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In edit mode the crop passed in the "data" extra supplies the values to show and the Id
        // sent with the edit request.
        if (is_edit) {
            crop = (Crop) getIntent().getSerializableExtra("data");
            if (crop == null) {
                is_edit = false;
            }
        }

        initHeader();
        // 初始化地址库
        initProvinceDatas();
        // initProvinceDatas clears the current province, city and district, so initBoder has to
        // run after it; in edit mode initBoder then sets them from the crop, and calling the two
        // in the other order would wipe those values.
        initBoder();
        // Builds the fixed acreage choices; they are read only when the acreage button is clicked.
        initArea();
    }

    private void initBoder() {
        view_add_crop = (LinearLayout) findViewById(R.id.view_add_crop);
        edie_add_crop_address = (ContainsEmojiEditText) findViewById(R.id.edie_add_crop_address);
        btn_add_crop_province = (Button) findViewById(R.id.btn_add_crop_province);
        btn_add_crop_city = (Button) findViewById(R.id.btn_add_crop_city);
        btn_add_crop_dist = (Button) findViewById(R.id.btn_add_crop_dist);
        btn_add_crop_crop = (Button) findViewById(R.id.btn_add_crop_crop);
        btn_add_crop_mu = (Button) findViewById(R.id.btn_add_crop_mu);
        btn_add_crop_province.setOnClickListener(this);
        btn_add_crop_city.setOnClickListener(this);
        btn_add_crop_dist.setOnClickListener(this);
        btn_add_crop_crop.setOnClickListener(this);
        btn_add_crop_mu.setOnClickListener(this);

        // Prefills every field that cheak tests, so an edited crop can be saved again without
        // choosing anything.
        if (is_edit) {
            mCurrentProviceName = crop.getResideprovince();
            mCurrentCityName = crop.getResidecity();
            mCurrentDistrictName = crop.getResidedist();
            detailArea = crop.getAddress();
            cropid = crop.getFid();
            arreaCount = crop.getSize();

            btn_add_crop_crop.setText(crop.getName());
            // The acreage is stored as text, the same form the acreage dialog returns, and is sent
            // unchanged as the "size" parameter.
            btn_add_crop_mu.setText(arreaCount);
            edie_add_crop_address.setText(detailArea);
        }
        // Sets the address button labels and visibility from whatever province, city and district
        // are current, which is all null in add mode.
        setArea();
        // Starts the crop type fetch; until it succeeds popCroupTypes is null, and the crop button
        // does nothing.
        getType();
    }

    // ------------------------------------获取作物类型
    // json:Public/get_wen_menu

    private void getType() {
        // With no Wi-Fi or mobile connection, the type list is never requested and a network toast
        // is shown instead.
        if (comFunction.isWiFi_3G(AddCropsActivity.this)) {
            // getTypeTask is non-null while a fetch is running, which stops a second fetch from
            // starting; onPostExecute sets it back to null.
            if (getTypeTask == null) {
                getTypeTask = new GetTypeTask();
                getTypeTask.execute();
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), AddCropsActivity.this);
        }
    }

    /**
     * Fetches the grouped crop type list, fills hotCrops and list_type off the main thread, and
     * builds the popup when it is done.
     */
    private class GetTypeTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jobj;
        private JSONArray jobj_data;
        private String code, message = null;
        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // The "ishot" = "hot" parameter is the only argument sent with the type request.
            paramsList.add(new HttpPostUnit("ishot", "hot"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This is a blocking network call, which is why it runs in doInBackground.
            String requery = comFunction.getDataFromServer("Public/get_wen_menu",
                    paramsList, AddCropsActivity.this);
            System.out.println("==>requery: " + requery);
            // With no response, message stays null, and onPostExecute treats that as a network
            // failure.
            if (requery == null) {
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                message = jobj.getString("message");
                // On success, "data" is a JSON array of groups; each group has a "letter" and a
                // "letterlist" array of entries with a "name" and "fid".
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jobj_data = new JSONArray(jobj.getString("data"));
                    for (int i = 0; i < jobj_data.length(); i++) {
                        // For example, a group at index 1 with letter "B" and two entries adds two
                        // Crops to list_type, both tagged "B"; entries in the group at index 0 go
                        // to hotCrops instead.
                        JSONArray jobj_list = new JSONArray(jobj_data
                                .getJSONObject(i).getString("letterlist"));
                        for (int j = 0; j < jobj_list.length(); j++) {
                            Crops crop = new Crops(jobj_list.getJSONObject(j)
                                    .getString("name"), jobj_data
                                    .getJSONObject(i).getString("letter"),
                                    jobj_list.getJSONObject(j).getString("fid"));
                            // 第一组为热门作物
                            if (i == 0) {
                                // Group 0 feeds the grid click handler, which indexes hotCrops by
                                // position, so the two must stay in step.
                                hotCrops.add(crop);
                            } else {
                                list_type.add(crop);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A parse error is only logged; any crops added before the failure stay in the
                // lists.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared first so that a later call to getType can start a new fetch.
            getTypeTask = null;
            // message is set only after the response parsed as JSON with a "message" field; a null
            // message means there was no usable response.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The popup spans the full screen width and the screen height less the h_80dp
                    // dimension, and is anchored to view_add_crop.
                    popCroupTypes = new PopCroupTypes(AddCropsActivity.this,
                            hotCrops, list_type, view_add_crop, dm.widthPixels,
                            dm.heightPixels
                                    - getResources().getDimensionPixelOffset(
                                    R.dimen.h_80dp));
                    popCroupTypes
                            .setOnMyGradeItemClickListener(new PopCroupTypes.OnMyGradeItemClickListener() {
                                @Override
                                public void onMyGradeItemClick(
                                        AdapterView<?> view, View v, int position,
                                        long id) {
                                    // Grid positions index hotCrops directly.
                                    cropClick(hotCrops.get(position));
                                }
                            });
                    popCroupTypes
                            .setOnMyListItemClickListener(new PopCroupTypes.OnMyListItemClickListener() {
                                @Override
                                public void onMyListItemClick(AdapterView<?> view,
                                                              View v, int position, long id) {
                                    // List positions are resolved through the popup's own
                                    // getAllCrops list, not list_type, so the index follows
                                    // whatever order the popup displays.
                                    cropClick(popCroupTypes.getAllCrops().get(
                                            position));
                                }
                            });
                } else {
                    comFunction.toastMsg(message, AddCropsActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link),
                        AddCropsActivity.this);
            }
            // The wait dialog is dismissed on every path: success, server error or no response.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    // 解析省市区的XML数据

    private String[] mProvinceDatas;
    // key - 省 value - 市s
    private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    // key - 市 values - 区s
    private Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
    // key - 区 values - 邮编
    private Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
    // 当前省的名称
    private String mCurrentProviceName = null;
    // 当前市的名称
    private String mCurrentCityName = null;
    // 当前区的名称
    private String mCurrentDistrictName = null;
    // 地址
    private List<HashMap<String, String>> list_pro, list_city, list_area;
    // 亩数、作物Id、详细地址
    private String arreaCount = null, cropid = null, detailArea = null;
    // 面积
    private List<HashMap<String, String>> listArea;

    /**
     * 解析省市区的XML数据
     */
    private void initProvinceDatas() {
        // Parses assets/province_data.xml with a SAX handler into three lookups: province names
        // for the first dialog, province to city names, and city to district names. Any failure,
        // including a missing asset, is caught and logged, and list_pro then stays null.
        List<ProvinceModel> provinceList = null;
        AssetManager asset = getAssets();
        try {
            // The stream is closed only after a successful parse; when parse throws, the close
            // call is skipped.
            InputStream input = asset.open("province_data.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            XmlParserHandler handler = new XmlParserHandler();
            parser.parse(input, handler);
            input.close();
            provinceList = handler.getDataList();
            // * 初始化默认选中的省、市、区
            if (provinceList != null && !provinceList.isEmpty()) {
                // Seeds the current names with the first province, city and district; all three
                // are reset to null at the end of the method.
                mCurrentProviceName = provinceList.get(0).getName();
                List<CityModel> cityList = provinceList.get(0).getCityList();
                if (cityList != null && !cityList.isEmpty()) {
                    mCurrentCityName = cityList.get(0).getName();
                    List<DistrictModel> districtList = cityList.get(0)
                            .getDistrictList();
                    mCurrentDistrictName = districtList.get(0).getName();
                }
            }
            // The province array has one slot per parsed province, in XML order, which is also the
            // order the province dialog shows.
            mProvinceDatas = new String[provinceList.size()];
            for (int i = 0; i < provinceList.size(); i++) {
                // * 遍历所有省的数据
                mProvinceDatas[i] = provinceList.get(i).getName();
                List<CityModel> cityList = provinceList.get(i).getCityList();
                // City names are keyed by province name in mCitisDatasMap; the city dialog looks
                // them up with mCurrentProviceName.
                String[] cityNames = new String[cityList.size()];
                for (int j = 0; j < cityList.size(); j++) {
                    // * 遍历省下面的所有市的数据
                    cityNames[j] = cityList.get(j).getName();
                    List<DistrictModel> districtList = cityList.get(j)
                            .getDistrictList();
                    // District names are keyed by the bare city name in mDistrictDatasMap, so a
                    // city name that appears under two provinces keeps the districts of the one
                    // parsed last.
                    String[] distrinctNameArray = new String[districtList
                            .size()];
                    DistrictModel[] distrinctArray = new DistrictModel[districtList
                            .size()];
                    for (int k = 0; k < districtList.size(); k++) {
                        // * 遍历市下面所有区/县的数据
                        DistrictModel districtModel = new DistrictModel(
                                districtList.get(k).getName(), districtList
                                .get(k).getZipcode());
                        // * 区/县对于的邮编，保存到mZipcodeDatasMap
                        mZipcodeDatasMap.put(districtList.get(k).getName(),
                                districtList.get(k).getZipcode());
                        distrinctArray[k] = districtModel;
                        distrinctNameArray[k] = districtModel.getName();
                    }
                    // * 市-区/县的数据，保存到mDistrictDatasMap
                    mDistrictDatasMap.put(cityNames[j], distrinctNameArray);
                }
                // * 省-市的数据，保存到mCitisDatasMap
                mCitisDatasMap.put(provinceList.get(i).getName(), cityNames);
            }
            // Wraps each province name in a map under "title", the key that DialogPerAdd is given
            // for every list in this class.
            list_pro = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < mProvinceDatas.length; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", mProvinceDatas[i]);
                list_pro.add(map);
            }
            // After parsing, nothing is preselected, so the address buttons show their prompt text
            // until the user chooses or initBoder fills them from an edited crop.
            mCurrentProviceName = null;
            mCurrentCityName = null;
            mCurrentDistrictName = null;
        } catch (Throwable e) {
            // Catches Throwable, so parser configuration errors as well as IO and SAX errors are
            // logged here instead of stopping onCreate.
            e.printStackTrace();
        }
    }

    /**
     * Binds the header: back closes the screen without saving, and the right-hand text, labelled
     * "save", runs cheak and then submits.
     */
    private void initHeader() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
        tv_title = (TextView) findViewById(R.id.tv_header_title);
        txt_edit = (TextView) findViewById(R.id.txt_edit);
        txt_edit.setText(getString(R.string.save));
        tv_title.setText(getString(R.string.tv_header_add_crop));

        rl_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is sent unless every required field passes cheak.
                if (cheak()) {
                    submitModifyInfo();
                }

            }
        });

    }

    /**
     * Cancels any save still running before starting a new one, so only the latest task's result
     * reaches onPostExecute.
     */
    private void submitModifyInfo() {
        if (submitTask != null) {
            submitTask.cancel(true);
        }
        submitTask = new SubmitTask();
        submitTask.execute();
    }

    /**
     * Checks the fields in a fixed order (crop, acreage, province, city, district, address) and
     * shows a toast for the first one missing, so only one prompt appears per tap.
     */
    private boolean cheak() {
        if (cropid == null) {
            comFunction.toastMsg("请选择作物", AddCropsActivity.this);
            return false;
        }
        if (arreaCount == null) {
            comFunction.toastMsg("请选择亩数", AddCropsActivity.this);
            return false;
        }
        if (mCurrentProviceName == null) {
            comFunction.toastMsg("请选择省份", AddCropsActivity.this);
            return false;
        }
        if (mCurrentCityName == null) {
            comFunction.toastMsg("请选择城市", AddCropsActivity.this);
            return false;

        }
        if (mCurrentDistrictName == null) {
            comFunction.toastMsg("请选择区域", AddCropsActivity.this);
            return false;
        }
        // The address is read from the text field only here, at save time, and trimmed; input of
        // only spaces trims to "" and is rejected when Regular.stringIsNotEmpty reports it empty.
        detailArea = edie_add_crop_address.getText().toString().trim();
        if (!Regular.stringIsNotEmpty(detailArea)) {
            comFunction.toastMsg("请输入详细地址", AddCropsActivity.this);
            return false;
        }
        return true;
    }

    // -------------------------------------用户添加或编辑作物
    // json:User/add_my_crop, User/edit_my_crop
    private class SubmitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Posts the chosen fields to User/add_my_crop or User/edit_my_crop, depending on is_edit.
         */
        private JSONObject jobj;
        private JSONObject jobj_data;
        private String code, message;
        private List<HttpPostUnit> paramsList;

        @Override
        protected void onPreExecute() {
            // Cleared before each run so that message from an earlier response is not reused.
            message = null;
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            // Parameters are collected here on the main thread, so the values sent are those that
            // stood when the save was tapped.
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("resideprovince", mCurrentProviceName));
            paramsList.add(new HttpPostUnit("residecity", mCurrentCityName));
            paramsList.add(new HttpPostUnit("residedist", mCurrentDistrictName));
            paramsList.add(new HttpPostUnit("address", detailArea));
            paramsList.add(new HttpPostUnit("fid", cropid));
            paramsList.add(new HttpPostUnit("size", arreaCount));
            // Edit requests also send action "edit" and the Id of the crop passed in the intent.
            if (is_edit) {
                paramsList.add(new HttpPostUnit("action", "edit"));
                paramsList.add(new HttpPostUnit("Id", crop.getId()));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String requery;
            // The endpoint is chosen from is_edit again in doInBackground, using the same flag
            // value as the parameters.
            if (is_edit) {
                requery = comFunction.getDataFromServer("User/edit_my_crop", paramsList, AddCropsActivity.this);
            } else {
                requery = comFunction.getDataFromServer("User/add_my_crop", paramsList, AddCropsActivity.this);
            }
            System.out.println("==>+requery: " + requery);
            if (requery == null) {
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    jobj_data = new JSONObject(jobj.getString("data"));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared so that the next save does not try to cancel a task that has already
            // finished.
            submitTask = null;
            if (code != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The result code is set before finish so that the caller receives ADD_CROPS;
                    // the server message is still shown as a toast after the screen closes.
                    setResult(ADD_CROPS, new Intent());
                    finish();
                    comFunction.toastMsg(message, AddCropsActivity.this);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    // A session-expired code clears the stored user and goes to the login flow
                    // through LoginCheck.
                    outLogin();
                } else {
                    comFunction.toastMsg(message, AddCropsActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), AddCropsActivity.this);
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Removes the saved user from preferences before handing off to LoginCheck.outLogin.
     */
    private void outLogin() {
        sp.clearUser();
        LoginCheck.outLogin(this);
    }

    @Override
    public void onClick(View v) {
        // Each address button opens a DialogPerAdd over a list of "title" maps, and its submit
        // callback stores the chosen text and refreshes the labels through setArea.
        switch (v.getId()) {
            case R.id.btn_add_crop_province:
                dialogPerAdd = new DialogPerAdd(AddCropsActivity.this, R.style.dialog,
                        list_pro, "省级");
                dialogPerAdd.show();
                dialogPerAdd
                        .setSumbitClick(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCurrentProviceName = dialogPerAdd.getProvince();
                                // Changing the province clears the city and district, because the
                                // city list is looked up by province and the district list by city
                                // name.
                                mCurrentCityName = null;
                                mCurrentDistrictName = null;
                                setArea();
                                dialogPerAdd.dismiss();
                            }
                        });
                break;
            case R.id.btn_add_crop_city:
                // If no province is chosen, or the name is not in the map, the dialog gets a
                // single empty entry; setArea normally hides this button until a province is set.
                String[] cities = mCitisDatasMap.get(mCurrentProviceName);
                if (cities == null) {
                    cities = new String[]{""};
                }
                list_city = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < cities.length; i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("title", cities[i]);
                    list_city.add(map);
                }
                dialogPerAdd = new DialogPerAdd(AddCropsActivity.this, R.style.dialog,
                        list_city, "市级");
                dialogPerAdd.show();
                dialogPerAdd
                        .setSumbitClick(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Picking a city clears only the district; the province is kept.
                                mCurrentCityName = dialogPerAdd.getProvince();
                                mCurrentDistrictName = null;
                                setArea();
                                dialogPerAdd.dismiss();
                            }
                        });
                break;
            case R.id.btn_add_crop_dist:
                // Districts are looked up by the bare city name; a null result falls back to one
                // empty entry, as for cities.
                String[] areas = mDistrictDatasMap.get(mCurrentCityName);
                if (areas == null) {
                    areas = new String[]{""};
                }
                list_area = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < areas.length; i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("title", areas[i]);
                    list_area.add(map);
                }
                dialogPerAdd = new DialogPerAdd(AddCropsActivity.this, R.style.dialog,
                        list_area, "区级");
                dialogPerAdd.show();
                dialogPerAdd
                        .setSumbitClick(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCurrentDistrictName = dialogPerAdd.getProvince();
                                setArea();
                                dialogPerAdd.dismiss();
                            }
                        });
                break;
            case R.id.btn_add_crop_crop:
                // Before the type fetch succeeds the popup does not exist, so this click does
                // nothing.
                if (popCroupTypes != null) {
                    popCroupTypes.showPopupWindow();
                }
                break;
            case R.id.btn_add_crop_mu:
                // The acreage dialog uses the fixed list built in initArea.
                dialogPerAdd = new DialogPerAdd(AddCropsActivity.this, R.style.dialog,
                        listArea, "亩数");
                dialogPerAdd.show();
                dialogPerAdd
                        .setSumbitClick(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The acreage is updated in the button directly rather than
                                // through setArea, since it is not part of the address chain.
                                arreaCount = dialogPerAdd.getProvince();
                                btn_add_crop_mu.setText(arreaCount);
                                dialogPerAdd.dismiss();
                            }
                        });
                break;
        }
    }

    // --------------------------------------设置地址
    private void setArea() {
        // Shows the province, city and district buttons step by step: city appears once a province
        // is set, and district once a city is set.
        if (mCurrentProviceName == null) {
            btn_add_crop_province.setText(getString(R.string.person_mes_province));
            btn_add_crop_city.setVisibility(View.GONE);
            btn_add_crop_dist.setVisibility(View.GONE);
        } else {
            String addr;
            // Names longer than three characters are cut to three followed by "...": a
            // five-character name shows as its first three characters and "...", while a
            // three-character name is shown in full.
            if (mCurrentProviceName.length() > 3) {
                addr = mCurrentProviceName.substring(0, 3) + "...";
            } else {
                addr = mCurrentProviceName;
            }
            btn_add_crop_province.setText(addr);
            btn_add_crop_city.setVisibility(View.VISIBLE);
            // District is hidden here first; the city branch below shows it again when a city is
            // set, so the order of these two blocks matters.
            btn_add_crop_dist.setVisibility(View.GONE);
        }
        if (mCurrentCityName == null) {
            btn_add_crop_city.setText(getString(R.string.person_mes_city));
            btn_add_crop_dist.setVisibility(View.GONE);
        } else {
            String addr;
            if (mCurrentCityName.length() > 3) {
                addr = mCurrentCityName.substring(0, 3) + "...";
            } else {
                addr = mCurrentCityName;
            }
            btn_add_crop_city.setText(addr);
            // A chosen city is what reveals the district button.
            btn_add_crop_dist.setVisibility(View.VISIBLE);
        }
        if (mCurrentDistrictName == null) {
            btn_add_crop_dist.setText(getString(R.string.person_mes_dist));
        } else {
            String addr;
            if (mCurrentDistrictName.length() > 3) {
                addr = mCurrentDistrictName.substring(0, 3) + "...";
            } else {
                addr = mCurrentDistrictName;
            }
            btn_add_crop_dist.setText(addr);
        }
    }

    // --------------------------------------初始化面积
    private void initArea() {

        // Builds the five acreage choices from string resources, in the order the dialog shows
        // them; the chosen title text is what gets sent as "size".
        listArea = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", getString(R.string.tv_person_info_area_1));
        listArea.add(map);
        map = new HashMap<String, String>();
        map.put("title", getString(R.string.tv_person_info_area_2));
        listArea.add(map);
        map = new HashMap<String, String>();
        map.put("title", getString(R.string.tv_person_info_area_3));
        listArea.add(map);
        map = new HashMap<String, String>();
        map.put("title", getString(R.string.tv_person_info_area_4));
        listArea.add(map);
        map = new HashMap<String, String>();
        map.put("title", getString(R.string.tv_person_info_area_5));
        listArea.add(map);
    }

    // ---------------------------------作物点击事件
    private void cropClick(Crops crops) {
        // The popup's showPopupWindow is called again before the selection is stored.
        popCroupTypes.showPopupWindow();
        cropid = crops.getFid();
        btn_add_crop_crop.setText(crops.getName());
    }

    @Override
    protected void onPause() {
        // peekDecorView returns null if the window has no decor view yet, so the keyboard is
        // hidden only when a view exists to supply a window token.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume, so the analytics session for this screen
        // is closed each time it pauses.
        MobclickAgent.onPause(AddCropsActivity.this);
    }

    @Override
    public void onResume() {
        // Starts the analytics session for this screen; the matching onPause call ends it.
        super.onResume();
        MobclickAgent.onResume(AddCropsActivity.this);
    }
}
