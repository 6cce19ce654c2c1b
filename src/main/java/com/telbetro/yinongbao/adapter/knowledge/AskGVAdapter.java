/*
 * Shows photos picked for a question as a grid of square cells of the given width. setListData
 * takes image paths and decodes one small bitmap for each non-empty path. getView then draws the
 * bitmap whose index matches the cell position. While fewer than nine paths are held, an empty
 * string is added as the last slot, and getView draws it as a fixed drawable.
 */
package com.telbetro.yinongbao.adapter.knowledge;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.httpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Functiond：服务项提问 适配器
 */

public class AskGVAdapter extends BaseAdapter {

    private Context context = null;
    private List<String> list = null;

    private int width = 0;

    private ImageLoader mImageLoader = null;
    private List<Bitmap> bitmaps = null;

    public AskGVAdapter(Context context, int width) {
        super();
        this.context = context;
        // One empty entry means an empty grid still shows a single placeholder cell.
        this.list = new ArrayList<>();
        list.add("");
        this.width = width;
        mImageLoader = new ImageLoader(context);
        bitmaps = new ArrayList<>();
    }

    public void setListData(List<String> list) {
        // Frees the bitmaps decoded by the previous call before the new set is decoded.
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            bitmap.recycle();
        }
        bitmaps.clear();
        this.list.clear();
        this.list.addAll(list);
        // Nine is the cap. With 3 paths the list holds 4 entries and position 3 is the
        // placeholder; with 9 paths none is added.
        if (list.size() < 9) this.list.add("");
        // This loops over the argument, which shadows the field, so the placeholder is never
        // decoded. Bitmap i lines up with path i only while no path is empty.
        for (int i = 0; i < list.size(); i++) {
            if (Regular.stringIsNotEmpty(list.get(i)))
                bitmaps.add(httpUtil.getSmallBitmap(list.get(i), width, width));
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only the path list; bitmaps and the grid are left as they are.
     */
    public void clearListData() {
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
        if (list.size() > 9) {
            imageView.setScaleType(ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmaps.get(position));
        } else {
            // With nine or fewer entries, only the last cell can be the placeholder, which is
            // stretched with FIT_XY; photos are center-cropped into the square.
            if (position == list.size() - 1) {
                if (Regular.stringIsNotEmpty(list.get(position))) {
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmaps.get(position));
                } else {
                    imageView.setScaleType(ScaleType.FIT_XY);
                    imageView.setImageResource(R.mipmap.pub_po);
                }
            } else {
                imageView.setScaleType(ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bitmaps.get(position));
            }
        }
        return imageView;
    }

}
