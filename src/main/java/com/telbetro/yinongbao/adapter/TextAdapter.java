/*
 * Adapts a list of maps into single-TextView rows, showing each map's "title" value and
 * highlighting one selected position. getView tags every row with its position and attaches one
 * shared click listener built in init. That listener reads the tag back, records it as
 * selectedPos, and, when type is 0, also runs setSelectedPosition to store the title and refresh.
 * It then forwards the click to the registered OnItemClickListener. The style fields are read on
 * every bind, so a setter affects rows drawn after it is called, and a zero value keeps the
 * default styling.
 */
package com.telbetro.yinongbao.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.ColorHelper;

import java.util.HashMap;
import java.util.List;

public class TextAdapter extends ArrayAdapter<HashMap<String, String>> {
	private Context mContext;
	private String[] mArrayData;// 文字數據(String数组)
	private List<HashMap<String, String>> mListData; // 文字數據(List<HashMap<String,String>>数组)
	/**
	 * -1 means nothing is selected; getView highlights a row only when this is >= 0 and equals
	 * that row's position.
	 */
	private int selectedPos = -1;// 記錄適配器選中狀態
	/** 選中時的文字 */
	private String selectedText = "";
	private int textColor = 0;// 設置選中時的文字顏色
	private int color = 0;// 設置背景顏色
	private int textColorUnClick = 0;
	/* 設置對齊方式(左、中、右) */
	private int gravity = 0;
	private Drawable selectedDrawble;// 按鈕狀態是選中時的背景
	/** 按鈕狀態不選中時的背景。 */
	private int normalDrawbleId;
	private int type;
	public int getTextColorUnClick() {
		return textColorUnClick;
	}

	public void setTextColorUnClick(int textColorUnClick) {
		this.textColorUnClick = textColorUnClick;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public TextAdapter(Context context, List<HashMap<String, String>> data,
			int selectedDrawableId, int normalDrawId,int type) {
		super(context, R.string.err_no_data, data);

		this.mContext = context;
		this.mListData = data;
		// The selected background is loaded once here and shared by whichever row is selected,
		// while the normal background is looked up from its id on every bind.
		this.selectedDrawble = context.getResources().getDrawable(
				selectedDrawableId);
		normalDrawbleId = normalDrawId;
		this.type = type;
		init();
	}

	private void init() {
		onClickListener = new View.OnClickListener() {
			public void onClick(View arg0) {
				// getView stores the row position as the tag, so parsing the tag's text gives back
				// the row index, for example tag 4 gives "4" and then 4.
				int pos = Integer.parseInt(arg0.getTag().toString());
				 selectedPos = pos; 
				// With type 0 the stored title is updated and the list redrawn at once. With any
				// other type only selectedPos changes, and the highlight shows on the next redraw.
				if(type==0){
					setSelectedPosition(selectedPos);
				}
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(arg0, selectedPos);
				}
			}
		};
	}

	public void setSelectedPosition(int pos) {
		// List data wins over array data. Only the upper bound is checked, and an index at or past
		// the end leaves the selection unchanged.
		if (null != mListData && pos < mListData.size()) {
			this.selectedPos = pos;
			selectedText = mListData.get(pos).get("title");
			notifyDataSetChanged();
		} else if (null != mArrayData && pos < mArrayData.length) {
			this.selectedPos = pos;
			selectedText = mArrayData[pos];
			notifyDataSetChanged();
		}
	}

	public void setSelectedPositionNoNotify(int pos) {
		// Unlike setSelectedPosition, pos is stored even when out of range, and nothing is
		// redrawn, so the caller must call notifyDataSetChanged.
		selectedPos = pos;
		if (null != mListData && pos < mListData.size()) {
			selectedText = mListData.get(pos).get("title");
		} else if (null != mArrayData && pos < mArrayData.length) {
			selectedText = mArrayData[pos];
		}
	}

	public int getSelectedPosition() {
		// A stored index at or past the data size reads as -1. For example, selectedPos 5 with
		// three items returns -1.
		if (null != mArrayData && selectedPos < mArrayData.length) {
			return selectedPos;
		} else if (null != mListData && selectedPos < mListData.size()) {
			return selectedPos;
		}
		return -1;
	}

	private float textSize;

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.choose_item, parent, false);
		} else {
			textView = (TextView) convertView;
		}
		// This tag is what the shared click listener parses back into a position.
		textView.setTag(position);
		String text = "";
		// When list data exists the array is never consulted, so a position past the list's end
		// shows empty text.
		if (null != mListData) {
			if (position < mListData.size()) {
				text = mListData.get(position).get("title");
			}
		} else if (null != mArrayData && position < mArrayData.length)
			text = mArrayData[position];
		textView.setText(text);

		if (gravity != 0) {
			textView.setGravity(gravity);
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// A non-zero color replaces the background in both states, so the selected drawable only
		// shows when color is 0.
		if (selectedPos >= 0 && selectedPos == position) {
			if (textColor != 0) {
				textView.setTextColor(textColor);
			} else {
				textView.setTextColor(mContext.getResources().getColor(
						R.color.main_blue));
			}
			if (color != 0) {
				textView.setBackgroundColor(color);
			} else {
				textView.setBackgroundDrawable(selectedDrawble);
			}
		} else {
			if (textColorUnClick != 0) {
				textView.setTextColor(textColorUnClick);
			} else {
				textView.setTextColor(ColorHelper.getBlack(mContext));
			}
			if (color != 0) {
				textView.setBackgroundColor(color);
			} else {
				textView.setBackgroundDrawable(mContext.getResources()
						.getDrawable(normalDrawbleId));
			}
		}
		// The padding is in pixels and is reapplied on every bind, so a recycled row always ends
		// up with the same inset.
		textView.setPadding(20, 0, 0, 0);
		textView.setOnClickListener(onClickListener);
		return textView;
	}

	private View.OnClickListener onClickListener;

	private OnItemClickListener mOnItemClickListener;

	/**
	 * 設置單擊事件监听器
	 * 
	 * @param l
	 *            監聽器
	 */
	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public interface OnItemClickListener {
		/**
		 * 單擊事件
		 * 
		 * @param v
		 *            點擊的View
		 * @param position
		 *            選中的位置
		 */
		public void onItemClick(View v, int position);
	}

}
