/*
 * Wraps a native URL video player in a RelativeLayout that inflates its own layout, binds the
 * player's output to a SurfaceView and drives a MediaController overlay. Playback begins in
 * startPlay; loadAndPlay sets the source and prepares it, then startPlayVideo starts and
 * optionally seeks. A once-per-second Timer posts messages to a main-thread Handler, which
 * refreshes the time text and progress bar from curtime; the player's CurrentPosition info events
 * keep curtime current. Touches on the surface show or hide the controls, double taps pause or
 * resume, and horizontal drags seek. The unLock flag gates double taps, drags and every controller
 * callback, and the host learns of page switches and completion through VideoPlayCallbackImpl.
 */
package com.telbetro.yinongbao.view.video.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.view.video.view.MediaController.MediaControlImpl;
import com.telbetro.yinongbao.view.video.view.MediaController.PageType;
import com.telbetro.yinongbao.view.video.view.MediaController.PlayState;
import com.telbetro.yinongbao.view.video.view.MediaController.ProgressState;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  视频播放控件
 */

public class SuperVideoPlayer extends RelativeLayout {

    /**
     * Minimum horizontal distance in pixels between the down event and a later event before a drag
     * counts as a seek.
     */
    private static final int FLING_MIN_DISTANCE = 10;//移动最小距离
    /**
     * Compared with a strict greater-than, so any non-zero velocity or scroll distance passes.
     */
    private static final int FLING_MIN_VELOCITY = 0;// 移动最小速度
    /**
     * Position captured when the user switches lines; it becomes the start position of the new
     * line.
     */
    private long choose_time;//选择线路时间
    /**
     * When true, completion shows the replay panel. initView sets it to true.
     */
    private boolean again;//是否再次播放

    /**
     * Created once in initView and released in close; nothing here creates another, so close must
     * be the last playback call.
     */
    private AliPlayer aliyunVodPlayer;
    /**
     * Index into urls of the line now playing; startPlay resets it to 0, and replay, retry and
     * line switching all read it.
     */
    private int chooseUrl;
    /**
     * Set by startPlay; conChooseType(true) reads its size, so startPlay must run first.
     */
    private List<String> urls;
    /**
     * Button labels for the line buttons; three entries, which is why at most three buttons are
     * built.
     */
    private String[] typeNames;
    /**
     * Labels shown on the controller for the chosen line, indexed by chooseUrl.
     */
    private String[] typeNameChooses;
    /**
     * Number of line buttons built: the smaller of urls.size() and 3.
     */
    private int chooseSize;
    /**
     * Button currently highlighted, restyled back to white when another line is chosen.
     */
    private TextView textView_choose;
    private LinearLayout lin_video_choose;
    /**
     * Last known position, in the same unit as getDuration; set by seeks and by CurrentPosition
     * info events, and read by the periodic update.
     */
    private long curtime;//当前视频播放时间

    /**
     * Last percent from onLoadingProgress, passed to the controller as the buffered amount.
     */
    int loadProgress;//缓存进度

    /**
     * False until the first error retry; after that, retries resume at curtime instead of 0.
     */
    private boolean played;//是否播放过
    private View lin_video_again;//再播一次View

    private Context mContent;
    private View lin_video_times, lin_video_error;//视频快进；失败
    private TextView text_video_error, text_video_times;
    private ImageView img_video_times,img_lock, img_back;
    /**
     * Null while stopped; startPlayVideo creates a timer only when this is null.
     */
    private Timer mUpdateTimer;
    /**
     * Must be set through setActivity before conChooseType(true) or any scroll gesture, since both
     * dereference it.
     */
    private Activity activity;

    private SurfaceView surfaceView;

    private View mProgressBarView;

    /**
     * Message codes handled by mHandler: one delayed hide message and one update message per timer
     * tick.
     */
    private final int MSG_HIDE_CONTROLLER = 10;
    private final int MSG_UPDATE_PLAY_TIME = 11;


    private MediaController mMediaController;
    /**
     * Mirrors the controller's page type and decides whether the back and lock buttons are shown.
     */
    private PageType mCurrPageType = PageType.SHRINK; // 播放器页面模式：默认为缩小模式

