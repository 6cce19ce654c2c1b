/*
 * Renders MessageUnit items from adapter_message with the title, description, add time and an
 * optional thumbnail, left at the size the layout gives it. This adapter creates and owns its
 * list, and setList ignores null input. Neither setList nor clearList calls notifyDataSetChanged,
 * so callers must refresh afterwards. Every getView call inflates a new row and a new ViewHolder.
 */
package com.telbetro.yinongbao.adapter.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.message.MessageUnit;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
	private List<MessageUnit> list;
	private ImageLoader loader;
	
	public MessageAdapter(Context context) {
    	inflater = LayoutInflater.from(context);
    	list=new ArrayList<MessageUnit>();
    	loader=new ImageLoader(context);
	}
    
    class ViewHolder {
		TextView tvTitle;
		TextView tvDecs,tvDate;
		ImageView iconView;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.adapter_message, null);
        holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
        holder.tvDecs = (TextView) view.findViewById(R.id.tv_dec);
        holder.tvDate= (TextView) view.findViewById(R.id.tv_date);
        holder.iconView = (ImageView) view.findViewById(R.id.iv_image);
        MessageUnit item = getItem(position);
		holder.tvTitle.setText(item.getTitle());
        holder.tvDecs.setText(item.getDescription());
        holder.tvDate.setText(item.getAddtime());
        // When the thumb is null or blank, the image view is hidden so the text takes its space.
        // Otherwise the loader fills it with no size override.
        if (comFunction.isNullorSpace(item.getThumb())) {
        	holder.iconView.setVisibility(View.GONE);
		}else {
			holder.iconView.setVisibility(View.VISIBLE);
			loader.DisplayImage(item.getThumb(), holder.iconView, false);
		}
        
        return view;
    }
    
    public void clearList(){
    	list.clear();
    }
    
    public void setList(List<MessageUnit> list){
    	// A null page is skipped instead of throwing, so the current items stay as they are.
    	if (list!=null) {
    		this.list.addAll(list);
		}
    }
}
