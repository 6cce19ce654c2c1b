/*
 * Shows the user's asked questions with title, time, reply count and status. The adapter keeps its
 * own list, which starts empty, grows only through setList and is emptied by clearList.
 */
package com.telbetro.yinongbao.adapter.hospital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.unit.hospital.AskQuestionUnit;

import java.util.ArrayList;

public class MyAskAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private ArrayList<AskQuestionUnit>  list;

	public MyAskAdapter(Context context){
		inflater = LayoutInflater.from(context);
		list = new ArrayList<AskQuestionUnit>();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AskQuestionUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder{
		TextView tv1,tv2,tv4,tv5;
	}
	

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// Rows are reused: a new row and holder are made only when no view is passed in, and the
		// holder is stored as the tag so later calls skip findViewById.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_my_ask_question_list, null);
			holder.tv1 = (TextView) view.findViewById(R.id.tv_title);
			holder.tv2 = (TextView) view.findViewById(R.id.tv_time);
			holder.tv4 = (TextView) view.findViewById(R.id.tv_reply);
			holder.tv5 = (TextView) view.findViewById(R.id.tv_satau);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		AskQuestionUnit unit = getItem(position);
		
		// Every field is set on each call, so a reused row never keeps text from the entry it
		// showed before.
		holder.tv1.setText(unit.title);
		holder.tv2.setText(unit.addTime);
		//回复 +个数
		holder.tv4.setText("回复 "+unit.replies);
		holder.tv5.setText(unit.status);
		
		
		return view;
	}
	
	public void clearList(){
		list.clear();
	}
	
	/**
	 * Appends a batch after the current entries; a null batch is ignored.
	 */
	public void setList(ArrayList<AskQuestionUnit> list){
		if(list!=null){
			this.list.addAll(list);
		}
	}
	
	
}
