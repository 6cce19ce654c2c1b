/*
 * Binds RecordUtil entries to list rows: each getView call inflates adapter_record, sizes the
 * photo from the width given at construction, passes the thumbnail URL to the ImageLoader, and
 * fills in the title, date, meeting name and an optional state label. The adapter keeps the
 * caller's own list and changes it in place through setList and clearList. Neither method calls
 * notifyDataSetChanged, so the caller must refresh the view after changing data.
 */
package com.telbetro.yinongbao.adapter.meeting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.unit.meeting.RecordUtil;

import java.util.List;

public class RecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private int width;
	private List<RecordUtil> list;

	public RecordAdapter(Context context,List<RecordUtil> list,int width) {
		inflater = LayoutInflater.from(context);
		mImageLoader=new ImageLoader(context);
		this.list=list;
		this.width=width;
	}
	
	/**
	 * Appends rather than replaces, so successive pages accumulate; call clearList first to start
	 * a fresh load.
	 */
	public void setList(List<RecordUtil> list){
		this.list.addAll(list);
	}
	
	public void clearList(){
		this.list.clear();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.adapter_record, null);
		ImageView iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		TextView tv_meetname = (TextView) view.findViewById(R.id.tv_meetname);
		TextView tv_state= (TextView) view.findViewById(R.id.tv_state);
		// The photo is a square of width/6 with integer division, e.g. a width of 720 gives 120 by
		// 120 pixels.
		iv_photo.setLayoutParams(new RelativeLayout.LayoutParams(width/6, width/6));
		mImageLoader.DisplayImage(list.get(position).getThumb(), iv_photo, false);
		tv_name.setText(list.get(position).getTitle());
		tv_date.setText(list.get(position).getDateline());
		tv_meetname.setText(list.get(position).getMeetname());
		// The label is set to GONE rather than left blank when the change text fails this check,
		// so the row gives up its space.
		if (Regular.stringIsNotEmpty(list.get(position).getChange())) {
			tv_state.setText(list.get(position).getChange());
			tv_state.setVisibility(View.VISIBLE);
		}else {
			tv_state.setVisibility(View.GONE);
		}
		return view;
	}

}
