/*
 * Mutable record of nine strings filled through setters, with no constructor logic, validation or
 * conversion; every field starts null, and all but id can be read back through a getter.
 */
package com.telbetro.yinongbao.unit.meeting;

public class MeetingUtil {
    private String codestatus;
    private String content;
    private String description;
    private String id;
    private String linkurl;
    /**
     * Kept as raw text; nothing here parses it as a time, so sorting or comparing entries by it
     * needs conversion first.
     */
    private String starttime;
    /**
     * status and codestatus are separate strings that this class neither interprets nor keeps in
     * step with each other.
     */
    private String status;
    private String thumb;
    private String title;

    public String getCodestatus() {
        return codestatus;
    }

    public void setCodestatus(String codestatus) {
        this.codestatus = codestatus;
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

    public void setId(String id) {
        this.id = id;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
}
