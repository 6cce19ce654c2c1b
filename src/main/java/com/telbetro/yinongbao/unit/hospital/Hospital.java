/*
 * Serializable record of a HospitalType list plus hotline, introduce, isrecom, linkurl, logo, mid
 * and name strings, each set and read through plain accessors.
 */
package com.telbetro.yinongbao.unit.hospital;

import com.telbetro.yinongbao.helper.hospital.HospitalType;
import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes every non-transient field, including the hospitalTypes list and each
 * element in it. Those elements must be serializable too, or writing an instance throws
 * NotSerializableException. With no serialVersionUID declared, changing the fields changes the
 * computed version.
 */
public class Hospital implements Serializable {
    private List<HospitalType> hospitalTypes;
    private String hotline;
    private String introduce;
    /**
     * isrecom is a String, so any yes/no meaning has to be read from its text.
     */
    private String isrecom;
    private String linkurl;
    private String logo;
    private String mid;
    private String name;

    public List<HospitalType> getHospitalTypes() {
        return hospitalTypes;
    }

    public void setHospitalTypes(List<HospitalType> hospitalTypes) {
        this.hospitalTypes = hospitalTypes;
    }

    public String getHotline() {
        return hotline;
    }

    public void setHotline(String hotline) {
        this.hotline = hotline;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getIsrecom() {
        return isrecom;
    }

    public void setIsrecom(String isrecom) {
        this.isrecom = isrecom;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
