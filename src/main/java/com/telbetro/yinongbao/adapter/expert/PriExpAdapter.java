/*
 * Backs a selectable list of experts: each row shows an avatar, real name, group name and skill
 * from a PriExp entry, plus a check icon whose state is the entry's choose flag. The list is the
 * caller's object, used in place; setList appends to it and clearList empties it, and neither one
 * notifies the view. Tapping a row flips the entry's flag and redraws only that row's icon.
 */
package com.telbetro.yinongbao.adapter.expert;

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
import com.telbetro.yinongbao.unit.exper.PriExp;

import java.util.List;

public class PriExpAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private Context context;
	private List<PriExp> list;
	private ImageLoader mImageLoader;
	/**
	 * Width as passed in; one sixth of it becomes the avatar side, e.g. 720 gives a 120 by 120
	 * image.
	 */
	private int width;
	
	public List<PriExp> getList() {
		return list;
	}

	public PriExpAdapter(Context context,List<PriExp> list,int width){
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageLoader = new ImageLoader(context);
		this.list = list;
		this.width = width;
	}
	/**
	 * Appends rather than replaces, writing into the caller's list; a null argument makes addAll
	 * throw.
	 */
	public void setList(List<PriExp> list){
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so the check icon
		// is always set from the entry's flag.
		View view = inflater.inflate(R.layout.item_my_collect_expert_list, null);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView context = (TextView) view.findViewById(R.id.context);
		TextView tvPosition = (TextView) view.findViewById(R.id.position);
		RelativeLayout rela_list_ho_team = (RelativeLayout)view.findViewById(R.id.rela_list_ho_team);
		final ImageView iv_check = (ImageView)view.findViewById(R.id.iv_check);
		if(list.get(position).isChoose()){
			iv_check.setImageResource(R.mipmap.btn_collect_checked);
		}else{
			iv_check.setImageResource(R.mipmap.btn_collect_uncheck);
		}
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(width/6, width/6);
		image.setLayoutParams(lay);
		// Round cropping is set on the shared loader before each display, with the same width/6
		// size as the layout params.
		mImageLoader.setIS_ROUND(true, width/6, true);
		mImageLoader.DisplayImage(list.get(position).getAvatar(), image, false);
		title.setText(list.get(position).getRealname());
		context.setText(list.get(position).getGroupname());
		tvPosition.setText(list.get(position).getSkill());
		rela_list_ho_team.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is toggled in the model first and then read back, so the icon always
				// matches the stored state; position is final so this listener keeps its own row.
				list.get(position).setChoose(!list.get(position).isChoose());
				if(list.get(position).isChoose()){
					iv_check.setImageResource(R.mipmap.btn_collect_checked);
				}else{
					iv_check.setImageResource(R.mipmap.btn_collect_uncheck);
				}
			}
		});
		iv_check.setVisibility(View.VISIBLE);
		return view;
	}

}
