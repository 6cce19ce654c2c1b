/*
 * Pauses a SuperVideoPlayer and shows its error panel when a broadcast arrives while the device is
 * not on Wi-Fi. setView must be called first to hand over the context and player, from which the
 * error layout, its text and the progress view are taken. onReceive then runs onNetChange and
 * swallows any exception, including the NullPointerException that follows if setView was never
 * called.
 */
package com.telbetro.yinongbao.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.view.video.view.SuperVideoPlayer;

public class NetWorkStateReceiver extends BroadcastReceiver {

    private Context context;
    private View view, progress;
    private TextView textView;
    private SuperVideoPlayer mSuperVideoPlayer;

    public void setView(Context _context, SuperVideoPlayer superVideoPlayer) {
        this.context = _context;
        this.mSuperVideoPlayer = superVideoPlayer;
        view = mSuperVideoPlayer.getLin_video_error();
        textView = mSuperVideoPlayer.getText_video_error();
        progress = mSuperVideoPlayer.getmProgressBarView();
    }

    private void onNetChange() {
        boolean isWifi = comFunction.isWifi(context);
        if (!isWifi) {
            if (mSuperVideoPlayer != null)
                if (mSuperVideoPlayer.isPlaying()) {
                    mSuperVideoPlayer.pausePlay(false);
                }
            // The hint text depends on comFunction.isWiFi_3G; on Wi-Fi nothing is changed, so the
            // error panel is not hidden again when Wi-Fi returns.
            if (comFunction.isWiFi_3G(context)) {
                textView.setText(context.getString(R.string.txt_video_error_hint_02));
            } else {
                textView.setText(context.getString(R.string.txt_video_error_hint_01));
            }
            view.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            onNetChange();
        } catch (Exception e) {
            // 忽略异常
        }

    }
}
