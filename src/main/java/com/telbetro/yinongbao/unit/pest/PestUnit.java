/*
 * Mutable record of six strings and two lists. It implements ThumbItem, so it can be passed
 * wherever that interface is expected. Every field has a getter and setter except updatetime,
 * which is only set. Lists are held by reference and start null.
 */
package com.telbetro.yinongbao.unit.pest;

import com.telbetro.yinongbao.unit.ThumbItem;
import com.telbetro.yinongbao.unit.business.ExhibitionUnit;
import java.util.List;

public class PestUnit implements ThumbItem {
    private String id;
    private String introduce;
    private String linkurl;
    /**
     * thumb is a single string while pic_urls is a list, and nothing here ties the two together.
     */
    private List<String> pic_urls;
    /**
     * Holds ExhibitionUnit records from another package rather than a type of its own.
     */
    private List<ExhibitionUnit> products;
    private String thumb;
    private String title;
    private String updatetime;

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

    public List<String> getPic_urls() {
        return pic_urls;
    }

    public void setPic_urls(List<String> pic_urls) {
        this.pic_urls = pic_urls;
    }

    public List<ExhibitionUnit> getProducts() {
        return products;
    }

    public void setProducts(List<ExhibitionUnit> products) {
        this.products = products;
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

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
