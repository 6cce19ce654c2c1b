/*
 * Holds catid, description, icon, module and name strings with plain getters and setters, no
 * constructor arguments and no validation. Each field starts null and keeps whatever text is set,
 * so icon and module are not checked against any set of known values.
 */
package com.telbetro.yinongbao.unit.hospital;

public class Appmenu {
    private String catid;
    private String description;
    private String icon;
    private String module;
    private String name;

    public String getCatid() {
        return catid;
    }

    public void setCatid(String catid) {
        this.catid = catid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
