/*
 * Exposes a HospitalType list and six strings through getters, but only status has a setter, so
 * status is the only field this class lets callers change. The other fields stay null unless
 * filled by means outside these accessors. getHospitalTypes returns the stored list itself, not a
 * copy.
 */
package com.telbetro.yinongbao.unit.hospital;

import com.telbetro.yinongbao.helper.hospital.HospitalType;
import java.util.List;

public class HosiMainPageUnit {
    private List<HospitalType> hospitalTypes;
    private String introduce;
    private String isrecom;
    private String logo;
    private String mid;
    private String name;
    private String status;

    public List<HospitalType> getHospitalTypes() {
        return hospitalTypes;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getIsrecom() {
        return isrecom;
    }

    public String getLogo() {
        return logo;
    }

    public String getMid() {
        return mid;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
