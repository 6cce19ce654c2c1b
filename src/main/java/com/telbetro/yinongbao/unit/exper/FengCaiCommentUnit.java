/*
 * Holds eight strings (addtime, author, authorid, avatar, content, id, name and pid), set and read
 * through plain accessors with no checks. pid and authorid are separate from id, so an instance
 * carries up to three identifiers that this class never compares or links.
 */
package com.telbetro.yinongbao.unit.exper;

public class FengCaiCommentUnit {
    /**
     * addtime is text, so ordering entries by it compares characters, not times.
     */
    private String addtime;
    private String author;
    private String authorid;
    private String avatar;
    private String content;
    private String id;
    private String name;
    private String pid;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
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
}
