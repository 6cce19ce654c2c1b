/*
 * Shows blog entries as rows of title, time and reply count, and each row hands the entry's id and
 * the module name "blog" to IntentToOther with MessageDetailActivity as the target. Items only
 * accumulate through setList until clearList empties them.
 */
package com.telbetro.yinongbao.adapter.expert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.exper.BlogUnit;

import java.util.ArrayList;
import java.util.List;

public class BlogAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<BlogUnit> list;
    /**
     * Localized suffix appended to the reply count, read once from resources.
     */
    private String comment;
    private Context context;

    public BlogAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        list = new ArrayList<BlogUnit>();
        comment = context.getString(R.string.comment);
        this.context = context;
    }

    /**
     * Appends rather than replaces, so paged loads extend the list; a null argument is ignored and
     * no refresh is triggered here.
     */
    public void setList(List<BlogUnit> list) {
        if (list != null)
            this.list.addAll(list);
    }

    public void clearList() {
        this.list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BlogUnit getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so nothing from an
        // earlier row carries over.
        View v = inflater.inflate(R.layout.adapter_blog, null);
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        TextView time = (TextView) v.findViewById(R.id.tv_time);
        TextView count = (TextView) v.findViewById(R.id.tv_count);
        title.setText(list.get(pos).getTitle());
        time.setText(list.get(pos).getAddtime());
        // A reply count of "0", even with spaces around it, hides the label; any other value, such
        // as "5", shows "5" followed by the comment suffix.
        if ("0".equals(list.get(pos).getReplynum().trim())) {
            count.setVisibility(View.GONE);
        } else {
            count.setVisibility(View.VISIBLE);
            count.setText(list.get(pos).getReplynum() + comment);
        }
        // pos is final so the listener looks up the item in the shared list at click time.
        v.findViewById(R.id.rela_blog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("id", list.get(pos).getId());
                b.putString("module", "blog");
                new IntentToOther(context, MessageDetailActivity.class, b);
            }
        });
        return v;
    }

}
