/* Stand-in for the video player SDK's AliPlayer (not served by any registry). Nothing is decoded or
   drawn: prepare() opens the source (an http address or a file) to learn that it can be read and how
   long it is, taking the length at a nominal 1 Mbit/s; then the player keeps state and position with
   the main looper's clock and calls its listeners as the player does: prepared, the current position
   every 500 ms while started, completion at the end, and an error for a source it cannot open. */
package com.aliyun.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class AliPlayer implements IPlayer {
    private static final int BYTES_PER_SECOND = 125000;
    private static final int TICK = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerConfig config = new PlayerConfig();
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private OnLoadingStatusListener onLoading;
    private OnRenderingStartListener onRenderingStart;
    private OnSeekCompleteListener onSeekComplete;
    private OnStateChangedListener onStateChanged;
    private UrlSource source;
    private boolean autoPlay;
    private boolean startWanted;
    private int state = idle;
    private long duration;
    private long position;
    private long startedAt;
    private int generation;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != started) {
                return;
            }
            long now = getCurrentPosition();
            if (now >= duration) {
                position = duration;
                setState(completion);
                if (onCompletion != null) {
                    onCompletion.onCompletion();
                }
                return;
            }
            if (onInfo != null) {
                onInfo.onInfo(new InfoBean(InfoCode.CurrentPosition, now));
            }
            handler.postDelayed(this, TICK);
        }
    };

    public void setDataSource(UrlSource source) {
        this.source = source;
        position = 0;
        duration = 0;
        setState(initalized);
    }

    public void prepare() {
        final String uri = source == null ? null : source.getUri();
        final int current = ++generation;
        if (onLoading != null) {
            onLoading.onLoadingBegin();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long length = lengthOf(uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != generation) {
                            return;
                        }
                        if (onLoading != null) {
                            onLoading.onLoadingEnd();
                        }
                        if (length <= 0) {
                            setState(error);
                            if (onError != null) {
                                onError.onError(new ErrorInfo(length == 0 ? 537198593 : 537198594));
                            }
                            return;
                        }
                        duration = length * 1000 / BYTES_PER_SECOND;
                        setState(prepared);
                        if (onPrepared != null) {
                            onPrepared.onPrepared();
                        }
                        if (autoPlay || startWanted) {
                            start();
                        }
                    }
                });
            }
        }).start();
    }

    /** The byte length of the source, 0 for an empty one, -1 for one that cannot be opened. */
    private static long lengthOf(String uri) {
        if (uri == null || uri.length() == 0) {
            return -1;
        }
        try {
            if (!uri.startsWith("http")) {
                File file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
                return file.isFile() ? file.length() : -1;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return code == 200 ? Math.max(length, 0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public void start() {
        if (state == prepared || state == paused || state == completion) {
            if (state == completion) {
                position = 0;
            }
            startedAt = SystemClock.uptimeMillis();
            boolean first = state == prepared;
            setState(started);
            if (first && onRenderingStart != null) {
                onRenderingStart.onRenderingStart();
            }
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK);
        } else if (state == initalized) {
            startWanted = true;
        }
    }

    public void pause() {
        startWanted = false;
        if (state == started) {
            handler.removeCallbacks(tick);
            setState(paused);
        }
    }

    public void stop() {
        startWanted = false;
        handler.removeCallbacks(tick);
        if (state != idle) {
            setState(stopped);
        }
    }

    public void release() {
        stop();
        generation++;
        onPrepared = null;
        onCompletion = null;
        onInfo = null;
        onError = null;
        onLoading = null;
        onRenderingStart = null;
        onSeekComplete = null;
        onStateChanged = null;
    }

    public void seekTo(long millis) {
        position = Math.max(0, Math.min(millis, duration));
        startedAt = SystemClock.uptimeMillis();
        if (onSeekComplete != null) {
            onSeekComplete.onSeekComplete();
        }
    }

    private long getCurrentPosition() {
        if (state != started) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public long getDuration() {
        return duration;
    }

    private void setState(int newState) {
        if (state == started && newState != started) {
            position = getCurrentPosition();
        }
        state = newState;
        if (onStateChanged != null) {
            onStateChanged.onStateChanged(newState);
        }
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The stub ignores the holder; the SDK's AliPlayer renders video frames onto the surface it is
     * given.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    /**
     * Empty here; in the SDK this redraws the current frame on the display surface.
     */
    public void redraw() {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener listener) {
        onLoading = listener;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener listener) {
        onRenderingStart = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        onStateChanged = listener;
    }

    /**
     * The listener is dropped, so no video size is ever reported; the SDK reports the size once
     * the video is known.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnTrackChangedListener(OnTrackChangedListener listener) {
    }

    /**
     * The listener is dropped, so a snapshot never produces a callback here, while the SDK
     * delivers the captured frame through it.
     */
    public void setOnSnapShotListener(OnSnapShotListener listener) {
    }
}
