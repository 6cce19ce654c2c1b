/*
 * Fills list rows for collected hospitals with a title, an introduction, a square icon, a row of
 * hospital-type markers and a check mark for multi-select editing. setList appends items and one
 * false flag per item to mImage_bs, keeping both collections at equal size so getView can read
 * each by position. indexList holds the selected positions as strings; changeState, checkAll and
 * clearCheck update it together with the flags and refresh the list. setIS_UPDATE turns edit mode
 * on or off for all rows.
 */
package com.telbetro.yinongbao.adapter.collect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.hospital.HospitalTypeHelper;
import com.telbetro.yinongbao.unit.collect.CollectUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressLint("ViewHolder")
public class MyCollectHospitalAdapter extends BaseAdapter {

	private ImageLoader loader;
	private LayoutInflater inflater;
	private ArrayList<CollectUnit> list;
	/**
	 * Used as pixels: the icon side is width / 6.
	 */
	private int width = 0;
	/**
	 * While true, each row's check mark is visible.
	 */
	private boolean IS_UPDATE = false;

	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean is_upd) {
		this.IS_UPDATE = is_upd;
		notifyDataSetChanged();
	}

	/**
	 * Takes an Activity rather than a plain Context because that Activity is kept and passed to
	 * HospitalTypeHelper for each row.
	 */
	public MyCollectHospitalAdapter(Activity context, int width) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<CollectUnit>(
);
		this.loader = new ImageLoader(context);
		this.width = width;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CollectUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Child views are looked up once per inflated row and cached in the tag, so recycled rows
		// reuse them.
		ViewHolder viewHolder = null;
		if (convertView == null) {

			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_my_collect_hosi_list, null);

			viewHolder.iv_check = (ImageView) convertView
					.findViewById(R.id.iv_check);

			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.tvContext = (TextView) convertView
					.findViewById(R.id.context);
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.image);
			viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.lin_hosi_type);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final CollectUnit itemValue = getItem(position);

		viewHolder.tvTitle.setText(itemValue.getTitle());
		viewHolder.tvContext.setText(itemValue.getIntroduce());
		// Integer division, e.g. width 720 gives a 120 by 120 pixel icon.
		viewHolder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width / 6, width / 6));
		// The helper receives this row's type container, the item's hospital types, the shared
		// loader and the Activity; it runs on every bind, so a recycled row is refilled for its
		// new item.
		HospitalTypeHelper.setType(viewHolder.linearLayout, list.get(position).getHospitalTypes(), loader, context);
		// Rounding is configured on the shared loader just before this row's image request, sized
		// like the icon.
		loader.setIS_ROUND(true, width / 6, true);
		loader.DisplayImage(itemValue.getImage(), viewHolder.iconView, false);
		// Set on each bind because a recycled row keeps the check state of the row it showed
		// before.
		if (IS_UPDATE) {
			viewHolder.iv_check.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_check.setVisibility(View.GONE);
		}
		// Needs a flag at this index; setList adds one per item, so flags and items have the same
		// length.
		if (mImage_bs.elementAt(position)) {
			viewHolder.iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
		} else {
			viewHolder.iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
		}

		return convertView;
	}

	/**
	 * Per-item selection flags, indexed like list.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Selected positions as decimal strings, e.g. "0" and "4"; readable by callers.
	 */
	public List<String> indexList = new ArrayList<String>();

	class ViewHolder {

		TextView tvTitle, tvContext;
		ImageView iconView;
		ImageView iv_check;
		LinearLayout linearLayout;
	}

	/**
	 * Clears items, flags and selection without calling notifyDataSetChanged.
	 */
	public void clearList() {
		indexList.clear();
		list.clear();
		mImage_bs.clear();
	}

	/**
	 * Adds to the existing items instead of replacing them; null is ignored and nothing is
	 * refreshed.
	 */
	public void setList(ArrayList<CollectUnit> list_M) {
		if (list_M != null) {
			list.addAll(list_M);
			// one unchecked flag per newly added item
			for (int k = 0; k < list_M.size(); k++) {
				mImage_bs.add(false);
			}
		}
	}

	public void clearCheck() {
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			mImage_bs.setElementAt(false, i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the selection with every index, e.g. two items give "0", "1".
	 */
	public void checkAll() {
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			indexList.add("" + i);
			mImage_bs.setElementAt(true, i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns true when the position becomes selected. remove gets a String, so it removes by
	 * value, not by index.
	 */
	public boolean changeState(int position) {
		boolean check_b = false;
		if (indexList.contains("" + position)) {
			indexList.remove("" + position);
			check_b = false;
		} else {
			indexList.add("" + position);
			check_b = true;
		}
		// Flipped independently of the indexList test; the two agree as long as only these methods
		// change the selection.
		mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
		notifyDataSetChanged();
		return check_b;
	}

	/**
	 * Assigned in the constructor and used only by HospitalTypeHelper in getView.
	 */
	private Activity context;
}
