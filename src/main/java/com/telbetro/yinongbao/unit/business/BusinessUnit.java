/*
 * Holds a cid, name, logo and introduce text as strings with plain accessors. ExhibitionDetailUnit
 * stores one as its company by reference, so changes made through either reference show up in
 * both.
 */
package com.telbetro.yinongbao.unit.business;

public class BusinessUnit {
    private String cid;
    private String introduce;
    private String logo;
    private String name;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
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
