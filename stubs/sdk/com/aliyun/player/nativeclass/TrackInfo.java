/* Stand-in for the video player SDK's TrackInfo (not served by any registry). */
package com.aliyun.player.nativeclass;

public class TrackInfo {
}
