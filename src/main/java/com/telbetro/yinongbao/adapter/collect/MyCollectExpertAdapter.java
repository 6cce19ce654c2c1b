/*
 * Binds collected CollectUnit entries to list rows that show a title, an introduction, a position
 * text and a square icon, plus a per-row check mark used in a multi-select edit mode. setList
 * appends items and adds one false flag per item to mImage_bs, so items and flags share indices,
 * and getView reads both by position. changeState, checkAll and clearCheck edit those flags
 * together with indexList, the selected positions stored as strings, and then refresh the list.
 * setIS_UPDATE shows or hides every check mark, and clearList empties all three collections.
 */
package com.telbetro.yinongbao.adapter.collect;

import android.annotation.SuppressLint;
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

@SuppressLint("ViewHolder")
public class MyCollectExpertAdapter extends BaseAdapter {
	
	private ImageLoader loader;
	private LayoutInflater inflater;
	private ArrayList<CollectUnit> listM;
	/**
	 * Width passed by the caller and used as pixels; every icon side is derived from it.
	 */
	private int width = 0;
	/**
	 * Edit mode flag: while true, each row shows its check mark.
	 */
	private boolean IS_UPDATE = false;

	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean is_upd) {
		this.IS_UPDATE = is_upd;
		notifyDataSetChanged();
	}

	public MyCollectExpertAdapter(Context context, int width) {
		inflater = LayoutInflater.from(context);
		listM = new ArrayList<CollectUnit>(
);
		this.loader = new ImageLoader(context);
		this.width = width;
	}

	@Override
	public int getCount() {
		return listM.size();
	}

	@Override
	public CollectUnit getItem(int position) {
		return listM.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Each row is inflated once and its child views are cached in a ViewHolder stored as the
		// view's tag, so recycled rows skip findViewById.
		ViewHolder viewHolder = null;
		if (convertView == null) {

			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout. item_my_collect_expert_list, null);

			viewHolder.iv_check = (ImageView) convertView
					.findViewById(R.id. iv_check);

			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id. title);
			viewHolder.tvContext = (TextView) convertView
					.findViewById(R.id. context);
			viewHolder.tvPosition = (TextView) convertView
					.findViewById(R.id. position);
			
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id. image );
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final CollectUnit itemValue = getItem(position);

		viewHolder.tvTitle.setText( itemValue.getTitle());
		viewHolder.tvContext .setText( itemValue.getIntroduce());
		viewHolder.tvPosition .setText( itemValue.getPosition());
		
		// Integer division keeps the icon square, e.g. width 720 gives 120 by 120 pixels.
		viewHolder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width / 6, width / 6));
		
		// Rounding is set on the shared loader right before each DisplayImage call, using the same
		// width / 6 size as the icon.
		loader.setIS_ROUND(true, width / 6, true);
		loader.DisplayImage( itemValue.getImage(), viewHolder.iconView, false);
		// Visibility and background are set on every call because a recycled row still carries the
		// state of the row it last showed.
		if(IS_UPDATE){
			viewHolder.iv_check.setVisibility(View. VISIBLE);
		} else {
			viewHolder.iv_check.setVisibility(View. GONE);
		}
		// Needs a flag at this position; setList adds one flag per item, so the flag count matches
		// getCount.
		if(mImage_bs.elementAt( position)){
			viewHolder.iv_check.setBackgroundResource(R.mipmap. btn_collect_checked);
		} else {
			viewHolder.iv_check.setBackgroundResource(R.mipmap. btn_collect_uncheck);
		}

		return convertView;
	}

	/**
	 * Selection flag per item, indexed like listM.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Selected positions as decimal strings, e.g. position 3 is stored as "3"; it is public so
	 * callers can read the current selection.
	 */
	public List<String> indexList = new ArrayList<String>();

	class ViewHolder {

		TextView tvTitle, tvContext,  tvPosition;
		ImageView iconView;
		ImageView iv_check;
	}

	/**
	 * Empties items, flags and selection together but does not call notifyDataSetChanged, so the
	 * rows change only on a later refresh.
	 */
	public void clearList() {
		indexList.clear();
		listM.clear();
		mImage_bs.clear();
	}

	/**
	 * Appends rather than replaces, so repeated calls add more rows; a null list is ignored and no
	 * refresh is triggered here.
	 */
	public void setList(ArrayList<CollectUnit> list_M) {
		if (list_M != null) {
			listM.addAll(list_M);
			// one unchecked flag per newly added item
			for (int k = 0; k < list_M.size(); k++) {
				mImage_bs.add(false);
			}
		}
	}

	public void clearCheck() {
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			mImage_bs.setElementAt( false, i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the selection from scratch, e.g. three flags give indexList "0", "1", "2" and all
	 * flags true.
	 */
	public void checkAll() {
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			indexList.add( "" + i);
			mImage_bs.setElementAt( true, i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Toggles one position and returns true if it is now selected; since the argument is a String,
	 * remove deletes that value, not an index.
	 */
	public boolean changeState(int position) {
		boolean check_b = false;
		if (indexList.contains( "" + position)) {
			indexList.remove( "" + position );			
			check_b = false;
		} else {
			indexList.add( "" + position);
			check_b = true;
		}
		// The flag is flipped on its own, so it matches indexList only while every selection
		// change goes through these methods.
		mImage_bs.setElementAt( !mImage_bs.elementAt( position), position);
		notifyDataSetChanged();
		return check_b;
	}
}
