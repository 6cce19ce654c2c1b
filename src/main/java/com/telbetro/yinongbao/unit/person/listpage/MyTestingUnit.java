/*
 * Mutable record of four strings, addtime, id, name and title, each with a getter and setter.
 * Nothing is parsed, so addtime stays text, and all fields start null.
 */
package com.telbetro.yinongbao.unit.person.listpage;

public class MyTestingUnit {
    private String addtime;
    private String id;
    private String name;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
