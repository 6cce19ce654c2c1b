/*
 * Renders MessageUnit items as rows from adapter_exper_message, showing the title, description and
 * add time, plus a thumbnail sized to the full given width and half that height. The list passed
 * to the constructor is kept and changed in place by setList and clearList, and neither calls
 * notifyDataSetChanged. getView inflates a new row and builds a new ViewHolder on every call. The
 * holder only groups the view lookups made within that one call.
 */
package com.telbetro.yinongbao.adapter.message;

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
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.message.MessageUnit;

import java.util.List;

public class ExperMessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
	private List<MessageUnit> list;
	private int width;
	private ImageLoader loader;
	
	public ExperMessageAdapter(Context context,List<MessageUnit> list,int width) {
    	inflater = LayoutInflater.from(context);
    	this.list=list;
    	this.width=width;
    	loader=new ImageLoader(context);
    	// Asks this adapter's own loader for FIT_XY scaling, which stretches the thumbnail to the
    	// width by width/2 box set in getView instead of keeping its aspect ratio.
    	loader.setType(ImageView.ScaleType.FIT_XY);
	}
    
    public void setList(List<MessageUnit> list){
    	this.list.addAll(list);
    }
    
    public void clearList(){
    	list.clear();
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
        View view = inflater.inflate(R.layout.adapter_exper_message, null);
        holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
        holder.tvDecs = (TextView) view.findViewById(R.id.tv_dec);
        holder.tvDate= (TextView) view.findViewById(R.id.tv_date);
        holder.iconView = (ImageView) view.findViewById(R.id.iv_image);
        MessageUnit item = getItem(position);
		holder.tvTitle.setText(item.getTitle());
        holder.tvDecs.setText(item.getDescription());
        holder.tvDate.setText(item.getAddtime());
        // When the thumb is null or blank by isNullorSpace, the image is hidden entirely.
        // Otherwise, e.g. a width of 720, it becomes a 720 by 360 banner.
        if (comFunction.isNullorSpace(item.getThumb())) {
        	holder.iconView.setVisibility(View.GONE);
		}else {
			holder.iconView.setVisibility(View.VISIBLE);
			loader.DisplayImage(item.getThumb(), holder.iconView, false);
			holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width, width/2));
		}
        
        return view;
    }
}
