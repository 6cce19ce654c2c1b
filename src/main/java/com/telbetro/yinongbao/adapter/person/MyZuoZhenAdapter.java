/*
 * Lists records with the content as the heading, a line joining title and time, and a company
 * name, and opens ZuoZhenDetailActivity for a record on tap. The adapter uses the caller's list
 * directly: setList appends and clearList empties it without notifying the list view, so the
 * caller refreshes afterwards. Each getView call inflates a new row rather than reusing
 * convertView.
 */
package com.telbetro.yinongbao.adapter.person;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.person.listpage.ZuoZhenDetailActivity;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.person.listpage.MyZuoZhenUnit;

import java.util.List;

public class MyZuoZhenAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MyZuoZhenUnit> list;
    private Context context;

    public MyZuoZhenAdapter(Context c, List<MyZuoZhenUnit> list) {
        inflater = LayoutInflater.from(c);
        this.list = list;
        this.context = c;
    }

    public void setList(List<MyZuoZhenUnit> items) {
        list.addAll(items);
    }

    public void clearList() {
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
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView;
        rowView = inflater.inflate(R.layout.list_my_zuozhen, null);
        TextView tytle = (TextView) rowView.findViewById(R.id.text_list_title);
        TextView time = (TextView) rowView.findViewById(R.id.text_list_time);
        TextView company = (TextView) rowView.findViewById(R.id.text_list_company);
        tytle.setText(list.get(position).getContent());
        // Title and add time are joined by a middle dot. For example, title "A" and time "T" give
        // "A·T".
        time.setText(list.get(position).getTitle() + "·" + list.get(position).getAddtime());
        company.setText(list.get(position).getCompany());
        // The tap passes the record's id and type, not its name, through IntentToOther. It reads
        // list by position at tap time, so it follows any change made to the list after the row
        // was drawn.
        rowView.findViewById(R.id.rela_my_hospital).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle b = new Bundle();
                b.putString("id", list.get(position).getId());
                b.putString("type", list.get(position).getType());
                @SuppressWarnings("unused")
                IntentToOther intent = new IntentToOther(context, ZuoZhenDetailActivity.class, b);
            }
        });
        return rowView;
    }

}
