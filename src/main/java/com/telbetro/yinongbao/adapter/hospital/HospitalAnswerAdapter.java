/*
 * Shows question entries as a subject line and a reply count. The list is the caller's object;
 * setList appends to it and clearList empties it.
 */
package com.telbetro.yinongbao.adapter.hospital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.unit.hospital.HosiAnswer;

import java.util.List;

public class HospitalAnswerAdapter extends BaseAdapter{

	private LayoutInflater inflater;

	private List<HosiAnswer> list;
	private Context context;

	public HospitalAnswerAdapter(Context context,List<HosiAnswer> list){
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}
	public void setList(List<HosiAnswer> list){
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
	public View getView(int position, View view, ViewGroup parent) {
		// A new row is inflated on every call; the incoming view is not reused.
		view = inflater.inflate(R.layout.list_hospital_answer, null);
		TextView title = (TextView) view.findViewById(R.id.txt_list_hosi_answer_tytle);
		TextView count = (TextView) view.findViewById(R.id.txt_list_hosi_answer_count);
		title.setText(list.get(position).getSubject());
		// The localized reply label is joined directly to the replies value with nothing in
		// between, so any spacing must come from the string resource.
		count.setText(context.getString(R.string.reply)+list.get(position).getReplies());
		return view;
	}

}
