/*
 * Holds 13 strings, one boolean and three lists of strings, all set and read through plain
 * accessors without copying, so the lists are shared with whoever set them. KnowledgeUnit keeps
 * two lists of this type, answers and comments, so one class serves both there.
 */
package com.telbetro.yinongbao.unit.knowledge;

import java.util.List;

public class KnowledgeAnswersUnit {
    /**
     * add_wenlist, chooList and urls are three separate string lists, with no size or order link
     * kept between them.
     */
    private List<String> add_wenlist;
    private String addtime;
    private String author;
    private String authorid;
    private String avatar;
    private List<String> chooList;
    private String comefrom;
    private String content;
    /**
     * diggtimes is text; a value like "7" has to be parsed before it is incremented.
     */
    private String diggtimes;
    private String groupname;
    private String id;
    /**
     * is_zan is a primitive boolean, so it starts false and can never be null, unlike isbest,
     * which is a String and starts null.
     */
    private boolean is_zan;
    private String isbest;
    /**
     * mid and pid are independent identifiers alongside id; none is derived from another here.
     */
    private String mid;
    private String name;
    private String pid;
    private List<String> urls;

    public List<String> getAdd_wenlist() {
        return add_wenlist;
    }

    public void setAdd_wenlist(List<String> add_wenlist) {
        this.add_wenlist = add_wenlist;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorid() {
        return authorid;
    }

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public List<String> getChooList() {
        return chooList;
    }

    public void setChooList(List<String> chooList) {
        this.chooList = chooList;
    }

    public String getComefrom() {
        return comefrom;
    }

    public void setComefrom(String comefrom) {
        this.comefrom = comefrom;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDiggtimes() {
        return diggtimes;
    }

    public void setDiggtimes(String diggtimes) {
        this.diggtimes = diggtimes;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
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

    public String getIsbest() {
        return isbest;
    }

    public void setIsbest(String isbest) {
        this.isbest = isbest;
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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
