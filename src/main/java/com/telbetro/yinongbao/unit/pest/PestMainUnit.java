/*
 * Groups a catId and a catName with a list of PestUnit records. The list is held by reference and
 * starts null, and the class has no logic beyond assignment.
 */
package com.telbetro.yinongbao.unit.pest;

import java.util.List;

public class PestMainUnit {
    private String catId;
    private String catName;
    private List<PestUnit> picturelist;

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public List<PestUnit> getPicturelist() {
        return picturelist;
    }

    public void setPicturelist(List<PestUnit> picturelist) {
        this.picturelist = picturelist;
    }
}
