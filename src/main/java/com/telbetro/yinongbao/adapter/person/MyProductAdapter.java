/*
 * Shows the user's products as rows with a square thumbnail, name, a spec-and-price line and a
 * quantity. The adapter holds the caller's list itself and has no click handling and no methods
 * that change the list, so the caller edits that list and then refreshes the adapter.
 */
package com.telbetro.yinongbao.adapter.person;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.unit.person.listpage.ListPageProductUnit;

import java.util.List;

public class MyProductAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ListPageProductUnit> list;
	private ImageLoader imageLoader;
	private int width;
	private Context context;

	public MyProductAdapter(Context context, List<ListPageProductUnit> list, int width) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		// Thumbnails are square with a side of one fifth of the given width, truncated by integer
		// division. For example, 720 gives 144.
		this.width = width / 5;
		imageLoader = new ImageLoader(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View rowView = null;
		rowView = inflater.inflate(R.layout.list_my_product, null);
		TextView tvTitle = (TextView) rowView.findViewById(R.id.text_list_title);
		TextView tvNext = (TextView) rowView.findViewById(R.id.text_list_next);
		TextView tvCount = (TextView) rowView.findViewById(R.id.text_list_count);
		ImageView imgProduct = (ImageView) rowView.findViewById(R.id.img_my_product);
		imgProduct.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		imageLoader.DisplayImage(list.get(pos).getThumb_pic(), imgProduct, false);
		tvTitle.setText(list.get(pos).getName());
		// Builds one line from the first label and the spec, then two spaces, then the second
		// label and the price.
		tvNext.setText(context.getString(R.string.tv_list_product_01) + list.get(pos).getSpec() + "  " + context.getString(R.string.tv_list_product_02)
				+ list.get(pos).getPrice());
		// Quantity is shown as a multiplier, so 3 becomes "x3".
		tvCount.setText("x" + list.get(pos).getQuantity());
		return rowView;
	}
}
