/*
 * Mutable record of twelve strings plus two lists, one of TestingItemUnit and one of
 * ListPageProductUnit, so those records nest under one entry. Most fields have a getter and
 * setter; id, teststatus and uid are only set here. Lists are kept by reference, so the getters
 * return the same list that was set, and edits made through either reference are shared.
 */
package com.telbetro.yinongbao.unit.person.listpage;

import java.util.List;

public class TestingUnit {
    private String address;
    private String addtime;
    private String cetu_number;
    private String chufang_expert;
    private String chufang_result;
    private String company;
    private String hl_result;
    private String id;
    /**
     * Null until setItem runs, so callers that iterate it must handle null as well as an empty
     * list.
     */
    private List<TestingItemUnit> item;
    /**
     * Same rule as item: null until set, and held by reference.
     */
    private List<ListPageProductUnit> products;
    /**
     * Stored as text with no check against a fixed set of values.
     */
    private String teststatus;
    private String title;
    /**
     * uid and username are set independently; nothing here keeps them matching.
     */
    private String uid;
    private String username;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getCetu_number() {
        return cetu_number;
    }

    public void setCetu_number(String cetu_number) {
        this.cetu_number = cetu_number;
    }

    public String getChufang_expert() {
        return chufang_expert;
    }

    public void setChufang_expert(String chufang_expert) {
        this.chufang_expert = chufang_expert;
    }

    public String getChufang_result() {
        return chufang_result;
    }

    public void setChufang_result(String chufang_result) {
        this.chufang_result = chufang_result;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getHl_result() {
        return hl_result;
    }

    public void setHl_result(String hl_result) {
        this.hl_result = hl_result;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TestingItemUnit> getItem() {
        return item;
    }

    public void setItem(List<TestingItemUnit> item) {
        this.item = item;
    }

    public List<ListPageProductUnit> getProducts() {
        return products;
    }

    public void setProducts(List<ListPageProductUnit> products) {
        this.products = products;
    }

    public void setTeststatus(String teststatus) {
        this.teststatus = teststatus;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
