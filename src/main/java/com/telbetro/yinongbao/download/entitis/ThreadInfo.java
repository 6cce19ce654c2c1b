/*
 * Holds one download record: the same seven values as a thread_info row, with start, length and
 * finished changeable while a download runs.
 */
package com.telbetro.yinongbao.download.entitis;

public class ThreadInfo {
    /**
     * id maps to the thread_id column.
     */
    private String id, url, img, title;
    /**
     * start is the downloaded length and length is the total, stored in the start and end columns.
     */
    private double start, length;
    /**
     * Stored as an int flag in the finished column.
     */
    private int finished;

    public ThreadInfo(String id, String url, String img, String title, double start, double length, int finished) {
        this.id = id;
        this.url = url;
        this.img = img;
        this.title = title;
        this.start = start;
        this.length = length;
        this.finished = finished;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
