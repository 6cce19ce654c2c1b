/*
 * Renders business entries as rows with a logo image, a name and an introduction text. The adapter
 * keeps the caller's list by reference: setList appends to it and clearList empties it. Neither
 * method redraws, so the caller must call notifyDataSetChanged afterwards. getView inflates a new
 * row on every call rather than reusing convertView. The logo is sized to a square one sixth of
 * the given width, so a width of 720 gives 120 by 120.
 */
package com.telbetro.yinongbao.adapter.business;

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
import com.telbetro.yinongbao.unit.business.BusinessUnit;

import java.util.List;

public class BusiAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BusinessUnit> list;
	private ImageLoader mImageLoader;
	private int width;

	public BusiAdapter(Context context, List<BusinessUnit> list, int width) {
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width;
	}

	public void setList(List<BusinessUnit> list) {
		// This appends to the very list passed to the constructor, so the caller's list grows as
		// well.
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
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.list_busi, null);
		ImageView img_busi_head = (ImageView) convertView
				.findViewById(R.id.img_list_busi);
		TextView tv_busi_title = (TextView) convertView
				.findViewById(R.id.text_list_busi_tytle);
		TextView tv_busi_context = (TextView) convertView
				.findViewById(R.id.text_list_busi_context);
		img_busi_head.setLayoutParams(new RelativeLayout.LayoutParams(width / 6, width / 6));
		// The shared loader is reconfigured before each DisplayImage call, so every logo is loaded
		// with these same settings.
		mImageLoader.setIS_ROUND(true, 8, false);
		mImageLoader.DisplayImage(list.get(position).getLogo(), img_busi_head,
				false);
		tv_busi_title.setText(list.get(position).getName());
		tv_busi_context.setText(list.get(position).getIntroduce());
		return convertView;
	}

}
