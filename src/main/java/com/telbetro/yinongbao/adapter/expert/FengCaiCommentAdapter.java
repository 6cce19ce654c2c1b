/*
 * Shows the comments under one post as rows of avatar, name, time and text. Tapping the avatar
 * passes the author's id to ExperDetailActivity, and a report link opens a report dialog. The post
 * id comes from the constructor and is shared by all rows, while each row supplies its own pid to
 * the report. The list is held by reference, so setList and clearList change the caller's list.
 */
package com.telbetro.yinongbao.adapter.expert;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogReport;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.unit.exper.FengCaiCommentUnit;

import java.util.List;

public class FengCaiCommentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ImageLoader mImageLoader;
    private List<FengCaiCommentUnit> list;
    private int width;
    private Activity context;
    /**
     * One report dialog is built in the constructor, with its own wait dialog and preferences, and
     * reused for every row.
     */
    private DialogReport dialogReport;
    /**
     * Post id given at construction; every report from this adapter is filed against it with the
     * type "article".
     */
    private String id;

    public FengCaiCommentAdapter(Activity con, List<FengCaiCommentUnit> list,
                                 int width, String id) {
        this.context = con;
        this.inflater = LayoutInflater.from(context);
        this.mImageLoader = new ImageLoader(context);
        mImageLoader.setIS_ROUND(true, 14.0F, false);
        this.list = list;
        this.width = width;
        dialogReport = new DialogReport(con, new DialogWait(con), new SPreferences(con));
        this.id = id;
    }

    public void setList(List<FengCaiCommentUnit> list) {
        this.list.addAll(list);
    }

    public void clearList() {
        this.list.clear();
    }

    /**
     * Returns the same item as getItem, typed as FengCaiCommentUnit so callers need no cast.
     */
    public FengCaiCommentUnit getData(int position) {
        return list.get(position);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, and convertView is not reused.
        View v = inflater.inflate(R.layout.adapter_fengcai_comment, null);
        ImageView iv_photo = (ImageView) v
                .findViewById(R.id.img_adapter_ask);
        TextView tv_name = (TextView) v
                .findViewById(R.id.text_adapter_ask_name);
        TextView tv_time = (TextView) v.findViewById(R.id.text_adapter_ask_time);
        TextView tv_content = (TextView) v
                .findViewById(R.id.text_adapter_ask_content);
        // Avatar is a width/9 square, 120 pixels for width 1080.
        iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width / 9,
                width / 9));
        mImageLoader.DisplayImage(list.get(position).getAvatar(), iv_photo, false);
        tv_name.setText(list.get(position).getName());
        tv_time.setText(list.get(position).getAddtime());
        tv_content.setText(list.get(position).getContent());

        iv_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("id", list.get(position).getAuthorid());
                new IntentToOther(context, ExperDetailActivity.class, b);
            }
        });
        // 举报
        v.findViewById(R.id.tv_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when LoginCheck reports a login; otherwise the tap does
                // nothing here.
                if (LoginCheck.isLogin(context)) {
                    dialogReport.showDialog(id, "article", list.get(position).getPid());
                }
            }
        });
        return v;
    }
}
