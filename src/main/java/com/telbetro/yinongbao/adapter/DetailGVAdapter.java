package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.unit.business.ExhibitionUnit;

import java.util.List;

/**
 * 产品网格：每格是 width × height 的图片和一行标题。列表由调用者持有，改动后调用 notifyDataSetChanged。
 */
public class DetailGVAdapter<T extends ExhibitionUnit> extends BaseAdapter {

    private Context context;
    private List<T> list;
    private int width, height;
    private ImageLoader imageLoader;

    public DetailGVAdapter(Context context, List<T> list, int width, int height) {
        this.context = context;
        this.list = list;
        this.width = width;
        this.height = height;
        imageLoader = new ImageLoader(context);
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_detail_gv, parent, false);
            convertView.findViewById(R.id.img_detail_gv).setLayoutParams(new LinearLayout.LayoutParams(width, height));
            convertView.findViewById(R.id.tv_detail_gv).setLayoutParams(
                    new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        T unit = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_detail_gv)).setText(unit.getTitle());
        imageLoader.DisplayImage(unit.getThumb(), (ImageView) convertView.findViewById(R.id.img_detail_gv), false);
        return convertView;
    }
}
