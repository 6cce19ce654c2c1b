/*
 * Shows a list of hospitals, each with a square logo, name, department text and a strip of type
 * markers, and opens the hospital's detail screen on tap. The adapter holds the caller's list
 * itself, so clearList and setList change that same list. Each getView call inflates a new row.
 */
package com.telbetro.yinongbao.adapter.person;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.hospital.HospitalTypeHelper;
import com.telbetro.yinongbao.unit.hospital.Hospital;

import java.util.List;

public class MyHospitalAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Hospital> list;
    private ImageLoader mImageLoader;
    private int width;
    private Activity context;

    public MyHospitalAdapter(Activity context, List<Hospital> list, int width) {
        inflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);
        // One loader is shared by all rows, and it crops logos to fill the square view.
        mImageLoader.setType(ImageView.ScaleType.CENTER_CROP);
        this.list = list;
        // Logos are square with a side of one sixth of the given width, truncated by integer
        // division. For example, 1000 gives 166.
        this.width = width / 6;
        this.context = context;
    }

    public void setList(List<Hospital> data) {
        list.addAll(data);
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
        rowView = inflater.inflate(R.layout.list_my_hospital, null);
        ImageView img = (ImageView) rowView.findViewById(R.id.img_list_hospital);
        TextView tytle = (TextView) rowView.findViewById(R.id.text_list_ho_tytle);
        TextView level = (TextView) rowView.findViewById(R.id.text_list_ho_level);
        img.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        mImageLoader.DisplayImage(list.get(position).getLogo(), img, false);
        tytle.setText(list.get(position).getName());
        String kesi = list.get(position).getIntroduce();
        // The department text is shown with its label only when Regular.stringIsNotEmpty accepts
        // it. Otherwise the line is set empty.
        if (Regular.stringIsNotEmpty(kesi)) {
            level.setText("科室:" + kesi);
        } else {
            level.setText("");
        }

        LinearLayout lin = (LinearLayout) rowView.findViewById(R.id.lin_hosi_type);
        // Hands the type container, this hospital's types, the shared loader and the activity to
        // HospitalTypeHelper.
        HospitalTypeHelper.setType(lin, list.get(position).getHospitalTypes(), mImageLoader, context);


        // Passes the hospital's mid and name to HospitalDetailActivity through IntentToOther,
        // reading list by position at tap time.
        rowView.findViewById(R.id.rela_my_hospital).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle b = new Bundle();
                b.putString("mid", list.get(position).getMid());
                b.putString("name", list.get(position).getName());
                @SuppressWarnings("unused")
                IntentToOther intent = new IntentToOther(context, HospitalDetailActivity.class, b);
            }
        });
        return rowView;
    }

}
