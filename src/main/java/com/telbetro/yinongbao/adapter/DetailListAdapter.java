package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.unit.TextListUnit;

import java.util.List;

/**
 * 详情页中的文字列表（相关问题、案例），每行显示一项的文字。
 */
public class DetailListAdapter extends BaseAdapter {

    private Context context;
    private List<TextListUnit> list;

    public DetailListAdapter(Context context, List<TextListUnit> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TextListUnit getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_detail_list, parent, false);
        }
        ((TextView) convertView).setText("· " + list.get(position).getText());
        return convertView;
    }
}
