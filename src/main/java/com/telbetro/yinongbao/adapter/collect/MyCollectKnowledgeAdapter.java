/*
 * Shows collected knowledge entries as title-only rows, each with a check mark for multi-select
 * editing. setList appends items and adds one false flag per item to mImage_bs, so getView can
 * read the item and its flag at the same position. The selected positions are kept as strings in
 * indexList; changeState, checkAll and clearCheck update those strings and the flags together,
 * then refresh. setIS_UPDATE shows or hides all check marks at once.
 */
package com.telbetro.yinongbao.adapter.collect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.unit.collect.CollectUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MyCollectKnowledgeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<CollectUnit> list;
	/**
	 * While true, rows show their check mark.
	 */
	private boolean IS_UPDATE = false;

	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean is_upd) {
		this.IS_UPDATE = is_upd;
		notifyDataSetChanged();
	}

	public MyCollectKnowledgeAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<CollectUnit>(
);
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

		// Views are inflated once per row and cached in the tag for reuse when recycled.
		ViewHolder viewHolder = null;
		if (convertView == null) {

			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_my_collect_knowledge_list, null);

			viewHolder.iv_check = (ImageView) convertView
					.findViewById(R.id.iv_check);
			viewHolder.tvtitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final CollectUnit itemValue = getItem(position);

		viewHolder.tvtitle.setText(itemValue.getTitle());

		// Both visibility and background are reset on each bind since recycled rows keep the last
		// row's state.
		if (IS_UPDATE) {
			viewHolder.iv_check.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_check.setVisibility(View.GONE);
		}
		// A flag must exist at this position; setList adds exactly one per item.
		if (mImage_bs.elementAt(position)) {
			viewHolder.iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
		} else {
			viewHolder.iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
		}

		return convertView;
	}

	/**
	 * Selection flags, same indices as list.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Selected positions as strings, e.g. position 2 is "2".
	 */
	public List<String> indexList = new ArrayList<String>();

	class ViewHolder {

		ImageView iv_check;
		TextView tvtitle;
	}

	/**
	 * Resets items, flags and selection but does not notify, so the list redraws only on a later
	 * refresh.
	 */
	public void clearList() {
		indexList.clear();
		list.clear();
		mImage_bs.clear();
	}

	/**
	 * Appends to the current items; a null argument is skipped and no refresh is issued.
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
	 * Selects every index, e.g. four items give "0" to "3" and four true flags.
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
	 * Returns true if the position ends up selected; the String argument makes remove match by
	 * value.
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
		// Flip stays consistent with indexList only while all selection edits use these methods.
		mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
		notifyDataSetChanged();
		return check_b;
	}
}
