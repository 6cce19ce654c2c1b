/*
 * Aggregates one record of 21 strings and six lists: answerlList of Recentanswer, answers and
 * comments both of KnowledgeAnswersUnit, relations of TextListUnit, and urls and urls_tiny of
 * plain strings. Every setter keeps the reference it is given and every getter returns it. A
 * nested list is therefore shared with whoever set it, and no list is filled or trimmed from
 * another. Strings hold whatever text was set, so any numeric value stays text until a caller
 * parses it.
 */
package com.telbetro.yinongbao.unit.knowledge;

import com.telbetro.yinongbao.unit.TextListUnit;
import java.util.List;

public class KnowledgeUnit {
    private String addtime;
    /**
     * answerlList holds Recentanswer items and is independent of answers; adding to one never
     * changes the other.
     */
    private List<Recentanswer> answerlList;
    /**
     * answers and comments share the element type KnowledgeAnswersUnit but are separate lists, so
     * the type alone does not tell which list an element came from.
     */
    private List<KnowledgeAnswersUnit> answers;
    private String area;
    private String author;
    private String authorid;
    private String avatar;
    private List<KnowledgeAnswersUnit> comments;
    /**
     * comments_count is a separate string, never computed from the comments list, so it can differ
     * from comments.size().
     */
    private String comments_count;
    private String content;
    /**
     * The four crop_ fields are independent strings stored as set, with no check that they agree
     * with each other or with area.
     */
    private String crop_amp;
    private String crop_pattern;
    private String crop_position;
    private String crop_weather;
    private String digest;
    /**
     * fid and tid are separate identifiers; neither is derived from the other or from the nested
     * answers.
     */
    private String fid;
    private String groupname;
    private String linkurl;
    private String name;
    /**
     * relations reuses TextListUnit, so each related item carries only an id, a module and a text.
     */
    private List<TextListUnit> relations;
    /**
     * replies and views are strings, so as text "9" compares greater than "10"; parse them before
     * sorting by value.
     */
    private String replies;
    private String tid;
    private String title;
    private String type;
    /**
     * urls and urls_tiny are separate lists and nothing keeps their lengths equal, so index i in
     * urls_tiny may be missing or may not line up with urls.
     */
    private List<String> urls;
    private List<String> urls_tiny;
    private String views;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public List<Recentanswer> getAnswerlList() {
        return answerlList;
    }

    public void setAnswerlList(List<Recentanswer> answerlList) {
        this.answerlList = answerlList;
    }

    public List<KnowledgeAnswersUnit> getAnswers() {
        return answers;
    }

    public void setAnswers(List<KnowledgeAnswersUnit> answers) {
        this.answers = answers;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorid() {
        return authorid;
    }

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public List<KnowledgeAnswersUnit> getComments() {
        return comments;
    }

    public void setComments(List<KnowledgeAnswersUnit> comments) {
        this.comments = comments;
    }

    public void setComments_count(String comments_count) {
        this.comments_count = comments_count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCrop_amp() {
        return crop_amp;
    }

    public void setCrop_amp(String crop_amp) {
        this.crop_amp = crop_amp;
    }

    public String getCrop_pattern() {
        return crop_pattern;
    }

    public void setCrop_pattern(String crop_pattern) {
        this.crop_pattern = crop_pattern;
    }

    public String getCrop_position() {
        return crop_position;
    }

    public void setCrop_position(String crop_position) {
        this.crop_position = crop_position;
    }

    public String getCrop_weather() {
        return crop_weather;
    }

    public void setCrop_weather(String crop_weather) {
        this.crop_weather = crop_weather;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getLinkurl() {
        return linkurl;
    }

    public void setLinkurl(String linkurl) {
        this.linkurl = linkurl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TextListUnit> getRelations() {
        return relations;
    }

    public void setRelations(List<TextListUnit> relations) {
        this.relations = relations;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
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

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls_tiny() {
        return urls_tiny;
    }

    public void setUrls_tiny(List<String> urls_tiny) {
        this.urls_tiny = urls_tiny;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }
}
