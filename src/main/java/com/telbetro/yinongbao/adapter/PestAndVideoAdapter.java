package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.pest.PestDetailActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.pest.PestMainUnit;
import com.telbetro.yinongbao.unit.pest.PestUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类列表：每行是分类名（点击交给 OnItemTitleClickListener）和该分类的图片网格（3 列，点击打开详情）。
 */
public class PestAndVideoAdapter<T extends PestMainUnit> extends BaseAdapter {

    private Context context;
    private List<T> list = new ArrayList<T>();
    private int width;
    private ImageLoader imageLoader;
    private OnItemTitleClickListener onItemTitleClickListener;

    public PestAndVideoAdapter(Context context, List<T> list, int width) {
        this.context = context;
        this.list.addAll(list);
        this.width = width;
        imageLoader = new ImageLoader(context);
    }

    /**
     * 不刷新，由调用者刷新。
     */
    public void clearList() {
        list.clear();
    }

    /**
     * 追加到当前列表后面，不刷新。
     */
    public void setList(List<T> list) {
        if (list != null) {
            this.list.addAll(list);
        }
    }

    public void setOnItemTitleClickListener(OnItemTitleClickListener listener) {
        this.onItemTitleClickListener = listener;
    }

    public interface OnItemTitleClickListener {
        void onTitleClick(int position);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_pest_and_video, parent, false);
        }
        T unit = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_pest_video_title)).setText(unit.getCatName());
        convertView.findViewById(R.id.lin_pest_video_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemTitleClickListener != null) {
                    onItemTitleClickListener.onTitleClick(position);
                }
            }
        });
        final List<PestUnit> pictures = unit.getPicturelist() == null
                ? new ArrayList<PestUnit>() : unit.getPicturelist();
        GridView gridView = (GridView) convertView.findViewById(R.id.gv_pest_video);
        gridView.setAdapter(new PictureAdapter(pictures));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("id", pictures.get(index).getId());
                new IntentToOther(context, PestDetailActivity.class, bundle);
            }
        });
        return convertView;
    }

    private class PictureAdapter extends BaseAdapter {

        private List<PestUnit> pictures;

        PictureAdapter(List<PestUnit> pictures) {
            this.pictures = pictures;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public PestUnit getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 一行 3 格，图片宽高比 4:3
            int w = width / 3 - 16;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_detail_gv, parent, false);
                convertView.findViewById(R.id.img_detail_gv).setLayoutParams(new LinearLayout.LayoutParams(w, w * 3 / 4));
                convertView.findViewById(R.id.tv_detail_gv).setLayoutParams(
                        new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            PestUnit pest = pictures.get(position);
            ((TextView) convertView.findViewById(R.id.tv_detail_gv)).setText(pest.getTitle());
            imageLoader.DisplayImage(pest.getThumb(), (ImageView) convertView.findViewById(R.id.img_detail_gv), false);
            return convertView;
        }
    }
}
