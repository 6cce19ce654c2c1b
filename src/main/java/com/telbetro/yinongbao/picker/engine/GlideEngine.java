/*
 * Loads picker thumbnails from local file paths and stays serializable so it can travel in an
 * Intent extra.
 */
package com.telbetro.yinongbao.picker.engine;

import android.widget.ImageView;

import com.telbetro.yinongbao.cache.ImageLoader;

import java.io.Serializable;

/**
 * 选图界面显示缩略图的方式：用 cache.ImageLoader 按本地路径加载。
 */
public class GlideEngine implements Serializable {

    /**
     * Transient, so it is not serialized; it is built lazily from the first ImageView's context.
     */
    private transient ImageLoader imageLoader;

    public void displayImage(String path, ImageView imageView) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(imageView.getContext());
        }
        imageLoader.DisplayImage(path, imageView, false);
    }
}