    /**
     * When false, resetHideTimer does nothing, so the controls stay until the user toggles them.
     */
    private boolean mAutoHideController = true; // 是否自动隐藏控制界面

    /**
     * Called without a null check on completion and on page switch, so it must be set before
     * either can happen.
     */
    private VideoPlayCallbackImpl mVideoPlayCallback; // 视频播放回调
    /**
     * Starts true and is toggled by the lock button; when false, double taps, drags and controller
     * callbacks are ignored and the seek bar is disabled.
     */
    private boolean unLock;//是否解锁
    /**
     * Read only by startPlayVideo, which sets it to 2 afterwards, so the Wi-Fi condition applies
     * only to the first load after startPlay.
     */
    private int type;//1：仅在wifi下自动开始播放
    /**
     * Decides whether the play button and double tap pause or resume.
     */
    private boolean playing;//是否正在播放

    public View getmProgressBarView() {
        return mProgressBarView;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setAgain(boolean again) {
        this.again = again;
    }

    /**
     * Tells the controller whether line choice is offered; when true it also builds the label
     * arrays and the buttons, so setActivity and startPlay must have run.
     */
    public void conChooseType(boolean b) {
        mMediaController.setCanChooseType(b);
        if (b) {
            typeNames = new String[]{activity.getString(R.string.txt_video_type_choose_01), activity.getString(R.string.txt_video_type_choose_02), activity.getString(R.string.txt_video_type_choose_03)};
            typeNameChooses = new String[]{activity.getString(R.string.txt_video_type_choose_media_01), activity.getString(R.string.txt_video_type_choose_media_02), activity.getString(R.string.txt_video_type_choose_media_03)};
            initChooseBtn();
        }
    }

    /**
     * 快进或者快退到xx秒
     *
     * @param curtime
     */
    public void seekTo(long curtime) {
        // curtime is stored at once so the time text is correct before the next position event
        // arrives.
        this.curtime = curtime;
        aliyunVodPlayer.seekTo(curtime);
        updatePlayTime();

    }
    //获取当前已经播放的时间
    public  int getCurrentPosition(){
      // Returns the cached position truncated to int; the player itself is not queried.
      return (int)curtime;
    }

    public void setVideoPlayCallback(VideoPlayCallbackImpl callback) {
        mVideoPlayCallback = callback;
    }

    /**
     * 设置播放页面类型
     *
     * @param pageType
     */
    public void setPageType(PageType pageType) {
        mMediaController.setPageType(pageType);
        mCurrPageType = pageType;
        setImg_back();
    }

    /**
     * SHRINK shows back and hides lock; EXPAND shows lock and leaves the back button's visibility
     * as it was.
     */
    private void setImg_back() {
        if (mCurrPageType == PageType.SHRINK) {
            img_back.setVisibility(VISIBLE);
            img_lock.setVisibility(GONE);
        } else {
            img_lock.setVisibility(VISIBLE);
        }
    }


    /**
     * The back button is hidden only in EXPAND, so in SHRINK it stays visible while the controls
     * are hidden.
     */
    private void hidFullView() {
        if (mCurrPageType == PageType.EXPAND) {
            img_back.setVisibility(GONE);
        }
        img_lock.setVisibility(GONE);
        mMediaController.setVisibility(GONE);
    }

    private void showFullView() {
        img_back.setVisibility(VISIBLE);
        mMediaController.setVisibility(VISIBLE);
        if (mCurrPageType == PageType.EXPAND) {
            img_lock.setVisibility(VISIBLE);
        }
    }

    /**
     * 强制切换为横屏模式
     */
    public void forceLandscapeMode() {
        mMediaController.forceLandscapeMode();
    }

    /**
     * 暂停播放
     */
    public void pausePlay(boolean isPause) {
        // The pending hide message is cancelled either way; isPause true hides the controls and
        // false keeps them shown. The update timer keeps running.
        playing = false;
        aliyunVodPlayer.pause();
        mMediaController.setPlayState(PlayState.PAUSE);
        stopHideTimer(isPause);
    }

    public void goOnPlay() {
        // Restarts both timers, so the controls hide again after four seconds and the progress
        // display resumes ticking.
        playing = true;
        aliyunVodPlayer.start();
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        mMediaController.setPlayState(PlayState.PLAY);
        resetHideTimer();
        resetUpdateTimer();
    }

    /**
     * Both timers are stopped before release so no new update messages are posted once the player
     * is gone; the surface is then hidden.
     */
    public void close() {
        mMediaController.setPlayState(PlayState.PAUSE);
        stopHideTimer(true);
        stopUpdateTimer();

        aliyunVodPlayer.pause();
        aliyunVodPlayer.release();
        surfaceView.setVisibility(GONE);
    }

    public boolean isAutoHideController() {
        return mAutoHideController;
    }

    public void setAutoHideController(boolean autoHide) {
        mAutoHideController = autoHide;
    }

    public View getLin_video_error() {
        return lin_video_error;
    }

    public TextView getText_video_error() {
        return text_video_error;
    }

    public ImageView getImg_back() {
        return img_back;
    }

    public boolean isUnLock() {
        return unLock;
    }

    /**
     * Each constructor delegates to initView.
     */
    public SuperVideoPlayer(Context context) {
        super(context);
        initView(context);
    }

    public SuperVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SuperVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        // Inflating with this as the root attaches the layout to this view, which is what lets the
        // findViewById calls below succeed.
        inflate(context, R.layout.my_super_vodeo_player_layout, this);
        // Initial state: not yet retried, replay panel enabled, unlocked, first line selected.
        played = false;
        again = true;
        unLock = true;
        chooseUrl = 0;
        mContent = context;

        img_back = findViewById(R.id.img_back);
        img_lock = findViewById(R.id.img_lock);

        text_video_error = findViewById(R.id.text_video_error);
        lin_video_error = findViewById(R.id.lin_video_error);
        lin_video_again = findViewById(R.id.lin_video_again);

        surfaceView = findViewById(R.id.playview);

        text_video_times = findViewById(R.id.text_video_times);
        img_video_times = findViewById(R.id.img_video_times);
        lin_video_times = findViewById(R.id.lin_video_times);

        lin_video_choose = findViewById(R.id.lin_video_choose);

        aliyunVodPlayer = AliPlayerFactory.createAliPlayer(context.getApplicationContext());
        //设置SurfaceView播放显示
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player renders only once the surface exists, and it is detached again in
                // surfaceDestroyed.
                aliyunVodPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // On a size or format change the player redraws into the resized surface.
                aliyunVodPlayer.redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaches the player from the surface as it is destroyed.
                aliyunVodPlayer.setDisplay(null);
            }
        });
        // mMediaControl, mHandler and myGestureListener are field initializers, which Java runs
        // after super() and before the constructor body, so they are already non-null here.
        mMediaController = findViewById(R.id.controller);
        mProgressBarView = findViewById(R.id.progressbar);
        mMediaController.setMediaControl(mMediaControl);
        // The spinner stays visible until onPrepared or onLoadingEnd hides it.
        showProgressView(false);
        aliyunVodPlayer.setOnPreparedListener(new IPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                mProgressBarView.setVisibility(GONE);
                // playing is set in startPlayVideo, when the player is actually started, as well
                // as in goOnPlay. It decides whether double tap and the play button pause or resume.
            }
        });
        aliyunVodPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Stops both timers, hides the controls, moves the controller to the end using the
                // duration, tells the host, and offers a replay if again is set.
                playing = false;
                stopUpdateTimer();
                stopHideTimer(true);
                mMediaController.playFinish(aliyunVodPlayer.getDuration());
                mVideoPlayCallback.onPlayFinish();
                if (again) {
                    lin_video_again.setVisibility(VISIBLE);
                }
            }
        });

        aliyunVodPlayer.setOnInfoListener(new IPlayer.OnInfoListener() {
            @Override
            public void onInfo(InfoBean infoBean) {
                // These position reports are the sole periodic source of curtime; each report also
                // hides the drag preview.
                if (infoBean.getCode() == InfoCode.CurrentPosition) {
                    curtime = infoBean.getExtraValue();
                    lin_video_times.setVisibility(GONE);
                }
            }
        });

        PlayerConfig mPreConfig = aliyunVodPlayer.getConfig();
        //网络超时时间
        mPreConfig.mMaxDelayTime = 5000;
        //最大缓存区间
        mPreConfig.mMaxBufferDuration = 50000;
        //高缓冲区间
        mPreConfig.mHighBufferDuration = 3000;
        //起播缓冲区间
        mPreConfig.mStartBufferDuration = 500;
        aliyunVodPlayer.setConfig(mPreConfig);

        // Shows the spinner while the player buffers and hides it when buffering ends; the
        // reported percent is kept for the progress bar.
        aliyunVodPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                mProgressBarView.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadingProgress(int percent, float kbps) {

                loadProgress = percent;
            }

            @Override
            public void onLoadingEnd() {
                mProgressBarView.setVisibility(GONE);
            }
        });

        aliyunVodPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {

            @Override
            public void onError(ErrorInfo errorInfo) {
                // Shows the error panel with its hint and pauses only if playback was running; the
                // error code is written to the log.
                text_video_error.setText(getContext().getString(R.string.txt_video_error_hint_01));
                lin_video_error.setVisibility(VISIBLE);
                if (playing)
                    aliyunVodPlayer.pause();
                mProgressBarView.setVisibility(GONE);
                Log.i("errorInfo", "==>" + errorInfo.getCode());
            }
        });

        // Replay: hides the replay panel and, if isWiFi_3G reports a connection, reloads the
        // current line from position 0; otherwise it shows the error panel and a toast.
        findViewById(R.id.text_video_again).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                lin_video_again.setVisibility(GONE);
                if (!comFunction.isWiFi_3G(getContext())) {
                    text_video_error.setText(getContext().getString(R.string.txt_video_error_hint_01));
                    lin_video_error.setVisibility(VISIBLE);
                    mProgressBarView.setVisibility(GONE);
                    comFunction.toastMsg(getContext().getString(R.string.txt_video_error_hint_01), getContext());
                } else {
                    mProgressBarView.setVisibility(VISIBLE);
                    loadAndPlay(urls.get(chooseUrl), 0);
                }
            }
        });
        // Retry after an error. Example: the first load fails, so retry starts at 0 and sets
        // played; a later failure at curtime 30000 resumes at 30000.
        findViewById(R.id.btn_video_error).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!comFunction.isWiFi_3G(getContext())) {
                    text_video_error.setText(getContext().getString(R.string.txt_video_error_hint_01));
                    lin_video_error.setVisibility(VISIBLE);
                    mProgressBarView.setVisibility(GONE);
                    comFunction.toastMsg(getContext().getString(R.string.txt_video_error_hint_01), getContext());
                } else {
                    mProgressBarView.setVisibility(VISIBLE);
                    lin_video_error.setVisibility(GONE);
                    // After the first successful retry, later retries reload the current line at
                    // the current position.
                    if (played) {
                        loadAndPlay(urls.get(chooseUrl), curtime);
                    } else {
                        loadAndPlay(urls.get(chooseUrl), 0);
                        played = true;
                    }

                }
            }
        });

        // The detector receives every touch on the surface through the listener below.
        mGestureDetector = new GestureDetector(mContent, myGestureListener);

        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                // onDown returns true, so the detector keeps receiving the rest of each gesture.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        img_lock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the lock and updates the icon and the seek bar to match.
                unLock = !unLock;
                setUnLockImg();
            }
        });
        lin_video_choose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the line panel's background closes it without changing the line.
                lin_video_choose.setVisibility(GONE);
            }
        });

    }


    /**
     * The seek bar is enabled exactly when unlocked.
     */
    private void setUnLockImg() {
        img_lock.setImageResource(unLock ? R.mipmap.media_lock_un : R.mipmap.media_lock);
        mMediaController.getProgressSeekBar().setEnabled(unLock);

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    /**
     * 滑动手势
     */
    GestureDetector mGestureDetector;
    /**
     * progress is the bar percent captured at onDown; every seek target is computed from it and
     * the total horizontal offset since the finger went down, not added step by step.
     */
    GestureDetector.SimpleOnGestureListener myGestureListener = new GestureDetector.SimpleOnGestureListener() {

        private int progress;
        private long time;

        @Override
        public boolean onDown(MotionEvent e) {
            // The touch-down also toggles the controls, and this part is not gated by the lock.
            progress = mMediaController.getProgress();
            showOrHideController();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Pause keeps the controls hidden (pausePlay(true)); resume restarts the timers.
            if (unLock) {
                if (playing) {
                    pausePlay(true);
                } else {
                    goOnPlay();
                }
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Both directions take the same path: the target from getTime is applied with seekTo
            // and the preview is hidden. Returning false leaves the fling unconsumed.
            if (unLock) {
                Log.e("<--滑动测试-->", "开始滑动");
                float load = e1.getX() - e2.getX();
                float back = e2.getX() - e1.getX();
                float startX = e1.getX();
                float endX = e2.getX();

                if (load > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    time = getTime(startX, endX, progress);
                    lin_video_times.setVisibility(GONE);
                    seekTo(time);
                } else if (back > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    time = getTime(startX, endX, progress);
                    lin_video_times.setVisibility(GONE);
                    seekTo(time);
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Shows the preview only; the seek itself happens in onFling.
            if (unLock) {
                float startX = e1.getX();
                float endX = e2.getX();
                float y0 = e1.getY();
                float y1 = e2.getY();
                float load = e1.getX() - e2.getX();
                float back = e2.getX() - e1.getX();
                Point point = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(point);
                // The drag is handled only when horizontal movement is at least as large as
                // vertical movement.
                if (!(Math.abs(endX - startX) < Math.abs(y0 - y1))) {

                    // load positive means the finger moved left, shown with the left icon; back
                    // positive means it moved right.
                    if (load > FLING_MIN_DISTANCE && Math.abs(distanceX) > FLING_MIN_VELOCITY) {
                         time = getTime(startX, endX, progress);
                        lin_video_times.setVisibility(VISIBLE);
                        img_video_times.setImageResource(R.mipmap.media_left);
                        // The preview text is built by the controller from the target time and the
                        // duration.
                        text_video_times.setText((mMediaController.getPlayTime(time, aliyunVodPlayer.getDuration())));

                    } else if (back > FLING_MIN_DISTANCE && Math.abs(distanceX) > FLING_MIN_VELOCITY) {
                          time = getTime(startX, endX, progress);
                        lin_video_times.setVisibility(VISIBLE);
                        img_video_times.setImageResource(R.mipmap.media_right);
                        text_video_times.setText((mMediaController.getPlayTime(time, aliyunVodPlayer.getDuration())));
                    }

                }

            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };
    /**
     * Unclamped target from the last getTime call.
     */
    float pendingTime;

    /**
     * Every 20 pixels of drag is one percentage point of duration. Example: progress 40, drag
     * right 200 px gives v = 10 and 50% of 600000 = 300000; dragging 1000 px left gives -10%,
     * clamped to 0, and targets past the end clamp to the duration.
     */
    private long getTime(float s, float e, int progress) {
        long time;
        float v = (float) ((e - s) / 20.0);
        pendingTime = (progress + v) / 100f * aliyunVodPlayer.getDuration();
        if ((pendingTime) > 0) {
            if ((pendingTime) > aliyunVodPlayer.getDuration()) {
                time = aliyunVodPlayer.getDuration();
            } else {
                time = (long) (pendingTime);
            }
        } else
            time = 0;
        return time;
    }


    public void startPlay(List<String> urls, int type) {
        this.urls = urls;
        chooseUrl = 0;
        this.type = type;
        loadAndPlay(urls.get(0), 0);
    }


    /**
     * Builds at most three buttons, a cap matching the three-entry label arrays, highlighting
     * chooseUrl and showing its label on the controller.
     */
    private void initChooseBtn() {
        lin_video_choose.removeAllViews();
        chooseSize = urls.size();
        if (urls.size() > 3)
            chooseSize = 3;
        for (int i = 0; i < chooseSize; i++) {
            final int pos = i;
            // Inflated without a parent, then added to the panel at the end of each pass.
            View view = activity.getLayoutInflater().inflate(R.layout.my_video_button, null);
            final TextView textView = view.findViewById(R.id.btn_video_choose);
            if (i == chooseUrl) {
                textView_choose = textView;
                textView.setTextColor(activity.getResources().getColor(R.color.btn_orange));
                textView.setBackgroundResource(R.drawable.bg_orange);
                mMediaController.setTypeName(typeNameChooses[chooseUrl]);
            } else {
                textView.setTextColor(activity.getResources().getColor(R.color.white));
                textView.setBackgroundColor(activity.getResources().getColor(R.color.no_color));
            }
            textView.setText(typeNames[i]);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing another line records curtime, moves the highlight and reloads the
                    // new line at that position; choosing the current line only closes the panel.
                    if (pos != chooseUrl) {
                        choose_time = curtime;
                        if (textView_choose != null) {
                            textView_choose.setTextColor(activity.getResources().getColor(R.color.white));
                            textView_choose.setBackgroundColor(activity.getResources().getColor(R.color.no_color));
                        }
                        textView_choose = textView;
                        chooseUrl = pos;
                        mMediaController.setTypeName(typeNameChooses[chooseUrl]);
                        textView_choose.setTextColor(activity.getResources().getColor(R.color.btn_orange));
                        textView_choose.setBackgroundResource(R.drawable.bg_orange);
                        loadAndPlay(urls.get(chooseUrl), choose_time);
                    }
                    lin_video_choose.setVisibility(GONE);
                }
            });
            lin_video_choose.addView(view);
        }


    }

    /**
     * Shows the spinner and the surface, then sets the source and prepares; start and seek are
     * issued right after prepare, not from onPrepared.
     */
    private void loadAndPlay(String url, long time) {
        showProgressView(time > 0);
        surfaceView.setVisibility(VISIBLE);
        UrlSource urlSource = new UrlSource();
        urlSource.setUri(url);
        aliyunVodPlayer.setDataSource(urlSource);
        aliyunVodPlayer.prepare();
        startPlayVideo(time);

    }

    /**
     * Example with type 1 off Wi-Fi: playing becomes false and start is not called, so a later
     * play-button press goes through goOnPlay, which starts the player.
     */
    private void startPlayVideo(long time) {
        if (mUpdateTimer == null)
            resetUpdateTimer();
        resetHideTimer();
        // playing is true unless playback is restricted to Wi-Fi and the device is not on Wi-Fi.
        playing = type != 1 || comFunction.isWifi(mContent);
        if (type == 1) {
            if (comFunction.isWifi(mContent)) {
                aliyunVodPlayer.start();
                if (time > 0)
                    aliyunVodPlayer.seekTo(time);
            }
        } else {
            aliyunVodPlayer.start();
            if (time > 0)
                aliyunVodPlayer.seekTo(time);
        }
        // Later loads (line switch, replay, retry) therefore start whatever the network.
        type = 2;
        mMediaController.setPlayState(PlayState.PLAY);
    }


    /**
     * Time text comes from the cached curtime, not from the player.
     */
    private void updatePlayTime() {
        mMediaController.setPlayProgressTxt(curtime, aliyunVodPlayer.getDuration());
    }

    /**
     * Percent by integer division, e.g. 45000 * 100 / 180000 = 25. A zero duration throws
     * ArithmeticException in long division; it is caught and the bar shows 0.
     */
    private void updatePlayProgress() {
        long duration = aliyunVodPlayer.getDuration();
        long pos = curtime * 100;
        int progress = 0;
        try {
            progress = (int) (pos / duration);
        } catch (Exception e) {
        }
        mMediaController.setProgressBar(progress, loadProgress);
    }

    /**
     * 显示进度条
     *
     * @param isBuffer 是否缓冲
     */
    private void showProgressView(Boolean isBuffer) {
        mProgressBarView.setVisibility(VISIBLE);
    }

    /**
     * Controller callbacks; each does nothing while locked.
     */
    private MediaControlImpl mMediaControl = new MediaControlImpl() {

        @Override
        public void onPlayChoose() {
            // Opens the line panel; its buttons come from initChooseBtn.
            if (unLock) {
                lin_video_choose.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onPlayTurn() {
            // 播放/暂停状态改变
            if (unLock) {

                if (playing) {
                    pausePlay(true);
                } else {
                    goOnPlay();
                }
            }
        }

        @Override
        public void onPageTurn() {
            // 切换播放器显示模式
            if (unLock) {
                // The host performs the page switch itself, normally calling setPageType
                // afterwards.
                mVideoPlayCallback.onSwitchPageType();
            }
        }

        @Override
        public void onProgressTurn(ProgressState state, int progress) {
            if (unLock) {
                // 播放进度条手势状态改变
                if (state.equals(ProgressState.START)) {
                    // START cancels the pending hide so the controls stay during a bar drag, STOP
                    // restarts the four-second timer, and any other state seeks.
                    mHandler.removeMessages(MSG_HIDE_CONTROLLER);
                } else if (state.equals(ProgressState.STOP)) {
                    resetHideTimer();
                } else {
                    // Percent to position, e.g. 30 * 200000 / 100 = 60000; the int times long
                    // product is computed as long.
                    int currPos = (int) (progress * aliyunVodPlayer.getDuration() / 100);
                    aliyunVodPlayer.seekTo(currPos);
                    curtime = currPos;
                    updatePlayTime();
                }
            }
        }
    };

    /**
     * The delayed hide message also arrives here, so its effect is a toggle: it hides visible
     * controls and shows hidden ones.
     */
    private void showOrHideController() {
        if (mMediaController.getVisibility() == VISIBLE) {
            hidFullView();
        } else {
            showFullView();
            resetHideTimer();
        }
    }

    /**
     * 常态显示控制界面
     */
    public void alwaysShowController() {
        // Cancels only the pending hide; a later resetHideTimer, such as one from goOnPlay, arms
        // it again.
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        showFullView();
    }

    /**
     * Removing any earlier message first keeps at most one hide pending, fired 4000 ms after the
     * latest call.
     */
    private void resetHideTimer() {
        if (!isAutoHideController()) {
            return;
        }
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLLER, 4000);
    }

    /**
     * isHide true hides the controls, false shows them; any running controller animation is
     * cleared first.
     */
    private void stopHideTimer(boolean isHide) {
        mHandler.removeMessages(MSG_HIDE_CONTROLLER);
        mMediaController.clearAnimation();
        if (isHide) {
            hidFullView();
        } else {
            showFullView();
        }
    }

    /**
     * Built during view construction, so it runs on that thread's looper, which makes the timer's
     * UI work run there. Returning false lets the Handler's own handleMessage run too.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_PLAY_TIME) {
                updatePlayTime();
                updatePlayProgress();
            } else if (msg.what == MSG_HIDE_CONTROLLER) {
                showOrHideController();
            }
            return false;
        }
    });

    /**
     * The Timer runs on its own thread, so it only posts a message right away and then every 1000
     * ms; the old timer is cancelled first so only one ticks.
     */
    private void resetUpdateTimer() {
        stopUpdateTimer();
        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_TIME);
            }
        }, 0, 1000);
    }

    /**
     * Nulling the field lets startPlayVideo's null check create a fresh timer.
     */
    private void stopUpdateTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    private class AnimationImp implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

    }


    /**
     * Implemented by the host: onSwitchPageType runs when the unlocked controller asks to change
     * mode, and onPlayFinish runs on completion after both timers have stopped.
     */
    public interface VideoPlayCallbackImpl {

        /**
         * 切换播放器显示模式
         */
        void onSwitchPageType();

        /**
         * 播放完成
         */
        void onPlayFinish();
    }
}
