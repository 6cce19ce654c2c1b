/*
 * Shows department entries as a round logo and a name, reading the caller's list without changing
 * it.
 */
package com.telbetro.yinongbao.adapter.hospital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.unit.hospital.HosiWholelist;

import java.util.List;

public class HospitalPartAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * Pixel size of the h_30dp dimension, read once at construction and used as the round-crop
	 * size for every logo.
	 */
	private int with;

	private List<HosiWholelist> list;
	private ImageLoader mImageLoader;

	public HospitalPartAdapter(Context context,List<HosiWholelist> list){
		inflater = LayoutInflater.from(context);
		with = context.getResources().getDimensionPixelOffset(R.dimen.h_30dp);
		mImageLoader = new ImageLoader(context);
		this.list = list;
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
	public View getView(int position, View view, ViewGroup parent) {
		// A new row is inflated on every call; the incoming view is not reused.
		view = inflater.inflate(R.layout.list_hospital_part, null);
		ImageView img_title = (ImageView) view.findViewById(R.id.img_list_hosi_part_tytle);
		TextView title = (TextView) view.findViewById(R.id.txt_list_hosi_part_tytle);
		// Round mode is set on the shared loader before each display, so all logos share the same
		// size.
		mImageLoader.setIS_ROUND(true, with, true);
		mImageLoader.DisplayImage(list.get(position).getLogo(), img_title, false);
		title.setText(list.get(position).getName());
		return view;
	}

}
