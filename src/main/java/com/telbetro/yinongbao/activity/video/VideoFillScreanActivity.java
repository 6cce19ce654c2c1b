/*
 * Plays the single URL passed in the "url" extra with SuperVideoPlayer in full-screen landscape.
 * The playback position is written to SPreferences under "mPosition" in onPause and read back in
 * onResume to seek before playing on. A fresh launch, without saved state, zeroes that value
 * first. The page closes when the player reports a page switch or the end of playback, when back
 * is tapped while unlocked, or at once with a toast if the URL is empty.
 */
package com.telbetro.yinongbao.activity.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.view.video.view.MediaController;
import com.telbetro.yinongbao.view.video.view.SuperVideoPlayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放
 */

public class VideoFillScreanActivity extends Activity {
    private SuperVideoPlayer mSuperVideoPlayer;
    private String path="";
    private List<String> urls;
    private SPreferences isPreferences;
    private long mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_fillscrean);
        isPreferences=new SPreferences(VideoFillScreanActivity.this);
        // A new opening starts at the beginning; only a pause/resume of this page seeks back.
        if (savedInstanceState == null) {
            isPreferences.updateSp("mPosition",0L);
        }
        urls = new ArrayList<>();
        mSuperVideoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);
        mSuperVideoPlayer.setActivity(this);
        mSuperVideoPlayer.setPageType(MediaController.PageType.EXPAND);
        mSuperVideoPlayer.setAutoHideController(true);
        mSuperVideoPlayer.forceLandscapeMode();
        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
        mSuperVideoPlayer.getImg_back().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon closes the page only while the player is unlocked.
                if(mSuperVideoPlayer.isUnLock()){
                    finish();
                }
            }
        });
        initBodyer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(VideoFillScreanActivity.this);
        // Saved under the one "mPosition" key; onCreate clears it, so it is only used when this
        // page resumes.
        mPosition = mSuperVideoPlayer.getCurrentPosition();
        isPreferences.updateSp("mPosition",mPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(VideoFillScreanActivity.this);
        // A stored 0 means no seek, so playback continues from where the player is.
        mPosition=isPreferences.getSp().getLong("mPosition",0);
        if (mPosition > 0) {
            mSuperVideoPlayer.seekTo((int) mPosition);
        }
        // The player resumes after the optional seek, on the first resume as well as on later
        // ones.
        mSuperVideoPlayer.goOnPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The position last recorded in onPause is written again before the player is closed.
        isPreferences.updateSp("mPosition",mPosition);
        mSuperVideoPlayer.close();
    }

    private void initBodyer() {
        initVideo();
    }

    /**
     * 初始化video
     */
    private void initVideo() {
        // If reading the extra throws, path keeps its empty initial value.
        try {
            path=getIntent().getStringExtra("url");
        }catch (Exception e){

        }
        // With a URL, the list is refilled with only that entry; otherwise the user gets a toast
        // and the page closes.
        if (Regular.stringIsNotEmpty(path)){
            urls.clear();
            urls.add(path);
            mSuperVideoPlayer.startPlay(urls, 2); // 开始播放
        }else {
            comFunction.toastMsg(getString(R.string.toast_video_null),VideoFillScreanActivity.this);
            finish();
        }
    }

    /**
     * Both player events close this page: leaving the expanded page type and reaching the end of
     * playback.
     */
    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {

        @Override
        public void onSwitchPageType() {
            finish();
        }

        @Override
        public void onPlayFinish() {
            finish();
        }
    };
}
