/*
 * Shows a two-column drop-down picker: parents in one list and the children of the selected parent
 * in the other. Data comes either from a MenuTypes tree or ready-made from CityListUtil, as
 * parallel lists where listCity.get(i) holds the children of listProvince.get(i). Selecting a
 * parent records its title in province and refills curList in place for the child adapter. A child
 * click is forwarded to the caller's listener, which can read getCurList() and getProvince() to
 * resolve it.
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
import com.telbetro.yinongbao.unit.header.CityListUtil;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.tab.TabEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PopForThree extends PopupWindow {
	
	private ListView pListView;
	private TextAdapter cAdapter;
	public ListView cListView;
	public TextAdapter aAdapter;

	private TextAdapter.OnItemClickListener OnItemClickListener;
	
	private Context context;
	
	private PopupWindow popupWindow;
	private View anchorView;

	// 弹出窗体的宽和高
	private int popWidth = 100;
	private int popHeight = 200;

	/**
	 * Holds the children of the selected parent. This same instance backs aAdapter, so it is
	 * cleared and refilled rather than replaced.
	 */
	private LinkedList<HashMap<String, String>> curList = new LinkedList<HashMap<String, String>>();
	public LinkedList<HashMap<String, String>> getCurList() {
		return curList;
	}
	private List<HashMap<String, String>> listProvince;
	private List<LinkedList<HashMap<String, String>>> listCity;
	/**
	 * Title of the most recently selected parent, set to the first parent during setup.
	 */
	private String province;
	public String getProvince() {
		return province;
	}
	private TabEntry tabEntry;
	
	@SuppressWarnings("deprecation")
	public PopForThree(Context context,List<MenuTypes> menuTypes, TabEntry tabEntry ,View anchorView,
			int popWidth, int popHeight){
		this.context = context;
		this.anchorView = anchorView;
		this.popHeight = popHeight;
		this.popWidth = popWidth;
		this.tabEntry = tabEntry;
		
		listProvince = new ArrayList<HashMap<String,String>>();
		listCity = new ArrayList<LinkedList<HashMap<String,String>>>();
		// Each top entry gives one listProvince map and one listCity list of its children. For
		// example, parents with 2, 0 and 5 children give listCity lists of sizes 2, 0 and 5.
		for (int i = 0; i < menuTypes.size(); i++) {
			HashMap<String, String> mOne = new HashMap<String, String>();
			mOne.put("title", menuTypes.get(i).getCatname());
			mOne.put("id", menuTypes.get(i).getCatid());
			LinkedList<HashMap<String, String>> listnOne = new LinkedList<HashMap<String, String>>();
			for (int j = 0; j < menuTypes.get(i).getTypes_2().size(); j++) {
				HashMap<String, String> mTwo = new HashMap<String, String>();
				mTwo.put("title", menuTypes.get(i).getTypes_2().get(j).getCatname());
				mTwo.put("id", menuTypes.get(i).getTypes_2().get(j).getCatid());
				listnOne.add(mTwo);
			}
			listProvince.add(mOne);
			listCity.add(listnOne);
		}
		initPopWindow();
	}

	@SuppressWarnings("deprecation")
	public PopForThree(Context context,CityListUtil cityListUtil, TabEntry tabEntry ,View anchorView,
			int popWidth, int popHeight){
		this.context = context;
		this.anchorView = anchorView;
		this.popHeight = popHeight;
		this.popWidth = popWidth;
		this.tabEntry = tabEntry;
		
		// Both lists are stored by reference and must stay index-aligned, because a parent
		// position is reused directly as a listCity index.
		listProvince = cityListUtil.getListProvince();
		listCity = cityListUtil.getListCity();
		initPopWindow();
	}

	public void initPopWindow() {
		View layout = LayoutInflater.from(context).inflate(R.layout.pop_for_three, null);
		pListView = (ListView) layout.findViewById(R.id.list_type_parent);
		cListView = (ListView) layout.findViewById(R.id.list_type_children);
		
		// Creates a focusable window that closes on an outside tap and then runs the dismiss
		// listener.
		popupWindow = new PopupWindow(layout, popWidth, popHeight, true);
		popupWindow.setTouchable(true); //设置PopupWindow可触摸
		popupWindow.setOutsideTouchable(true); //设置非PopupWindow区域可触摸
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x7DC0C0C0));
		popupWindow.update();
		initListView();
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				tabEntry.setViewCancleClick();
			}
		});
	}
	private	 void initListView() {
		cAdapter = new TextAdapter(context, 
				listProvince, R.drawable.bg_sq_white, R.drawable.bg_sq_gray_f7, 0);
		cAdapter.setTextSize(14.0f);
		cAdapter.setTextColor(context.getResources().getColor(R.color.main_blue));
		cAdapter.setSelectedPositionNoNotify(0);
		cAdapter.setGravity(Gravity.CENTER_VERTICAL);
		pListView.setAdapter(cAdapter);
		
		// Preloads the first parent's children so the child column starts in step with the first
		// parent row.
		if (listCity.size()>0) {
			curList.addAll(listCity.get(0));
		}
		// Requires at least one parent. province starts as the first parent's title to match the
		// preloaded children.
		province = listProvince.get(0).get("title");
		aAdapter = new TextAdapter(context, 
				curList, R.drawable.bg_sq_white, R.drawable.bg_sq_white, 0);
		aAdapter.setTextSize(14.0f);
		aAdapter.setTextColor(context.getResources().getColor(R.color.main_blue));
		aAdapter.setGravity(Gravity.CENTER_VERTICAL);
		cListView.setAdapter(aAdapter);
		
		cAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int pos) {
				// province is updated before the refill, so a listener reading getProvince sees
				// the parent that matches curList.
				province = listProvince.get(pos).get("title");
				curList.clear();
				curList.addAll(listCity.get(pos));
				aAdapter.notifyDataSetChanged();
			}
		});
		
		aAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int pos) {
						// Forwards child clicks only once a listener has been set.
						if (OnItemClickListener != null) {
							OnItemClickListener.onItemClick(v, pos);
						}	
					}
				});
	}

	// 显示popWindow的方法
	public void showPopupWindow() {
		// Toggles the window. Dismissing fires onDismiss, which unmarks tabEntry; opening marks
		// tabEntry first and shows the window under anchorView.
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
	 * The forwarding listener reads this field at click time, so it may be set after construction.
	 */
	public void setOnMyItemClickListener(TextAdapter.OnItemClickListener myItemClickListener){
		this.OnItemClickListener = myItemClickListener;
	}
}
