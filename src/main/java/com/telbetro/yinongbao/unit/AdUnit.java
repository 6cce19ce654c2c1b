/*
 * Plain holder for one advertisement record, filled through setters. Category id and modelid can
 * only be set, while id, image URL, module and name can be both set and read; nothing is checked
 * or converted.
 */
package com.telbetro.yinongbao.unit;

public class AdUnit {
    private String catId;
    private String id;
    private String imageUrl;
    private String modelid;
    private String module;
    private String name;

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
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
