/*
 * Aggregates a detail record: scalar id, title, thumb, introduce text and linkurl, a BusinessUnit
 * company, a caselist of TextListUnit, a list of picture URL strings and a wenlist of
 * ExhibitionWenUnit. Every setter stores the given reference and every getter returns it, with no
 * copying. A list changed by a caller after it was set is therefore seen by later readers, and a
 * list that was never set stays null.
 */
package com.telbetro.yinongbao.unit.business;

import com.telbetro.yinongbao.unit.TextListUnit;
import java.util.List;

public class ExhibitionDetailUnit {
    private List<TextListUnit> caselist;
    private BusinessUnit company;
    private String id;
    private String introduce;
    private String linkurl;
    /**
     * Holds plain URL strings rather than wrapped objects; an empty list and null are both
     * possible and are not told apart here.
     */
    private List<String> pic_urls;
    private String thumb;
    private String title;
    private List<ExhibitionWenUnit> wenlist;

    public List<TextListUnit> getCaselist() {
        return caselist;
    }

    public void setCaselist(List<TextListUnit> caselist) {
        this.caselist = caselist;
    }

    public BusinessUnit getCompany() {
        return company;
    }

    public void setCompany(BusinessUnit company) {
        this.company = company;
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

    public List<ExhibitionWenUnit> getWenlist() {
        return wenlist;
    }

    public void setWenlist(List<ExhibitionWenUnit> wenlist) {
        this.wenlist = wenlist;
    }
}
