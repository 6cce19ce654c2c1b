/*
 * SAX handler that turns province, city and district start tags into a tree of models. It keeps
 * the latest province and city open, so each child is attached to the parent opened before it. The
 * tree is complete after the parse, and getDataList returns the same list the handler filled.
 */
package com.telbetro.yinongbao.view.person;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析 assets/province_data.xml：province name / city name / district name zipcode
 */
public class XmlParserHandler extends DefaultHandler {

    private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
    private ProvinceModel provinceModel;
    private CityModel cityModel;

    public List<ProvinceModel> getDataList() {
        return provinceList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Elements are matched by qName and any other element is ignored; a missing attribute
        // leaves the matching value null.
        if ("province".equals(qName)) {
            provinceModel = new ProvinceModel();
            provinceModel.setName(attributes.getValue("name"));
            provinceModel.setCityList(new ArrayList<CityModel>());
            provinceList.add(provinceModel);
        } else if ("city".equals(qName)) {
            cityModel = new CityModel();
            cityModel.setName(attributes.getValue("name"));
            cityModel.setDistrictList(new ArrayList<DistrictModel>());
            provinceModel.getCityList().add(cityModel);
        } else if ("district".equals(qName)) {
            cityModel.getDistrictList().add(new DistrictModel(attributes.getValue("name"), attributes.getValue("zipcode")));
        }
    }
}
