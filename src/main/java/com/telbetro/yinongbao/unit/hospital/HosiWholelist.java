/*
 * Holds linkid, logo and name strings with plain getters and setters and no checks, so each field
 * reads back exactly as set, or null.
 */
package com.telbetro.yinongbao.unit.hospital;

public class HosiWholelist {
    private String linkid;
    private String logo;
    private String name;

    public String getLinkid() {
        return linkid;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
