/*
 * Holds an id, a module and a text string through plain getters and setters with no checks, so any
 * field that is never set reads back as null.
 */
package com.telbetro.yinongbao.unit;

public class TextListUnit {
    private String id;
    private String module;
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
