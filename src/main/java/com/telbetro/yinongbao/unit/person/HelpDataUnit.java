/*
 * Groups a catid and a catname with a list of TextListUnit entries. The list reference is stored
 * and returned as given, so changes made through either reference show in both.
 */
package com.telbetro.yinongbao.unit.person;

import com.telbetro.yinongbao.unit.TextListUnit;
import java.util.List;

public class HelpDataUnit {
    private String catid;
    private String catname;
    private List<TextListUnit> h_data;

    public String getCatid() {
        return catid;
    }

    public void setCatid(String catid) {
        this.catid = catid;
    }

    public String getCatname() {
        return catname;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

    public List<TextListUnit> getH_data() {
        return h_data;
    }

    public void setH_data(List<TextListUnit> h_data) {
        this.h_data = h_data;
    }
}
