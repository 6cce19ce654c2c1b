package com.telbetro.yinongbao.adapter.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.unit.video.VideoRelation;

import java.util.List;

/**
 * 相关视频横条：每项是缩略图和标题。
 */
public class VideoHeaderAdapter extends BaseAdapter {

    private Context context;
    private List<VideoRelation> list;
    private ImageLoader imageLoader;

    public VideoHeaderAdapter(Context context, List<VideoRelation> list) {
        this.context = context;
        this.list = list;
        imageLoader = new ImageLoader(context);
    }

    public List<VideoRelation> getList() {
        return list;
    }

    /**
     * 换成新的列表并刷新。
     */
    public void setList(List<VideoRelation> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public VideoRelation getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_video_header, parent, false);
        }
        VideoRelation relation = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_video_header)).setText(relation.getTitle());
        imageLoader.DisplayImage(relation.getThumb(), (ImageView) convertView.findViewById(R.id.img_video_header), false);
        return convertView;
    }
}
