/*
 * Lists collected items with a title and an image, and adds a check mark per row while in edit
 * mode. Selection is kept in two parallel structures: mImage_bs holds one Boolean per row, and
 * indexList holds the indices of checked rows as strings. setList and clearList grow and empty
 * mImage_bs together with the items, so getView can index it by position. checkAll, clearCheck and
 * changeState update both structures and then redraw.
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

public class MyCollectCropAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<CollectUnit> list;
	private ImageLoader loader;
	private int width;
	/**
	 * When true the check icons are visible, and the setter redraws so the change shows at once.
	 */
	private boolean IS_UPDATE = false;// 是否在編輯狀態
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	/**
	 * Checking rows 0 and 2 leaves this as ["0", "2"].
	 */
	public List<String> indexList = new ArrayList<String>();

	public MyCollectCropAdapter(Context context, int width) {
		inflater = LayoutInflater.from(context);
		list = new ArrayList<CollectUnit>();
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean IS_UPDATE) {
		this.IS_UPDATE = IS_UPDATE;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_my_collect_pic_list, null);
			holder.iv_check = (ImageView) view.findViewById(R.id.iv_check);
			holder.tvTitle = (TextView) view.findViewById(R.id.title);
			holder.iconView = (ImageView) view.findViewById(R.id.image);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		CollectUnit item = getItem(pos);
		holder.tvTitle.setText(item.getTitle());
		// A width of 720 gives a 144 pixel square image.
		holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(width
				/ 5, width / 5));
		loader.DisplayImage(item.getImage(), holder.iconView, false);

		if (IS_UPDATE) {
			holder.iv_check.setVisibility(View.VISIBLE);
		} else {
			holder.iv_check.setVisibility(View.GONE);
		}
		// The check image is set even when it is hidden, so it is already correct when edit mode
		// turns on.
		if (mImage_bs.elementAt(pos)) {
			holder.iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
		} else {
			holder.iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);

		}
		return view;
	}

	public void clearList() {
		indexList.clear();
		list.clear();
		mImage_bs.clear();
	}

	public void setList(ArrayList<CollectUnit> alist) {
		if (alist != null) {
			list.addAll(alist);
			// One unchecked flag is added per new item, which keeps mImage_bs the same length as
			// list.
			for (int i = 0; i < alist.size(); i++) {
				mImage_bs.add(false);
			}
		}
	}

	class ViewHolder {
		ImageView iconView, iv_check;
		TextView tvTitle;
	}

	public void clearCheck() {
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			mImage_bs.setElementAt(false, i);
		}
		notifyDataSetChanged();
	}

	public void checkAll() {
		indexList.clear();
		for (int i = 0; i < mImage_bs.size(); i++) {
			indexList.add("" + i);
			mImage_bs.setElementAt(true, i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the row's new checked state. For example, unchecked row 3 adds "3", flips false to
	 * true and returns true. Because the argument is a String, remove takes out that value rather
	 * than an element at an index.
	 */
	public boolean changeState(int position) {
		boolean result;
		if (indexList.contains("" + position)) {
			indexList.remove("" + position);
			result = false;

		} else {
			indexList.add("" + position);
			result = true;
		}
		mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
		notifyDataSetChanged();
		return result;

	}
}
