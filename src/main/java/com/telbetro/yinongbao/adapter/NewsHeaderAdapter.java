package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.unit.MenuNews;

import java.util.List;

/**
 * 横向的栏目条：最多 5 项平分 width，选中项蓝字带下划线，有红点标记的项显示红点。
 * 列表由调用者持有，改动后调用 notifyDataSetChanged。
 */
public class NewsHeaderAdapter extends BaseAdapter {

    private static final int MAX_SHOW = 5;

    private Context context;
    private List<MenuNews> list;
    private int width;
    private int selectIndex = 0;
    private int color_select, color_normal;

    public NewsHeaderAdapter(Context context, List<MenuNews> list, int width) {
        this.context = context;
        this.list = list;
        this.width = width;
        color_select = context.getResources().getColor(R.color.main_blue);
        color_normal = ColorHelper.getGrayTitle(context);
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MenuNews getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_news_header, parent, false);
        }
        int itemWidth = width / Math.max(1, Math.min(list.size(), MAX_SHOW));
        convertView.findViewById(R.id.rl_news_header).setLayoutParams(
                new LinearLayout.LayoutParams(itemWidth, 0, 1));
        MenuNews menu = list.get(position);
        TextView tv = (TextView) convertView.findViewById(R.id.tv_news_header);
        tv.setText(menu.getCatname());
        boolean select = position == selectIndex;
        tv.setTextColor(select ? color_select : color_normal);
        convertView.findViewById(R.id.view_news_header_line).setVisibility(select ? View.VISIBLE : View.INVISIBLE);
        convertView.findViewById(R.id.view_news_header_red).setVisibility(menu.isRed() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
