/*
 * Feeds collected video items into a list view and adds an edit mode that shows a check icon on
 * every row, along with a per-row selection state. setList appends items and adds one false flag
 * per item, so mImage_bs stays index-aligned with list, and getView reads both by position.
 * Selection is held twice: mImage_bs drives the icon, and the public indexList holds selected
 * positions as decimal strings such as "0" or "3". clearCheck, checkAll and changeState update
 * both together and then refresh the view.
 */
package com.telbetro.yinongbao.adapter.collect;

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
import com.telbetro.yinongbao.unit.collect.CollectUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 我的收藏的视频的适配器
 */
public class MyCollectVideoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Edit mode flag; when true every row shows iv_check, and when false the icon is GONE whatever
     * the row's selection is.
     */
    private boolean IS_UPDATE = false;
    private ArrayList<CollectUnit> list;
    private Vector<Boolean> mImage_bs = new Vector<>();
    private ImageLoader loader;
    private int width;

    /**
     * Selected positions as strings, in the order they were selected; it is public, so code
     * outside the adapter reads it and can change it directly.
     */
    public List<String> indexList = new ArrayList<>();

    public MyCollectVideoAdapter(Context context,int width) {
        inflater = LayoutInflater.from(context);
        list = new ArrayList<>();
        loader = new ImageLoader(context);
        this.width = width;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CollectUnit getItem(int position) {
        return list.get(position);
    }

    public  boolean getIS_UPDATE(){

        return IS_UPDATE;
    }

    public void setIS_UPDATE(boolean isUpdate){
        IS_UPDATE = isUpdate;
        // Refreshes at once so the check icons appear or vanish on all visible rows.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v;
        // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag only
        // when convertView is null, otherwise the cached views are reused, so every field below
        // must be set on each call to overwrite the previous row's content.
        if(convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.item_my_collect_video_list,null);
            holder.iv_check = (ImageView) v.findViewById(R.id.iv_check);
            holder.tvTitle = (TextView) v.findViewById(R.id.title);
            holder.tvContext = (TextView) v.findViewById(R.id.context);
            holder.iconView = (ImageView) v.findViewById(R.id.image);
            v.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        CollectUnit unit = getItem(position);
        holder.tvTitle.setText(unit.getTitle());
        holder.tvContext.setText(unit.getIntroduce());

        // Thumbnail is a quarter of width wide, using integer math; for width 1080 that is 270
        // wide and 1080/16*3 = 67*3 = 201 high.
        holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width / 4, width / 16 * 3));
        loader.DisplayImage(unit.getImage(), holder.iconView, false);

        if(IS_UPDATE){
            holder.iv_check.setVisibility(View.VISIBLE);
        }else{
            holder.iv_check.setVisibility(View.GONE);
        }

        // elementAt throws if mImage_bs is shorter than list, which is why setList adds one flag
        // per item.
        if(mImage_bs.elementAt(position)){
            holder.iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
        }else{
            holder.iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
        }
        return v;
    }

    /**
     * Empties items, flags and selection together but does not notify, so the view refreshes only
     * when notifyDataSetChanged is called later.
     */
    public void clearList(){
        indexList.clear();
        list.clear();
        mImage_bs.clear();
    }
    public void setList(ArrayList<CollectUnit> strings){
        if(strings!=null) {
            list.addAll(strings);
            // one unchecked flag per newly added item
            for(int i = 0; i < strings.size(); i ++)
                mImage_bs.add(false);
        }
    }
    public void clearCheck(){
        indexList.clear();
        for(int i = 0; i < mImage_bs.size();i++){
            mImage_bs.setElementAt(false,i);
        }
        notifyDataSetChanged();
    }
    /**
     * Sets every flag and rebuilds indexList as "0" up to size-1; clearing first keeps any
     * position from appearing twice.
     */
    public void checkAll(){
        indexList.clear();
        for(int i = 0; i < mImage_bs.size();i++){
            indexList.add(i+"");
            mImage_bs.setElementAt(true,i);
        }
        notifyDataSetChanged();
    }
    /**
     * Returns the new state: position 3 not yet in indexList is added as "3" and true is returned,
     * and a second call removes it and returns false, while the icon flag is toggled alongside.
     */
    public boolean changeState(int position){
        boolean IS_CHECKED=false;
        if(indexList.contains(position+"")){
            indexList.remove(position+"");
            IS_CHECKED = false;
        }else{
            indexList.add(position+"");
            IS_CHECKED = true;
        }
        mImage_bs.setElementAt(!mImage_bs.elementAt(position),position);
        notifyDataSetChanged();
        return IS_CHECKED;
    }
    class ViewHolder{
        ImageView iv_check;
        TextView tvTitle;
        ImageView iconView;
        TextView tvContext;
    }
}
