/* Stand-in for the video player SDK's InfoCode (not served by any registry). */
package com.aliyun.player.bean;

public enum InfoCode {
    CurrentPosition
}
