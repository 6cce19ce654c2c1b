/*
 * Plain holder for one item with an id, an icon, a name and a status kept as a string, each with a
 * getter and a setter; nothing is checked.
 */
package com.telbetro.yinongbao.unit;

public class ChooseAttention {
    private String fid;
    private String icon;
    private String name;
    private String status;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
