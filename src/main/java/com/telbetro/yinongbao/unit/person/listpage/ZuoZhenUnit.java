/*
 * Mutable record of ten strings and three lists: two lists of strings and one of
 * ListPageProductUnit. id, type and uid have only setters, and every other field has a getter and
 * setter. Lists are held by reference and start null.
 */
package com.telbetro.yinongbao.unit.person.listpage;

import java.util.List;

public class ZuoZhenUnit {
    private String addtime;
    private String chufang_expert;
    private String company;
    private String content;
    private String id;
    /**
     * pic_urls and pic_urls_tiny are separate lists. Nothing here keeps their sizes or order in
     * step, so pairing them by index depends on whoever sets them.
     */
    private List<String> pic_urls;
    private List<String> pic_urls_tiny;
    /**
     * Uses ListPageProductUnit, the same element type as TestingUnit.products.
     */
    private List<ListPageProductUnit> products;
    private String result;
    private String title;
    private String type;
    /**
     * uid and username are set independently, with no check that they match.
     */
    private String uid;
    private String username;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getChufang_expert() {
        return chufang_expert;
    }

    public void setChufang_expert(String chufang_expert) {
        this.chufang_expert = chufang_expert;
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

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getPic_urls() {
        return pic_urls;
    }

    public void setPic_urls(List<String> pic_urls) {
        this.pic_urls = pic_urls;
    }

    public List<String> getPic_urls_tiny() {
        return pic_urls_tiny;
    }

    public void setPic_urls_tiny(List<String> pic_urls_tiny) {
        this.pic_urls_tiny = pic_urls_tiny;
    }

    public List<ListPageProductUnit> getProducts() {
        return products;
    }

    public void setProducts(List<ListPageProductUnit> products) {
        this.products = products;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
