/* Stand-in for the video player SDK's ErrorInfo (not served by any registry): why a source could not be played. */
package com.aliyun.player.bean;

public class ErrorInfo {
    private final int code;

    public ErrorInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
