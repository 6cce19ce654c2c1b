/*
 * Holds replies, subject and tid strings with plain accessors. replies is text, not a number, so
 * it must be parsed before any counting or numeric sort.
 */
package com.telbetro.yinongbao.unit.hospital;

public class HosiAnswer {
    private String replies;
    private String subject;
    private String tid;

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
