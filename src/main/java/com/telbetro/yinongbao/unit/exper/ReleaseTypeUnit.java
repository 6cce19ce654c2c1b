/*
 * Pairs a fid string with a name string through plain accessors; both stay null until set.
 */
package com.telbetro.yinongbao.unit.exper;

public class ReleaseTypeUnit {
    private String fid;
    private String name;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
