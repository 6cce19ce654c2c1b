/*
 * Builds a three-column province, city and district picker from a bundled XML file that is parsed
 * with SAX into ProvinceModel objects. Each column shows a list of single-entry title maps through
 * a TextAdapter styled by DialogCity.newAdapter. Tapping a province refills the city column and
 * cascades to its first city, and that city refills the district column and preselects its first
 * district. proIndex links the two steps, so choosePro must run before chooseCity. The chosen
 * names live in three fields that the caller reads through the getters, usually from its submit
 * listener.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.view.person.CityModel;
import com.telbetro.yinongbao.view.person.DistrictModel;
import com.telbetro.yinongbao.view.person.ProvinceModel;
import com.telbetro.yinongbao.view.person.XmlParserHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 省、市、区三级选择，数据来自 assets/province_data.xml。默认选中第一个省的第一个市和区；
 * 市下没有区时区名为空。确定按钮的事件由 setSumbitClick 设置。
 */
public class CityDialog extends Dialog {

    private Button btn_submit;
    private TextAdapter adapterPro, adapterCity, adapterDist;

    /**
     * Stays an empty list when parsing fails or yields null, so every column then shows nothing.
     */
    private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
    /**
     * Each row is a map with the single key "title"; the three lists are handed to the adapters
     * once, then cleared and refilled in place.
     */
    private List<HashMap<String, String>> listPro = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> listCity = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> listDist = new ArrayList<HashMap<String, String>>();

    /**
     * Index of the chosen province; chooseCity reads it to find the city list, so every city tap
     * relies on choosePro having set it.
     */
    private int proIndex = 0;
    /**
     * Empty strings until something is chosen, and reset to empty when a level has no entries.
     */
    private String mCurrentProviceName = "", mCurrentCityName = "", mCurrentDistrictName = "";

    public CityDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_city);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Any failure while opening or parsing the asset, even an Error, is only printed, and the
        // dialog still opens.
        try {
            InputStream input = context.getAssets().open("province_data.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            XmlParserHandler handler = new XmlParserHandler();
            parser.parse(input, handler);
            input.close();
            // The null check keeps the empty default list, so the loop below and isEmpty never see
            // null.
            if (handler.getDataList() != null) {
                provinceList = handler.getDataList();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        for (ProvinceModel p : provinceList) {
            listPro.add(map(p.getName()));
        }

        // Sharing DialogCity's adapter factory gives this picker the same row drawables, text size
        // and colours.
        adapterPro = DialogCity.newAdapter(context, listPro);
        adapterCity = DialogCity.newAdapter(context, listCity);
        adapterDist = DialogCity.newAdapter(context, listDist);
        ((ListView) findViewById(R.id.list_dlg_one)).setAdapter(adapterPro);
        ((ListView) findViewById(R.id.list_dlg_two)).setAdapter(adapterCity);
        ((ListView) findViewById(R.id.list_dlg_three)).setAdapter(adapterDist);

        adapterPro.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                choosePro(position);
            }
        });
        adapterCity.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                chooseCity(position);
            }
        });
        adapterDist.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A district tap only records the name; it changes no list.
                mCurrentDistrictName = listDist.get(position).get("title");
            }
        });
        // With no provinces there is no default selection and all three names stay empty.
        if (!provinceList.isEmpty()) {
            choosePro(0);
        }
    }

    /**
     * Wraps a name as a row map under "title", the key the district listener reads back.
     */
    private HashMap<String, String> map(String title) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("title", title);
        return m;
    }

    /**
     * Sets proIndex first because chooseCity, called at the end, reads it. Cities are rebuilt from
     * the chosen province; a null city list leaves the column empty.
     */
    private void choosePro(int position) {
        proIndex = position;
        mCurrentProviceName = provinceList.get(position).getName();
        adapterPro.setSelectedPosition(position);
        listCity.clear();
        List<CityModel> cities = provinceList.get(position).getCityList();
        if (cities != null) {
            for (CityModel c : cities) {
                listCity.add(map(c.getName()));
            }
        }
        // Clearing the names here makes a province without cities report empty city and district
        // names instead of keeping the previous ones.
        mCurrentCityName = "";
        mCurrentDistrictName = "";
        listDist.clear();
        adapterDist.notifyDataSetChanged();
        // With no cities the city adapter is refreshed here; otherwise chooseCity(0) selects the
        // first city.
        if (listCity.isEmpty()) {
            adapterCity.notifyDataSetChanged();
        } else {
            chooseCity(0);
        }
    }

    private void chooseCity(int position) {
        // Only rows built from a non-null city list can be tapped, so getCityList is not null on
        // this path.
        CityModel c = provinceList.get(proIndex).getCityList().get(position);
        mCurrentCityName = c.getName();
        adapterCity.setSelectedPosition(position);
        listDist.clear();
        List<DistrictModel> dists = c.getDistrictList();
        if (dists != null) {
            for (DistrictModel d : dists) {
                listDist.add(map(d.getName()));
            }
        }
        // With districts "A" and "B" the name becomes "A" and row 0 is selected; with none it
        // becomes "".
        if (listDist.isEmpty()) {
            mCurrentDistrictName = "";
            adapterDist.notifyDataSetChanged();
        } else {
            mCurrentDistrictName = listDist.get(0).get("title");
            adapterDist.setSelectedPosition(0);
        }
    }

    /**
     * The dialog does not close itself on submit; the listener decides, and can read the three
     * names.
     */
    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }

    public String getmCurrentProviceName() {
        return mCurrentProviceName;
    }

    public String getmCurrentCityName() {
        return mCurrentCityName;
    }

    public String getmCurrentDistrictName() {
        return mCurrentDistrictName;
    }
}
