package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片网格：每格是 width × width 的正方形，显示 list 中的图片地址。
 */
public class GVPhotoAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> list;
    private int width;
    private ImageLoader imageLoader;

    public GVPhotoAdapter(Context context, List<T> list, int width, ImageLoader imageLoader) {
        this.context = context;
        this.list = list == null ? new ArrayList<T>() : list;
        this.width = width;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
            imageView.setScaleType(ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.dlg_img_holder);
        } else {
            imageView = (ImageView) convertView;
        }
        imageLoader.DisplayImage(String.valueOf(list.get(position)), imageView, false);
        return imageView;
    }
}
