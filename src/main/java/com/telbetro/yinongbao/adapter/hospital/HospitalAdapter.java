/*
 * Lists hospitals with a centre-cropped logo, name, introduction, type icons from
 * HospitalTypeHelper, and a recommended badge shown only when isrecom is "1". Tapping anywhere on
 * a row opens HospitalDetailActivity with the entry's mid and name in a bundle. The list is the
 * caller's object; setList appends to it and clearList empties it.
 */
package com.telbetro.yinongbao.adapter.hospital;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.hospital.HospitalTypeHelper;
import com.telbetro.yinongbao.unit.hospital.Hospital;

import java.util.List;

public class HospitalAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Activity context;
	private ImageLoader mImageLoader;
	private List<Hospital> list;
	private int width;

	public HospitalAdapter(Activity context,List<Hospital> list,int width){
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		// Scale type is set once on this adapter's loader, so every logo in the list is
		// centre-cropped.
		mImageLoader.setType(ImageView.ScaleType.CENTER_CROP);
		this.list = list;
		this.width = width;
	}
	/**
	 * Appends in place to the caller's list; a null argument makes addAll throw.
	 */
	public void setList(List<Hospital> list){
		this.list.addAll(list);
	}
	public void clearList(){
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
	public View getView(final int pos, View view, ViewGroup parent) {
		// A new row is inflated on every call rather than reusing the given view.
		view = inflater.inflate(R.layout.list_hospital, null);
		ImageView image = (ImageView) view.findViewById(R.id.img_list_hospital);
		ImageView img_list_ho_title = (ImageView) view.findViewById(R.id.img_list_ho_title);
		TextView title = (TextView) view.findViewById(R.id.text_list_ho_title);
		TextView level = (TextView) view.findViewById(R.id.text_list_ho_level);
		LinearLayout lin_hosi_type = (LinearLayout)view.findViewById(R.id.lin_hosi_type);
		HospitalTypeHelper.setType(lin_hosi_type, list.get(pos).getHospitalTypes(), mImageLoader, context);
		// The logo is a square one sixth of the given width, e.g. 1080 gives 180 by 180.
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(width/6, width/6);
		image.setLayoutParams(lay);
		mImageLoader.DisplayImage(list.get(pos).getLogo(), image, false);
		if("1".equals(list.get(pos).getIsrecom())){
			img_list_ho_title.setVisibility(View.VISIBLE);
		}else{
			img_list_ho_title.setVisibility(View.GONE);
		}
		title.setText(list.get(pos).getName());
		level.setText(list.get(pos).getIntroduce());
		// The listener covers the whole row and captures pos, so it reads the entry at that index
		// when tapped, not when the row was bound.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("mid",list.get(pos).getMid());
				bundle.putString("name",list.get(pos).getName());
				new IntentToOther(context, HospitalDetailActivity.class, bundle);
			}
		});
		return view;
	}
}
