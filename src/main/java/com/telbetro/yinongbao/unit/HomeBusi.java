/*
 * Plain holder for one home-screen business entry with logo, mid, module and title strings, all
 * read and written through paired getters and setters without checks.
 */
package com.telbetro.yinongbao.unit;

public class HomeBusi {
    private String logo;
    private String mid;
    private String module;
    private String title;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
