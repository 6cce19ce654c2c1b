/*
 * Shows a dropdown for choosing a crop, with a grid of popular crops above a letter-grouped list
 * of all crops, and passes taps on to listeners set by the caller. Both views use the inner
 * adapter, which picks a layout by its showLetter flag. Grid positions index the caller's hot
 * list, and list positions index the copy returned by getAllCrops. An optional TabEntry is told
 * when the popup opens and whenever it closes.
 */
package com.telbetro.yinongbao.popup.crops;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.unit.tab.TabEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 作物选择：上面是热门作物（网格，位置对应 hotCrops），下面是按字母分组的全部作物
 * （列表，位置对应 getAllCrops()）。点击事件由调用者设置。
 */
public class PopCroupTypes {

    private Context context;
    private View anchorView;
    /**
     * Null with the six-argument constructor, and then no tab callbacks happen.
     */
    private TabEntry tabEntry;
    private PopupWindow popupWindow;

    /**
     * Private copy of list_type, so later changes to the caller's list cannot shift the positions
     * the list listener reports.
     */
    private List<Crops> allCrops;

    private OnMyGradeItemClickListener onMyGradeItemClickListener;
    private OnMyListItemClickListener onMyListItemClickListener;

    public PopCroupTypes(Context context, List<Crops> hotCrops, List<Crops> list_type,
                         View anchorView, int popWidth, int popHeight) {
        this(context, hotCrops, list_type, anchorView, popWidth, popHeight, null);
    }

    public PopCroupTypes(Context context, List<Crops> hotCrops, List<Crops> list_type,
                         View anchorView, int popWidth, int popHeight, TabEntry tabEntry) {
        this.context = context;
        this.anchorView = anchorView;
        this.tabEntry = tabEntry;
        // The copy is made before the adapter is attached; hotCrops is used as given.
        this.allCrops = new ArrayList<Crops>(list_type);

        View layout = LayoutInflater.from(context).inflate(R.layout.pop_croup_types, null);
        popupWindow = new PopupWindow(layout, popWidth, popHeight, true);
        popupWindow.setTouchable(true);
        // With outside touches on and a background drawable set, a tap outside the popup dismisses
        // it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x7DC0C0C0));
        // The dismiss listener runs on every close, including outside taps and the toggle in
        // showPopupWindow, so the tab is reset in each case.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (PopCroupTypes.this.tabEntry != null) {
                    PopCroupTypes.this.tabEntry.setViewCancleClick();
                }
            }
        });

        // An empty hot list hides only its heading; the grid still gets an adapter and shows no
        // cells.
        if (hotCrops.isEmpty()) {
            layout.findViewById(R.id.tv_pop_crops_hot).setVisibility(View.GONE);
        }
        GridView gridView = (GridView) layout.findViewById(R.id.gv_pop_crops_hot);
        gridView.setAdapter(new CropsAdapter(hotCrops, false));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped while no listener is set, and the popup does not close itself
                // on a tap.
                if (onMyGradeItemClickListener != null) {
                    onMyGradeItemClickListener.onMyGradeItemClick(parent, view, position, id);
                }
            }
        });
        ListView listView = (ListView) layout.findViewById(R.id.list_pop_crops);
        listView.setAdapter(new CropsAdapter(allCrops, true));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onMyListItemClickListener != null) {
                    onMyListItemClickListener.onMyListItemClick(parent, view, position, id);
                }
            }
        });
    }

    /**
     * Returns the internal copy itself, so a list position can index it directly: position 5 is
     * getAllCrops().get(5).
     */
    public List<Crops> getAllCrops() {
        return allCrops;
    }

    /**
     * 显示或关闭弹窗。
     */
    public void showPopupWindow() {
        // A second call while shown closes the popup, which sets off the dismiss listener's tab
        // reset.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            if (tabEntry != null) {
                // The tab is marked before the popup is shown below the anchor with no offset.
                tabEntry.setViewClick();
            }
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }

    /**
     * Listener for the hot grid; position indexes the hotCrops list given to the constructor.
     */
    public interface OnMyGradeItemClickListener {
        void onMyGradeItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Listener for the full list; position indexes getAllCrops().
     */
    public interface OnMyListItemClickListener {
        void onMyListItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public void setOnMyGradeItemClickListener(OnMyGradeItemClickListener listener) {
        this.onMyGradeItemClickListener = listener;
    }

    public void setOnMyListItemClickListener(OnMyListItemClickListener listener) {
        this.onMyListItemClickListener = listener;
    }

    /**
     * 列表中每组的第一项上方显示字母。
     */
    private class CropsAdapter extends BaseAdapter {

        private List<Crops> list;
        /**
         * True selects the list layout with letter headings; false selects the grid layout.
         */
        private boolean showLetter;

        CropsAdapter(List<Crops> list, boolean showLetter) {
            this.list = list;
            this.showLetter = showLetter;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Crops getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Each adapter inflates only one layout, so recycled views always contain the
                // views looked up below.
                convertView = LayoutInflater.from(context).inflate(
                        showLetter ? R.layout.item_pop_croup_list : R.layout.item_pop_croup_hot, parent, false);
            }
            Crops crops = list.get(position);
            ((TextView) convertView.findViewById(R.id.tv_pop_crops_name)).setText(crops.getName());
            if (showLetter) {
                TextView tv_letter = (TextView) convertView.findViewById(R.id.tv_pop_crops_letter);
                String letter = crops.getLetter();
                // A heading shows where the letter differs from the previous item's: letters A, A,
                // B get headings at positions 0 and 2, and unsorted letters get a heading at each
                // change.
                boolean first = position == 0 || !String.valueOf(letter).equals(list.get(position - 1).getLetter());
                tv_letter.setText(letter);
                // Visibility is set on every bind because a recycled row may carry the other
                // state.
                tv_letter.setVisibility(first ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }
}
