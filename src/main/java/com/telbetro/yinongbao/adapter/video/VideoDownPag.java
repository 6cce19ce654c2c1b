/*
 * Holds the progress bar and status text of one download row, so VideoDownLoadAdapter can update
 * that row by URL through its viewMap.
 */
package com.telbetro.yinongbao.adapter.video;

import android.widget.ProgressBar;
import android.widget.TextView;

public class VideoDownPag {
    private ProgressBar progressBar;

    private TextView textView;

    public VideoDownPag(ProgressBar progressBar, TextView textView) {
        this.progressBar = progressBar;
        this.textView = textView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return textView;
    }
}
