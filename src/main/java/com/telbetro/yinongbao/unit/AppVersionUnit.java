/*
 * Holds an app version record: release notes, a download URL, a time and a version string, all set
 * one at a time. Time has a setter but no getter.
 */
package com.telbetro.yinongbao.unit;

public class AppVersionUnit {
    private String content;
    private String downloadUrl;
    private String time;
    private String version;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
