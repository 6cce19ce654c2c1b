/*
 * Renders exhibition entries as rows of title, message and addtime. The adapter holds the caller's
 * list by reference. setList appends to it and clearList empties it, and neither refreshes the
 * view. Each getView call inflates a new row.
 */
package com.telbetro.yinongbao.adapter.business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.unit.business.ExhibitionWenUnit;

import java.util.List;

public class ExhibitionWenAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ExhibitionWenUnit> list;
	public ExhibitionWenAdapter(Context context,List<ExhibitionWenUnit> list) {
		inflater = LayoutInflater.from(context);
		this.list=list;
	}
	public void clearList() {
		list.clear();
	}
	public void setList(List<ExhibitionWenUnit> list) {
		// This adds to the constructor's list in place, so the caller's list changes as well.
		this.list.addAll(list);
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		convertView=inflater.inflate(R.layout.adapter_exhibition_wen, null);
		TextView tv_tittle= (TextView) convertView.findViewById(R.id.tv_ex_wen_title);
		TextView tv_message=(TextView) convertView.findViewById(R.id.tv_ex_wen_message);
		TextView tv_time=(TextView) convertView.findViewById(R.id.tv_ex_wen_time);
		tv_tittle.setText(list.get(position).getTitle());
		// An empty message hides its TextView. Because each row is freshly inflated, the GONE
		// state never carries over to another row.
		if(Regular.stringIsNotEmpty(list.get(position).getMessage())){
			tv_message.setText(list.get(position).getMessage());
		}else{
			tv_message.setVisibility(View.GONE);
		}
		tv_time.setText(list.get(position).getAddtime());
		return convertView;
	}
}
