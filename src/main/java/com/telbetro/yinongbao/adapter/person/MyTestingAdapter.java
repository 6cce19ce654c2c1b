/*
 * Lists the user's testing records with title, time and name, and opens TestingDetailActivity for
 * a record when its row is tapped. The adapter works on the caller's list directly: setList
 * appends to it and clearList empties it. Neither method notifies the list view, so the caller
 * refreshes afterwards. Each getView call inflates a new row, so nothing carries over from a
 * recycled view.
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
import com.telbetro.yinongbao.activity.person.listpage.TestingDetailActivity;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.person.listpage.MyTestingUnit;

import java.util.List;

public class MyTestingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<MyTestingUnit> list;

    public MyTestingAdapter(Context c, List<MyTestingUnit> list) {
        inflater = LayoutInflater.from(c);
        this.list = list;
        this.context = c;
    }

    public void setList(List<MyTestingUnit> items) {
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
        View rowView = null;
        rowView = inflater.inflate(R.layout.list_my_testing, null);
        TextView tytle = (TextView) rowView.findViewById(R.id.text_list_title);
        TextView time = (TextView) rowView.findViewById(R.id.text_list_time);
        TextView name = (TextView) rowView.findViewById(R.id.text_list_name);
        tytle.setText(list.get(position).getTitle());
        time.setText(list.get(position).getAddtime());
        name.setText(list.get(position).getName());

        // The tap passes the record's id and name through IntentToOther. It looks up list by
        // position when tapped, so it sees the list as it is at that moment.
        rowView.findViewById(R.id.rela_my_hospital).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle b = new Bundle();
                b.putString("id", list.get(position).getId());
                b.putString("name", list.get(position).getName());
                @SuppressWarnings("unused")
                IntentToOther intent = new IntentToOther(context, TestingDetailActivity.class, b);
            }
        });
        return rowView;
    }

}
