/*
 * Holds addtime, id, replynum and title strings with plain accessors. replynum is text rather than
 * an int, so a count such as "12" must be parsed before arithmetic and sorts as text.
 */
package com.telbetro.yinongbao.unit.exper;

public class BlogUnit {
    private String addtime;
    private String id;
    private String replynum;
    private String title;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReplynum() {
        return replynum;
    }

    public void setReplynum(String replynum) {
        this.replynum = replynum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
