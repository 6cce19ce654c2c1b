/*
 * Holds a record of 18 strings and two lists of picture URL strings. Setters store values as given
 * and getters return the same references, so pic_urls and pic_urls_tiny are shared with the caller
 * that set them and are never copied. Fields such as views, replies, comments_count, digzan, iszan
 * and isfollower are Strings too, so any number or flag among them stays text, and an unset one
 * reads as null.
 */
package com.telbetro.yinongbao.unit.exper;

import java.util.List;

public class FengCaiUnit {
    private String addtime;
    private String attachment;
    private String author;
    private String authorid;
    private String avatar;
    /**
     * comments_count and replies are separate strings; setting one leaves the other as it was.
     */
    private String comments_count;
    private String content;
    private String digzan;
    /**
     * fid, tid, pid and id are four independent identifiers; this class never derives one from
     * another.
     */
    private String fid;
    private String id;
    private String isfollower;
    private String iszan;
    private String name;
    /**
     * pic_urls and pic_urls_tiny are separate lists, and nothing here keeps their sizes or order
     * matched. Index i in one need not line up with index i in the other.
     */
    private List<String> pic_urls;
    private List<String> pic_urls_tiny;
    private String pid;
    /**
     * realname and name are kept apart; neither setter fills the other.
     */
    private String realname;
    private String replies;
    private String tid;
    private String views;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getAuthor() {
        return author;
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

    public void setComments_count(String comments_count) {
        this.comments_count = comments_count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDigzan() {
        return digzan;
    }

    public void setDigzan(String digzan) {
        this.digzan = digzan;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsfollower() {
        return isfollower;
    }

    public void setIsfollower(String isfollower) {
        this.isfollower = isfollower;
    }

    public String getIszan() {
        return iszan;
    }

    public void setIszan(String iszan) {
        this.iszan = iszan;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPic_urls() {
        return pic_urls;
    }

    public void setPic_urls(List<String> pic_urls) {
        this.pic_urls = pic_urls;
    }

    public List<String> getPic_urls_tiny() {
        return pic_urls_tiny;
    }

    public void setPic_urls_tiny(List<String> pic_urls_tiny) {
        this.pic_urls_tiny = pic_urls_tiny;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }
}
