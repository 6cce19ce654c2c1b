/*
 * Builds a drop-down window with three levels of choices from a MenuTypes tree. A row of tab
 * headers shows the top level, one list shows the second level and another shows the third.
 * Clicking a header swaps in that tab's second-level entries and shows the children of its first
 * second-level entry; clicking a second-level row swaps in that row's third-level entries. Both
 * lists are cleared and refilled in place (twoList, curList), and then their adapters are
 * notified. Only clicks in the third-level list reach the caller's listener.
 */
package com.telbetro.yinongbao.popup.tab;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.TextAdapter;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.tab.TabEntry;
import com.telbetro.yinongbao.unit.tab.TabSecondEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PopForFour extends PopupWindow {
	/**
	 * cListView displays aAdapter's third-level rows, while pListView displays cAdapter's
	 * second-level rows.
	 */
	public ListView cListView;
	private TextAdapter cAdapter;
	private ListView pListView;
	public TextAdapter aAdapter;

	private TextAdapter.OnItemClickListener OnItemClickListener;
	
	private Context context;
	
	private PopupWindow popupWindow;
	private View anchorView;

	// 弹出窗体的宽和高
	private int popWidth = 100;
	private int popHeight = 200;

	/**
	 * Holds the third-level entries for the selected tab and second-level row. This same instance
	 * backs aAdapter, so it is refilled in place rather than replaced, and getCurList lets a
	 * caller resolve a clicked position.
	 */
	private LinkedList<HashMap<String, String>> curList = new LinkedList<HashMap<String, String>>();
	public LinkedList<HashMap<String, String>> getCurList() {
		return curList;
	}
	/**
	 * Holds the second-level entries of the selected tab and backs cAdapter, refilled in place
	 * just like curList.
	 */
	private LinkedList<HashMap<String, String>> twoList = new LinkedList<HashMap<String, String>>();
	/**
	 * These are parallel lists indexed by top-level position. listOne holds each top entry's
	 * title/id map and listTwo holds its second-level maps. listThree holds one list of
	 * third-level maps per second-level entry, so listThree.get(i).get(j) lines up with
	 * listTwo.get(i).get(j).
	 */
	private List<HashMap<String, String>> listOne;
	private List<LinkedList<HashMap<String, String>>> listTwo;
	private List<LinkedList<LinkedList<HashMap<String, String>>>> listThree;
	
	private TabEntry tabEntry;
	private LinearLayout lin_pop_tab;
	/**
	 * Index of the selected top-level tab, starting at the first tab. It indexes
	 * listSecondEntries, listTwo and listThree alike.
	 */
	private int tytleClick = 0;
	private List<TabSecondEntry> listSecondEntries = new ArrayList<TabSecondEntry>(); 

	@SuppressWarnings("deprecation")
	public PopForFour(Context context,List<MenuTypes> menuTypes, TabEntry tabEntry ,View anchorView,
			int popWidth, int popHeight){
		this.context = context;
		this.anchorView = anchorView;
		this.popHeight = popHeight;
		this.popWidth = popWidth;
		this.tabEntry = tabEntry;
		
		listOne = new ArrayList<HashMap<String,String>>();
		listTwo = new ArrayList<LinkedList<HashMap<String,String>>>();
		listThree = new ArrayList<LinkedList<LinkedList<HashMap<String,String>>>>();
		// Example: take two top entries where the first has three children with four each. Then
		// listOne has 2 maps, listTwo.get(0) has 3, listThree.get(0) has 3 lists, and
		// listThree.get(0).get(1) has 4 maps.
		for (int i = 0; i < menuTypes.size(); i++) {
			HashMap<String, String> mOne = new HashMap<String, String>();
			mOne.put("title", menuTypes.get(i).getCatname());
			mOne.put("id", menuTypes.get(i).getCatid());
			
			LinkedList<HashMap<String, String>> listnOne = new LinkedList<HashMap<String, String>>();
			LinkedList<LinkedList<HashMap<String, String>>> listnTwo = new LinkedList<LinkedList<HashMap<String, String>>>();
			for (int j = 0; j < menuTypes.get(i).getTypes_2().size(); j++) {
				HashMap<String, String> mTwo = new HashMap<String, String>();
				// Inside the j loop this local listTwo shadows the field and collects third-level
				// maps. The add after the loop refers to the field again.
				LinkedList<HashMap<String, String>> listTwo = new LinkedList<HashMap<String, String>>();
				mTwo.put("title", menuTypes.get(i).getTypes_2().get(j).getCatname());
				mTwo.put("id", menuTypes.get(i).getTypes_2().get(j).getCatid());
				
				for (int k = 0; k < menuTypes.get(i).getTypes_2().get(j).getTypes_2().size(); k++) {
					HashMap<String, String> mThree = new HashMap<String, String>();
					mThree.put("title", menuTypes.get(i).getTypes_2().get(j).getTypes_2().get(k).getCatname());
					mThree.put("id", menuTypes.get(i).getTypes_2().get(j).getTypes_2().get(k).getCatid());
					listTwo.add(mThree);
				}
				listnOne.add(mTwo);
				listnTwo.add(listTwo);
			}
			listOne.add(mOne);
			listTwo.add(listnOne);
			listThree.add(listnTwo);
		}
		// Called last because initListView reads the lists filled above.
		initPopWindow();
	}

	public void initPopWindow() {
		View layout = LayoutInflater.from(context).inflate(R.layout.pop_for_four, null);
		pListView = (ListView) layout.findViewById(R.id.list_type_parent);
		cListView = (ListView) layout.findViewById(R.id.list_type_children);
		lin_pop_tab = (LinearLayout) layout.findViewById(R.id.lin_pop_tab);
		
		// Creates a focusable window of the given size. With outside touch enabled and a
		// background set, a tap outside closes it and runs the dismiss listener.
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
		// Adds one header per top-level entry, each with weight 1.0 so the headers split
		// lin_pop_tab's spare width evenly.
		for (int i = 0; i < listOne.size(); i++) {
			View view = LayoutInflater.from(context).inflate(R.layout.view_tab_second, null);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);// 这里要注意的是LayoutParams的选择，使用LinearLayout中的LayoutParams
			TextView txt_tab_second = (TextView) view.findViewById(R.id.txt_tab_second);
			txt_tab_second.setText(listOne.get(i).get("title"));
			lin_pop_tab.addView(view, linearParams);
			listSecondEntries.add(new TabSecondEntry(context, view ,view.findViewById(R.id.view_tab_second), txt_tab_second));
			// A final copy of i, so each header's listener keeps its own tab index.
			final int pos = i;
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unmarks the previous header before tytleClick moves, so only one header
					// stays marked.
					listSecondEntries.get(tytleClick).setViewCancleClick();
					tytleClick = pos;
					listSecondEntries.get(pos).setViewClick();
					twoList.clear();
					twoList.addAll(listTwo.get(tytleClick));
					
					cAdapter.notifyDataSetChanged();
					cAdapter.setSelectedPositionNoNotify(0);
					
					curList.clear();
					// Guarded because a tab without second-level entries has no first list to
					// take; curList then stays empty.
					if (listThree.get(tytleClick).size()>0) {
						curList.addAll(listThree.get(tytleClick).get(0));
					}
					aAdapter.notifyDataSetChanged();
				}
			});
		}
		// Sets the initial state: the first header is marked and its lists are loaded before the
		// adapters are built on them. This expects at least one top-level entry.
		listSecondEntries.get(tytleClick).setViewClick();
		
		if (listTwo.get(tytleClick).size()>0) {
			twoList.addAll(listTwo.get(tytleClick));
		}
		cAdapter = new TextAdapter(context, 
				twoList, R.drawable.bg_sq_white, R.drawable.bg_sq_gray_f7, 0);
		cAdapter.setTextSize(14.0f);
		cAdapter.setTextColor(context.getResources().getColor(R.color.main_blue));
		cAdapter.setSelectedPositionNoNotify(0);
		cAdapter.setGravity(Gravity.CENTER_VERTICAL);
		pListView.setAdapter(cAdapter);
		
		if (listThree.get(tytleClick).size()>0) {
			curList.addAll(listThree.get(tytleClick).get(0));
		}
		aAdapter = new TextAdapter(context, 
				curList, R.drawable.bg_sq_white, R.drawable.bg_sq_white, 0);
		aAdapter.setTextSize(14.0f);
		aAdapter.setTextColor(context.getResources().getColor(R.color.main_blue));
		aAdapter.setGravity(Gravity.CENTER_VERTICAL);
		cListView.setAdapter(aAdapter);
		
		cAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int pos) {
				curList.clear();
				// pos is the clicked second-level row, which picks that row's third-level list
				// within the current tab.
				curList.addAll(listThree.get(tytleClick).get(pos));
				aAdapter.notifyDataSetChanged();
			}
		});
		
		aAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int pos) {
						// Forwards third-level clicks only once a listener has been set.
						if (OnItemClickListener != null) {
							OnItemClickListener.onItemClick(v, pos);
						}	
					}
				});
	}

	// 显示popWindow的方法
	public void showPopupWindow() {
		// Toggles the window. A call while it is showing dismisses it, which fires onDismiss and
		// unmarks tabEntry. Otherwise it marks tabEntry and drops the window below anchorView with
		// no offset.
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
	 * Takes a TextAdapter.OnItemClickListener. It can be set after construction because the
	 * forwarding listener reads this field at click time.
	 */
	public void setOnMyItemClickListener(TextAdapter.OnItemClickListener myItemClickListener){
		this.OnItemClickListener = myItemClickListener;
	}
}
