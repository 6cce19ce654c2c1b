/*
 * Holds addtime, message, name and title strings, one per element of ExhibitionDetailUnit's
 * wenlist. addtime is kept as text, so it compares character by character, not as a time.
 */
package com.telbetro.yinongbao.unit.business;

public class ExhibitionWenUnit {
    private String addtime;
    private String message;
    private String name;
    private String title;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
