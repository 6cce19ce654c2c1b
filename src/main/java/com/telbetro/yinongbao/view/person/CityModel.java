/*
 * A city's name and its list of districts; XmlParserHandler creates each one with an empty list
 * and fills it while parsing.
 */
package com.telbetro.yinongbao.view.person;

import java.util.List;

public class CityModel {
    private List<DistrictModel> districtList;
    private String name;

    public List<DistrictModel> getDistrictList() {
        return districtList;
    }

    public void setDistrictList(List<DistrictModel> districtList) {
        this.districtList = districtList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
