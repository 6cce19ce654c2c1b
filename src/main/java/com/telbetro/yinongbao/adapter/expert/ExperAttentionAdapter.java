/*
 * Lists followed experts as rows with a name and a square rounded avatar sized from the screen
 * width given at construction. The loader's round setting is applied once in the constructor, so
 * every row shares it.
 */
package com.telbetro.yinongbao.adapter.expert;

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
import com.telbetro.yinongbao.unit.exper.ExperUnit;

import java.util.List;

/**
 * 我关注专家的适配器
 */
public class ExperAttentionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ExperUnit> list;
    private ImageLoader loader;
    private  int width;

    public ExperAttentionAdapter(Context context,List<ExperUnit> list,int width){
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.width = width;
        loader = new ImageLoader(context);
        // Round size width/8 matches the avatar's layout size set in getView, 135 for width 1080.
        loader.setIS_ROUND(true,width / 8,true);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ExperUnit getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row; the holder is filled but never stored as a tag, so
        // convertView is always replaced.
        ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.adapter_exper_attention,null);
        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
        ExperUnit unit = getItem(position);
        holder.tv_name.setText(unit.getName());
        loader.DisplayImage(unit.getAvatar(),holder.iv_image,false);
        holder.iv_image.setLayoutParams(new LinearLayout.LayoutParams(width / 8,width / 8));
        return convertView;
    }
    class ViewHolder{
        TextView tv_name;
        ImageView iv_image;
    }
}
