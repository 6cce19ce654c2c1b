/*
 * Serializable record of eleven fields, filled either one by one through setters or in one step
 * from a JSON object. The JSON constructor reads only id, title, description, addtime and thumb,
 * and leaves the other six fields null. The no-argument constructor leaves all eleven null.
 */
package com.telbetro.yinongbao.unit.message;

import java.io.Serializable;
import java.util.List;
import org.json.JSONObject;

public class MessageUnit implements Serializable {
    private String addtime;
    private String description;
    private String id;
    private String introduce;
    private String linkurl;
    private String modelId;
    private String module;
    /**
     * Java serialization of this object succeeds only if the List assigned here is itself
     * serializable.
     */
    private List<String> pic_urls;
    private String tId;
    private String thumb;
    private String title;

    /**
     * Kept alongside the JSON constructor, because declaring any constructor removes the implicit
     * no-argument one.
     */
    public MessageUnit() {
    }

    public MessageUnit(JSONObject json) {
        // optString returns an empty string for an absent key instead of throwing, so these five
        // fields are non-null after this constructor even when the JSON lacks them.
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        addtime = json.optString("addtime");
        thumb = json.optString("thumb");
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setPic_urls(List<String> pic_urls) {
        this.pic_urls = pic_urls;
    }

    public String gettId() {
        return tId;
    }

    public void settId(String tId) {
        this.tId = tId;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
