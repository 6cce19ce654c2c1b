/*
 * Holds id, thumb and title strings, each with a getter and setter. It implements ThumbItem, so it
 * can stand in wherever that interface is accepted.
 */
package com.telbetro.yinongbao.unit.video;

import com.telbetro.yinongbao.unit.ThumbItem;

public class VideoRelation implements ThumbItem {
    private String id;
    private String thumb;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
