/*
 * Serializable record of 25 String fields, set and read one by one through plain accessors, with
 * no constructor arguments, checks or derived values. Because every field is a String, any number
 * or flag kept here stays text until a caller parses it. An unset field reads back as null rather
 * than as zero or false.
 */
package com.telbetro.yinongbao.unit.exper;

import java.io.Serializable;

/**
 * Implements Serializable with no declared serialVersionUID, so the runtime computes one from the
 * class's fields and non-private members. Adding, removing or renaming a field changes that value,
 * and instances serialized before the change then fail to deserialize.
 */
public class ExperUnit implements Serializable {
    private String avatar;
    private String company;
    /**
     * digzan and iszan are independent; setting one never changes the other, so code that updates
     * both must call both setters.
     */
    private String digzan;
    private String fengcai;
    /**
     * follower and tofollower are likewise independent strings, with no link between them kept by
     * this class.
     */
    private String follower;
    private String forum;
    private String groupname;
    private String grouptitle;
    private String icon;
    private String id;
    private String identity;
    /**
     * introduce text is stored as given; no trimming or length limit applies.
     */
    private String introduce;
    private String iszan;
    private String linkurl;
    /**
     * mobilestatus and status are separate values; neither setter touches the other field.
     */
    private String mobilestatus;
    private String name;
    /**
     * position is text, so ordering by it compares characters: "10" sorts before "9".
     */
    private String position;
    /**
     * posts and threads are kept apart; this class does not sum or compare them.
     */
    private String posts;
    private String residecity;
    private String skill;
    private String status;
    private String tech;
    private String threads;
    private String tofollower;
    private String username;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDigzan() {
        return digzan;
    }

    public void setDigzan(String digzan) {
        this.digzan = digzan;
    }

    public String getFengcai() {
        return fengcai;
    }

    public void setFengcai(String fengcai) {
        this.fengcai = fengcai;
    }

    public String getFollower() {
        return follower;
    }

    public void setFollower(String follower) {
        this.follower = follower;
    }

    public String getForum() {
        return forum;
    }

    public void setForum(String forum) {
        this.forum = forum;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getIszan() {
        return iszan;
    }

    public void setIszan(String iszan) {
        this.iszan = iszan;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getMobilestatus() {
        return mobilestatus;
    }

    public void setMobilestatus(String mobilestatus) {
        this.mobilestatus = mobilestatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosts() {
        return posts;
    }

    public void setPosts(String posts) {
        this.posts = posts;
    }

    public String getResidecity() {
        return residecity;
    }

    public void setResidecity(String residecity) {
        this.residecity = residecity;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTech() {
        return tech;
    }

    public void setTech(String tech) {
        this.tech = tech;
    }

    public String getThreads() {
        return threads;
    }

    public void setThreads(String threads) {
        this.threads = threads;
    }

    public String getTofollower() {
        return tofollower;
    }

    public void setTofollower(String tofollower) {
        this.tofollower = tofollower;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
