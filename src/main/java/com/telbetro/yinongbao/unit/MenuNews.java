/*
 * Holds a news category's id and name plus a red flag; the flag stays false until setRed is
 * called.
 */
package com.telbetro.yinongbao.unit;

public class MenuNews {
    private String catid;
    private String catname;
    private boolean red;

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

    public boolean isRed() {
        return red;
    }

    public void setRed(boolean red) {
        this.red = red;
    }
}
