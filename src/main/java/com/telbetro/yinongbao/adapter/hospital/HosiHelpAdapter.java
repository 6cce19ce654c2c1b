/*
 * Shows message entries as rows of description and add time. The adapter holds its own list, which
 * starts empty; setList appends non-null batches and clearList empties it.
 */
package com.telbetro.yinongbao.adapter.hospital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.unit.message.MessageUnit;

import java.util.ArrayList;
import java.util.List;

public class HosiHelpAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List<MessageUnit>  list;

	public HosiHelpAdapter(Context context){
		inflater = LayoutInflater.from(context);
		list = new ArrayList<MessageUnit>();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MessageUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Each call inflates a new row and fills a new holder; the incoming view is overwritten,
		// not reused, and the holder is not kept as a tag.
		ViewHolder holder=new ViewHolder(); 
		view = inflater.inflate(R.layout.adapter_hosi_help, null);
		holder.tvDecs = (TextView) view.findViewById(R.id.tv_dec);
		holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
		
		MessageUnit unit = getItem(position);
		holder.tvDecs.setText(unit.getDescription());
		holder.tvDate.setText(unit.getAddtime());
		return view;
	}

	class ViewHolder{ 
		TextView tvDecs,tvDate;
	}
	
	public void clearList(){
		list.clear();
	}
	
	/**
	 * A null batch is ignored, so the rows stay as they were; otherwise entries are appended after
	 * the current ones.
	 */
	public void setList(List<MessageUnit> list){
		if(list!=null){
			this.list.addAll(list);
		}
	}
	
	
}
