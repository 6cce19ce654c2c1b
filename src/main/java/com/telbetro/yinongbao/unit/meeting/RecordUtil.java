/*
 * Mutable record of eight strings set through setters with no checks. change, dateline, meetname,
 * thumb and title have getters, while count, id and status can only be set here.
 */
package com.telbetro.yinongbao.unit.meeting;

public class RecordUtil {
    private String change;
    /**
     * Held as text rather than a number, so any arithmetic on it needs parsing and must handle
     * non-numeric input.
     */
    private String count;
    /**
     * Raw text, not parsed as a date.
     */
    private String dateline;
    private String id;
    private String meetname;
    private String status;
    private String thumb;
    private String title;

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMeetname() {
        return meetname;
    }

    public void setMeetname(String meetname) {
        this.meetname = meetname;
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
