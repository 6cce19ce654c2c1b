/*
 * Turns the three-column city layout into a two-level picker by hiding the title and the third
 * column. The left column lists listOne, and a left tap copies listTwo's entry at the same index
 * into curTwo. It then rebuilds the right column's adapter, so the right column never keeps a
 * selection across left taps. The chosen titles and ids sit in fields that the caller reads after
 * submit, and getChildId falls back to the parent id. newAdapter is also used by CityDialog for
 * its columns.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.TextAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 两级选择：左列为 listOne，右列为所选左项在 listTwo 中同位置的子项（每项有 "id" 和 "title"）。
 * 确定按钮的事件由 setSumbitClick 设置。
 */
public class DialogCity extends Dialog {

    private TextView tv_one, tv_two;
    private Button btn_submit;
    private TextAdapter adapterOne, adapterTwo;
    private ListView listViewTwo;

    /**
     * Both lists are kept as given; listTwo.get(i) holds the children of listOne.get(i).
     */
    private List<HashMap<String, String>> listOne;
    private List<LinkedList<HashMap<String, String>>> listTwo;
    /**
     * Starts empty, so the right column is blank until a left item is tapped.
     */
    private List<HashMap<String, String>> curTwo = new ArrayList<HashMap<String, String>>();

    /**
     * Empty strings mean "not chosen"; getChildId relies on this for childId.
     */
    private String province = "", city = "", parentId = "", childId = "";

    public DialogCity(Context context, int themeResId, List<HashMap<String, String>> listOne,
                      List<LinkedList<HashMap<String, String>>> listTwo) {
        super(context, themeResId);
        setContentView(R.layout.dialog_city);
        this.listOne = listOne;
        this.listTwo = listTwo;
        findViewById(R.id.tv_dlg_title).setVisibility(View.GONE);
        findViewById(R.id.lin_dlg_three).setVisibility(View.GONE);
        tv_one = (TextView) findViewById(R.id.tv_dlg_one);
        tv_two = (TextView) findViewById(R.id.tv_dlg_two);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listViewTwo = (ListView) findViewById(R.id.list_dlg_two);
        adapterOne = newAdapter(context, listOne);
        ((ListView) findViewById(R.id.list_dlg_one)).setAdapter(adapterOne);
        // Builds the first, empty right column before any left tap.
        setListTwo(context);

        adapterOne.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the fields through DialogCity.this rather than the constructor parameters.
                province = DialogCity.this.listOne.get(position).get("title");
                parentId = DialogCity.this.listOne.get(position).get("id");
                // Resetting the child makes getChildId return the new parent id until a right item
                // is tapped.
                city = "";
                childId = "";
                curTwo = new ArrayList<HashMap<String, String>>();
                // Left items past the end of listTwo get an empty right column; with 3 left items
                // and 2 child lists, position 2 shows none.
                if (position < DialogCity.this.listTwo.size()) {
                    curTwo.addAll(DialogCity.this.listTwo.get(position));
                }
                setListTwo(getContext());
            }
        });
    }

    /**
     * 右列换成 curTwo，新的适配器没有选中项。
     */
    private void setListTwo(Context context) {
        // A new adapter is created on each call, so no earlier selection is carried over.
        adapterTwo = newAdapter(context, curTwo);
        adapterTwo.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                city = curTwo.get(position).get("title");
                childId = curTwo.get(position).get("id");
            }
        });
        listViewTwo.setAdapter(adapterTwo);
    }

    /**
     * Package-visible factory shared with CityDialog. Rows use 14-point text, the main blue colour
     * through setTextColor and the grey title colour through setTextColorUnClick.
     */
    static TextAdapter newAdapter(Context context, List<HashMap<String, String>> list) {
        TextAdapter adapter = new TextAdapter(context, list, R.drawable.dlg_item_on, R.drawable.dlg_item_off, 0);
        adapter.setTextSize(14);
        adapter.setTextColor(context.getResources().getColor(R.color.main_blue));
        adapter.setTextColorUnClick(context.getResources().getColor(R.color.gray_title));
        return adapter;
    }

    /**
     * Sets the two column headers.
     */
    public void setTitle(String one, String two) {
        tv_one.setText(one);
        tv_two.setText(two);
    }

    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /**
     * 所选子项的 id；左项没有子项或未选子项时为左项的 id。
     */
    public String getChildId() {
        // With parentId "12" and no child tapped this returns "12"; after tapping a child with id
        // "1203" it returns "1203".
        return "".equals(childId) ? parentId : childId;
    }
}
