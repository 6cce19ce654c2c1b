/*
 * Shows a single-column drop-down of the top-level entries of a MenuTypes list, one title/id map
 * per entry in the given order. That map list backs the adapter directly. A row click is passed to
 * the caller's listener, which can index getCurList() with the position. showPopupWindow toggles
 * the window, marking tabEntry when it opens and unmarking it through the dismiss listener.
 */
package com.telbetro.yinongbao.popup.tab;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.tab.TabEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PopForTwo extends PopupWindow {
	
	private ListView listview;
	private TextAdapter adapter;

	private TextAdapter.OnItemClickListener OnItemClickListener;
	
	private Context context;
	
	private PopupWindow popupWindow;
	private View anchorView;

	// 弹出窗体的宽和高
	private int popWidth = 100;
	private int popHeight = 200;

	/**
	 * Filled once in the constructor and not changed anywhere in this class; it backs the adapter.
	 */
	private LinkedList<HashMap<String, String>> curList = new LinkedList<HashMap<String, String>>();
	public LinkedList<HashMap<String, String>> getCurList() {
		return curList;
	}

	private TabEntry tabEntry;
	
	@SuppressWarnings("deprecation")
	public PopForTwo(Context context,List<MenuTypes> menuTypes, TabEntry tabEntry ,View anchorView,
              int popWidth, int popHeight){
		this.context = context;
		this.anchorView = anchorView;
		this.popHeight = popHeight;
		this.popWidth = popWidth;
		this.tabEntry = tabEntry;
		
		// Each type becomes a map with "title" and "id" keys; for example, three types give three
		// maps in the same order.
		for (int i = 0; i < menuTypes.size(); i++) {
			HashMap<String, String> mOne = new HashMap<String, String>();
			mOne.put("title", menuTypes.get(i).getCatname());
			mOne.put("id", menuTypes.get(i).getCatid());			
			curList.add(mOne);
		}
		initPopWindow();
	}

	@SuppressWarnings("deprecation")
	public void initPopWindow() {
		View layout = LayoutInflater.from(context).inflate(R.layout.pop_for_two, null);

		// Creates a focusable window of the given size, so an outside tap closes it and triggers
		// onDismiss.
		popupWindow = new PopupWindow(layout, popWidth, popHeight, true);
		popupWindow.setTouchable(true); //设置PopupWindow可触摸
		// 需要setBackgroundDrawable()来设置一下背景，但这并不会影响背景
		popupWindow.setOutsideTouchable(true); //设置非PopupWindow区域可触摸
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x7DC0C0C0));
		popupWindow.update();
		// The inflated layout is passed in so the ListView is looked up inside this window's own
		// view.
		initListView(layout);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				tabEntry.setViewCancleClick();
			}
		});
	}
	private	 void initListView(View layout) {
		listview = (ListView) layout.findViewById(R.id.listview);
		adapter = new TextAdapter(context, 
				curList, R.drawable.bg_exhibition_type_c, R.drawable.bg_exhibition_type_c, 0);
		adapter.setTextSize(14.0f);
		adapter.setTextColor(context.getResources().getColor(R.color.main_blue));
		adapter.setGravity(Gravity.CENTER_VERTICAL);
		listview.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int pos) {
				// Forwards row clicks only once a listener has been set.
				if (OnItemClickListener != null) {
					OnItemClickListener.onItemClick(v, pos);
				}
			}
		});
	}

	// 显示popWindow的方法
	public void showPopupWindow() {
		// Toggles the window. A call while it is showing dismisses it; otherwise it marks tabEntry
		// and drops the window below anchorView with no offset.
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				tabEntry.setViewClick();
				popupWindow.showAsDropDown(anchorView,0, 0);
			}
		}
	}
	
	public interface OnMyItemClickListener {
		public void OnItemClickListener(View mView, int pos);
	}
	
	/**
	 * The forwarding listener reads this field at click time, so setting it after construction
	 * still takes effect.
	 */
	public void setOnMyItemClickListener(TextAdapter.OnItemClickListener myItemClickListener){
		this.OnItemClickListener = myItemClickListener;
	}
}
