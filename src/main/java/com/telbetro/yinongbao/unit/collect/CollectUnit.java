/*
 * Holds a record of catid, id, image, introduce, module, position and title strings plus a list of
 * HospitalType values. Values are stored and returned as given, without copying or checks, so the
 * hospitalTypes list is shared with whoever set it, and any field never set stays null.
 */
package com.telbetro.yinongbao.unit.collect;

import com.telbetro.yinongbao.helper.hospital.HospitalType;
import java.util.List;

public class CollectUnit {
    private String catid;
    private List<HospitalType> hospitalTypes;
    private String id;
    private String image;
    private String introduce;
    private String module;
    /**
     * position is a string, so it compares as text, not as a number: "10" sorts before "9".
     */
    private String position;
    private String title;

    public void setCatid(String catid) {
        this.catid = catid;
    }

    public List<HospitalType> getHospitalTypes() {
        return hospitalTypes;
    }

    public void setHospitalTypes(List<HospitalType> hospitalTypes) {
        this.hospitalTypes = hospitalTypes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
