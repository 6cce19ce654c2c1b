/* Stand-in for the video player SDK's PlayerConfig (not served by any registry): the buffer settings, kept and not used. */
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public int mMaxDelayTime;
    public int mMaxBufferDuration;
    public int mHighBufferDuration;
    public int mStartBufferDuration;
}
