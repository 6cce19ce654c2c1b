/*
 * Lists downloaded videos and supports a selection mode for deleting them. Each VideoDownUnit
 * keeps its own check flag, so selecting, checking all and clearing all just change those flags
 * and redraw. In normal mode a row tap opens VideoDesActivity. In edit mode (IS_UPDATE) it toggles
 * the row's check and refreshes the delete button's count text through setTextEdit. delData then
 * removes the checked entries from the "video" table and deletes their files, returning the total
 * size it parsed from them.
 */
package com.telbetro.yinongbao.adapter.video;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.video.VideoDesActivity;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.unit.VideoDownUnit;

import java.io.File;
import java.util.List;


public class MyVideoDownLoadAdapter extends BaseAdapter {

	/**
	 * Stored as passed in, so it is the caller's list. clearList and the check changes act on that
	 * same list.
	 */
	private List<VideoDownUnit> list;
	private ImageLoader mImageLoader;
	private LayoutInflater inflater;
	private Context context;
	private int width;
	/**
	 * Edit mode. It shows the check boxes and makes a row tap toggle the check instead of opening
	 * the video.
	 */
	private boolean IS_UPDATE = false;
	private boolean loadDelete = false;

	private Button button;
	/**
	 * When set, setTextEdit adds one to the count shown on the delete button.
	 */
	private boolean check;
	private int deleteSize;

	public MyVideoDownLoadAdapter(Context context, int width , List<VideoDownUnit>list) {
		inflater = LayoutInflater.from(context);
		this.width = width;
		this.context = context;

		this.list = list;
		mImageLoader = new ImageLoader(context);
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public void clearList(){
		list.clear();
	}

	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean IS_UPDATE) {
		this.IS_UPDATE = IS_UPDATE;
		notifyDataSetChanged();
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

		convertView = inflater.inflate(R.layout.item_my_collect_expert_list,
				null);
		final ImageView iv_check = (ImageView) convertView
				.findViewById(R.id.iv_check);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);

		TextView context = (TextView) convertView.findViewById(R.id.context);
		TextView tv_title = (TextView) convertView.findViewById(R.id.title);

		if (IS_UPDATE) {
			iv_check.setVisibility(View.VISIBLE);
		} else {
			iv_check.setVisibility(View.GONE);
		}
		if (list.get(position).isCheck()) {
			iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
		} else {
			iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
		}

		context.setText(list.get(position).getSize());
		tv_title.setText(list.get(position).getTitle());
		tv_title.setTextSize(16);
		// Integer arithmetic: a width of 1080 gives a 270 by 201 image, since 1080/16 is 67 and
		// 67*3 is 201.
		image.setLayoutParams(new RelativeLayout.LayoutParams(width / 4, width / 16 * 3));
		mImageLoader.DisplayImage(list.get(position).getImageUrl(), image,
				false);

		convertView.findViewById(R.id.rela_list_ho_team).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (getIS_UPDATE()) {
							changeState(position);
							setTextEdit();
						} else {

							Bundle bundle = new Bundle();
							// Passes from=3 and the video id to the detail screen.
							bundle.putInt("from", 3);
							bundle.putString("id", ((VideoDownUnit)getItem(position)).getId());
							new IntentToOther(MyVideoDownLoadAdapter.this.context, VideoDesActivity.class, bundle);

						}
					}

				});
		return convertView;
	}

	public void clearCheck(){
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setCheck(false);
		}
		setTextEdit();
		notifyDataSetChanged();
	}

	/**
	 * Marks every row checked and refreshes the button text. The returned value is always 0
	 * because fileSize is never changed.
	 */
	public double checkAll() {
		double fileSize = 0;
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setCheck(true);
		}
		setTextEdit();
		notifyDataSetChanged();
		return fileSize;
	}

	public void changeState(int pos) {
		list.get(pos).setCheck(!list.get(pos).isCheck());
		notifyDataSetChanged();
	}

	public void setTextView(Button btn_add) {
		this.button = btn_add;
	}

	private void setLoadDelete(boolean b) {
		loadDelete = b;
	}

	/**
	 * The count is the number of checked rows, plus one when a button is set and loadDelete is
	 * true, plus one when check is true. Zero shows the plain delete label; otherwise "{1}" in the
	 * second label is replaced by the count. The button is used in both branches, so setTextView
	 * must be called first.
	 */
	public void setTextEdit() {
		deleteSize = getChickSize();
		if (button != null && loadDelete) {

			deleteSize += 1;
		}
		if (check) {

			deleteSize += 1;
		}

		if (deleteSize == 0) {
			button.setText(context.getString(R.string.btn_video_del));
		} else {
			button.setText(context.getString(R.string.btn_video_del_2).replace(
					"{1}", "" + deleteSize));
		}

	}

	public int getChickSize() {
		int size = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isCheck()) {
				size++;

			}
		}
		return size;
	}

	/**
	 * For each checked row, deletes the "video" row with that id, adds its size, and deletes the
	 * file at its url. Any exception ends the loop quietly, and the database is still closed in
	 * finally. Rows are not removed from list here.
	 */
	public double delData() {
		SQLiteDatabase db = comFunction.dbOpen(context);
		double dSize = 0;
		try {
			for (int i = 0; i < list.size(); i++) {

				if (list.get(i).isCheck()) {
					db.delete("video", "id=?", new String[] { list.get(i).getId()});

					// Drops the last two characters of the size text before parsing, so "12.5MB"
					// adds 12.5.
					dSize += Double.valueOf(list.get(i).getSize().substring(0,list.get(i).getSize().length()-2));
					File file = new File(list.get(i).getUrl());

					if (file.exists()) {
						file.delete();
					}

				}
			}
		} catch (Exception e) {

		} finally {

			db.close();
		}

		return dSize;
	}


}
