/*
 * Plays one fixed video URL through an AliPlayer that renders into a SurfaceView, inside a box
 * sized to 16:9 of the screen width. onCreate hides the navigation bar, then calls initData to
 * size the box, initVideo to create the player and attach surface callbacks and listeners, and
 * videoStart to set the source and prepare. The order matters: videoStart uses the player that
 * initVideo creates, and autoplay is switched on before prepare is called. onDestroy stops and
 * releases the player.
 */
package com.telbetro.yinongbao.activity.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;

public class VideoDemoActivity extends Activity {

    private DisplayMetrics dm;
    private AliPlayer aliyunVodPlayer;
    private int hight;

    private String path="http://media.example/Video/sample/d/sample_1.mp4";
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View decorView = getWindow().getDecorView();
        int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;   //隐藏掉虚拟按键
        decorView.setSystemUiVisibility(uiOption);
        // The first setting only hides navigation; whenever the system bars change, for example
        // after a swipe shows them, the full immersive sticky set is applied again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // 系统栏状态变化时重新进入沉浸式全屏
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
        // The layout must be set before initData and initVideo, because both look up views in it.
        setContentView(R.layout.activity_video_demo);
        initData();
        initVideo();
        videoStart();
    }

    private void initData() {
        dm = new DisplayMetrics();
        WindowManager wm = this.getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        // The width is divided by 16 before the multiply, so integer truncation happens first: a
        // 1080 px width gives 1080/16 = 67, then 67*9 = 603, not 607.5.
        hight = dm.widthPixels / 16 * 9;
        // The video group gets the full screen width and the height computed above.
        findViewById(R.id.fl_video_group).setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, hight));
    }

    public void initVideo() {
        // The player is built with the application context rather than this activity.
        aliyunVodPlayer = AliPlayerFactory.createAliPlayer(getApplicationContext());
        surfaceView = (SurfaceView) findViewById(R.id.playview);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player draws only while a surface exists: the holder is attached here,
                // redrawn on size changes, and detached on destroy.
                aliyunVodPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                aliyunVodPlayer.redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                aliyunVodPlayer.setDisplay(null);
            }
        });
        aliyunVodPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
            }
        });
        //错误监听
        aliyunVodPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                // Errors are only logged with their code; nothing is shown to the user.
                Log.i("video","==>code"+errorInfo.getCode());
            }
        });
        //准备成功监听
        aliyunVodPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
            }
        });
        //视频大小改变监听
        aliyunVodPlayer.setOnVideoSizeChangedListener(new IPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
            }
        });
        //首帧显示监听
        aliyunVodPlayer.setOnRenderingStartListener(new IPlayer.OnRenderingStartListener() {
            @Override
            public void onRenderingStart() {

            }
        });
        aliyunVodPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
            }
        });
        //缓冲相关监听
        aliyunVodPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                // 缓冲开始，可以在此处处理缓冲样式的显示
            }

            @Override
            public void onLoadingProgress(int percent, float kbps) {
                // 百分比和当前网速
            }

            @Override
            public void onLoadingEnd() {
                // 缓冲结束，可以在此处处理缓冲样式的隐藏
            }
        });
        aliyunVodPlayer.setOnSeekCompleteListener(new IPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                //移动播放点成功
            }
        });
        aliyunVodPlayer.setOnTrackChangedListener(new IPlayer.OnTrackChangedListener() {
            @Override
            public void onChangedSuccess(TrackInfo trackInfo) {
                //同一个track选中的回调
            }

            @Override
            public void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo) {
                //切换失败
            }
        });
        aliyunVodPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
            }
        });
        aliyunVodPlayer.setOnSnapShotListener(new IPlayer.OnSnapShotListener() {
            @Override
            public void onSnapShot(Bitmap bm, int with, int height) {

            }
        });
        // With autoplay on, playback begins once prepare in videoStart finishes, and no explicit
        // start call is made.
        aliyunVodPlayer.setAutoPlay(true);
    }

    private void videoStart() {
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(path);
        aliyunVodPlayer.setDataSource(urlSource);
        // This must run after initVideo, which creates the player that is used here.
        aliyunVodPlayer.prepare();
    }

    @Override
    protected void onDestroy() {
        // The player is null only if initVideo never ran.
        if (aliyunVodPlayer != null) {
            aliyunVodPlayer.stop();
            aliyunVodPlayer.release();
        }
        super.onDestroy();
    }
}
