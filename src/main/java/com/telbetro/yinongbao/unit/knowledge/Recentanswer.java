/*
 * Holds four strings with no validation or defaults: each field stays null until its setter runs,
 * and only message and name can be read back through getters.
 */
package com.telbetro.yinongbao.unit.knowledge;

public class Recentanswer {
    private String authorid;
    private String message;
    private String name;
    private String pid;

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
