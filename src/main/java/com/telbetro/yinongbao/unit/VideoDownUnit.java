/*
 * Serializable record of one video entry: id, title, image URL, URL, size text and a check flag,
 * each kept exactly as given with no validation.
 */
package com.telbetro.yinongbao.unit;

import java.io.Serializable;

public class VideoDownUnit implements Serializable {
    /**
     * Starts false in both constructors and changes only through setCheck.
     */
    private boolean check;
    private String id;
    private String imageUrl;
    private String size;
    private String title;
    private String url;

    public VideoDownUnit() {
    }

    /**
     * Takes id, title, imageUrl and url in that order, which differs from the field order; all
     * four are strings, so swapped arguments still compile. Size stays null and check stays false.
     */
    public VideoDownUnit(String id, String title, String imageUrl, String url) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
