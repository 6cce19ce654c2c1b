/*
 * Mutable record for one entry, holding ten strings, two ints and two lists, one of them a list of
 * VideoRelation records. catname, duration, favtimes and username are only set here; the rest have
 * getters and setters. Lists are held by reference, and all object fields start null.
 */
package com.telbetro.yinongbao.unit.video;

import java.util.List;

public class VideoUnit {
    private String addtime;
    private String catname;
    /**
     * An int, so it reads 0 until set, while views below is a string that starts null; the two
     * counts need different handling.
     */
    private int comments;
    private String content;
    private String description;
    /**
     * Kept as text; nothing here parses it into a length of time.
     */
    private String duration;
    private int favtimes;
    private String linkurl;
    private List<VideoRelation> listRelation;
    private String thumb;
    private String title;
    /**
     * A plain list with no default entry, so callers that index into it must handle null and
     * empty.
     */
    private List<String> urloptions;
    private String username;
    private String views;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFavtimes(int favtimes) {
        this.favtimes = favtimes;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public List<VideoRelation> getListRelation() {
        return listRelation;
    }

    public void setListRelation(List<VideoRelation> listRelation) {
        this.listRelation = listRelation;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getUrloptions() {
        return urloptions;
    }

    public void setUrloptions(List<String> urloptions) {
        this.urloptions = urloptions;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }
}
