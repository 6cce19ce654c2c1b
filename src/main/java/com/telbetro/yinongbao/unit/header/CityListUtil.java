/*
 * Holds province data as a list of string maps and city data as a list of LinkedLists of such
 * maps, with setters and getters that store and return the given list references unchecked.
 */
package com.telbetro.yinongbao.unit.header;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 省市列表数据类
 */

public class CityListUtil {

    private List<HashMap<String, String>> listProvince;
    private List<LinkedList<HashMap<String, String>>> listCity;

    public List<HashMap<String, String>> getListProvince() {
        return listProvince;
    }

    public void setListProvince(List<HashMap<String, String>> listProvince) {
        this.listProvince = listProvince;
    }

    public List<LinkedList<HashMap<String, String>>> getListCity() {
        return listCity;
    }

    public void setListCity(List<LinkedList<HashMap<String, String>>> listCity) {
        this.listCity = listCity;
    }
}
