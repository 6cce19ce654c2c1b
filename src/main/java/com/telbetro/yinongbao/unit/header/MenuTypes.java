/*
 * Node of a recursive tree: catid and catname strings plus a types_2 list of further MenuTypes.
 * For example, GalleryMenu to a types_1 node to a types_2 node gives three levels, and nothing
 * here limits the depth.
 */
package com.telbetro.yinongbao.unit.header;

import java.util.List;

public class MenuTypes {
    private String catid;
    private String catname;
    private List<MenuTypes> types_2;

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

    public List<MenuTypes> getTypes_2() {
        return types_2;
    }

    public void setTypes_2(List<MenuTypes> types_2) {
        this.types_2 = types_2;
    }
}
