/*
 * Plain data holder for one expert entry: id, real name, skill, avatar and group name strings plus
 * a choose flag, each read and written through a getter and setter with no checks. choose starts
 * as false and is the only field that is not a String.
 */
package com.telbetro.yinongbao.unit.exper;

public class PriExp {
    private String expertid,realname,skill,avatar,groupname;
    private boolean choose;

    public String getExpertid() {
        return expertid;
    }

    public void setExpertid(String expertid) {
        this.expertid = expertid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }
}
