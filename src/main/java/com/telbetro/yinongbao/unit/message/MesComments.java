/*
 * Mutable record of eight strings and one boolean, each with a getter and setter and no logic
 * beyond assignment; the strings start null.
 */
package com.telbetro.yinongbao.unit.message;

public class MesComments {
    private String area;
    private String avatar;
    private String content;
    /**
     * Raw text; nothing here parses or checks it as a date.
     */
    private String creat_at;
    private String id;
    /**
     * Primitive, so it reads false until set rather than null; the getter uses the boolean
     * is-prefix, which gives the name isIs_zan.
     */
    private boolean is_zan;
    /**
     * Held as a string, unlike is_zan, so counting with it needs parsing first.
     */
    private String support;
    private String userid;
    private String username;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreat_at() {
        return creat_at;
    }

    public void setCreat_at(String creat_at) {
        this.creat_at = creat_at;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isIs_zan() {
        return is_zan;
    }

    public void setIs_zan(boolean is_zan) {
        this.is_zan = is_zan;
    }

    public String getSupport() {
        return support;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
