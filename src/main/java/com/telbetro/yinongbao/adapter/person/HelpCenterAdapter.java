/*
 * Fills a list of help categories, each row showing the category name and up to four of its
 * entries, and sends taps on to other screens. Rows are recycled through a ViewHolder stored in
 * the view tag, so getView first hides every entry and then shows only the ones the current item
 * has. Tapping the title sends the category id with type 2 to HelpCenterNextActivity. Tapping an
 * entry sends that entry's id to HelpCenterItemDetailActivity. Both go through IntentToOther.
 */
package com.telbetro.yinongbao.adapter.person;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.person.HelpCenterItemDetailActivity;
import com.telbetro.yinongbao.activity.person.HelpCenterNextActivity;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.TextListUnit;
import com.telbetro.yinongbao.unit.person.HelpDataUnit;

import java.util.ArrayList;

public class HelpCenterAdapter extends BaseAdapter {
	/**
	 * Starts empty and changes only through clearList and setList. Neither method notifies the
	 * list view, so the caller refreshes the adapter after changing the data.
	 */
	private ArrayList<HelpDataUnit> list;
	private LayoutInflater inflater;
	private Context context;

	public HelpCenterAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.list = new ArrayList<HelpDataUnit>();
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HelpDataUnit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflates the row once and caches its child views in a holder kept as the tag, so
			// calls with a recycled view skip the findViewById lookups.
			convertView = inflater.inflate(R.layout.item_help_center_list, null);

			holder.lin_title = (LinearLayout) convertView.findViewById(R.id.lin_title);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_text_1 = (TextView) convertView.findViewById(R.id.tv_text_1);
			holder.tv_text_2 = (TextView) convertView.findViewById(R.id.tv_text_2);
			holder.tv_text_3 = (TextView) convertView.findViewById(R.id.tv_text_3);
			holder.tv_text_4 = (TextView) convertView.findViewById(R.id.tv_text_4);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HelpDataUnit data = getItem(pos);

		holder.tvTitle.setText(data.getCatname());

		// The holder may come from a row that showed more entries, so without this reset a
		// recycled row would keep stale entries visible. INVISIBLE rather than GONE keeps the
		// space of hidden slots.
		holder.tv_text_1.setVisibility(View.INVISIBLE);
		holder.tv_text_2.setVisibility(View.INVISIBLE);
		holder.tv_text_3.setVisibility(View.INVISIBLE);
		holder.tv_text_4.setVisibility(View.INVISIBLE);
		// Show up to four entries; any size other than 1..3 shows all four
		int size = data.getH_data().size();
		// The nested checks fall through from the highest slot down. For example, size 3 skips
		// slot four and then shows slots three, two and one. Slots past the size keep the hidden
		// state set above, and with more than four entries only the first four appear.
		if (size != 1) {
			if (size != 2) {
				if (size != 3) {
					holder.tv_text_4.setVisibility(View.VISIBLE);
					holder.tv_text_4.setText(data.getH_data().get(3).getText());
				}
				holder.tv_text_3.setVisibility(View.VISIBLE);
				holder.tv_text_3.setText(data.getH_data().get(2).getText());
			}
			holder.tv_text_2.setVisibility(View.VISIBLE);
			holder.tv_text_2.setText(data.getH_data().get(1).getText());
		}
		holder.tv_text_1.setVisibility(View.VISIBLE);
		holder.tv_text_1.setText(data.getH_data().get(0).getText());

		// Listeners are set again on every call so that a recycled holder points at the current
		// position. Each listener reads list at tap time, and slot n opens entry n-1.
		holder.lin_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("catid", list.get(pos).getCatid());
				bundle.putInt("type", 2);
				new IntentToOther(context, HelpCenterNextActivity.class, bundle);
			}
		});

		holder.tv_text_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("itemid", list.get(pos).getH_data().get(0).getId());
				new IntentToOther(context, HelpCenterItemDetailActivity.class, bundle);
			}

		});

		holder.tv_text_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("itemid", list.get(pos).getH_data().get(1).getId());
				new IntentToOther(context, HelpCenterItemDetailActivity.class, bundle);
			}

		});

		holder.tv_text_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("itemid", list.get(pos).getH_data().get(2).getId());
				new IntentToOther(context, HelpCenterItemDetailActivity.class, bundle);
			}

		});

		holder.tv_text_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("itemid", list.get(pos).getH_data().get(3).getId());
				new IntentToOther(context, HelpCenterItemDetailActivity.class, bundle);
			}

		});

		return convertView;
	}

	class ViewHolder {
		LinearLayout lin_title;
		TextView tvTitle, tv_text_1, tv_text_2, tv_text_3, tv_text_4;
	}

	public void clearList() {
		list.clear();
	}

	/**
	 * Appends rather than replaces, and a null argument is ignored, so call clearList first to
	 * replace the contents.
	 */
	public void setList(ArrayList<HelpDataUnit> addData) {
		if (addData != null) {
			list.addAll(addData);
		}
	}
}
