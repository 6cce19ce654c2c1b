/*
 * Mutable record of six strings, each with a getter and setter and no other behavior; all fields
 * start null until set.
 */
package com.telbetro.yinongbao.unit.person.listpage;

public class MyZuoZhenUnit {
    /**
     * Stored as text; nothing here parses it as a date.
     */
    private String addtime;
    private String company;
    private String content;
    private String id;
    private String title;
    /**
     * Free text; nothing here restricts it to known values or maps it to a constant.
     */
    private String type;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
