/*
 * Name and zipcode of one district, set once through the constructor.
 */
package com.telbetro.yinongbao.view.person;

public class DistrictModel {
    private String name, zipcode;

    public DistrictModel(String name, String zipcode) {
        this.name = name;
        this.zipcode = zipcode;
    }

    public String getName() {
        return name;
    }

    public String getZipcode() {
        return zipcode;
    }
}
