package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;

import java.util.List;

/**
 * 帖子列表中的缩略图网格：每格 width × width；图片总数 total 多于显示的张数时，最后一格标出总数。
 */
public class GVAskAdapter extends BaseAdapter {

    private Context context;
    private List<String> list;
    private int width;
    private int total;
    private ImageLoader imageLoader;

    public GVAskAdapter(Context context, List<String> list, int width, int total) {
        this.context = context;
        this.list = list;
        this.width = width;
        this.total = total;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_gv_ask, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.img_gv_ask);
        TextView tv_count = (TextView) convertView.findViewById(R.id.tv_gv_ask_count);
        imageLoader.DisplayImage(list.get(position), img, false);
        if (position == list.size() - 1 && total > list.size()) {
            tv_count.setVisibility(View.VISIBLE);
            tv_count.setText(context.getString(R.string.dlg_photo_total).replace("$number$", "" + total));
        } else {
            tv_count.setVisibility(View.GONE);
        }
        return convertView;
    }
}
