/*
 * Shows a titled single-choice list built from a list of maps, labels each row with its "title"
 * value, and records the row the user taps. The constructor inflates the layout, makes cancel
 * dismiss the dialog and builds the list. The caller attaches the submit action with
 * setSumbitClick and reads the choice there through getProvince and getPosition.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.TextAdapter;

import java.util.HashMap;
import java.util.List;

public class DialogPerAdd extends Dialog {

    private Context context;
    private TextView tv_tytle;
    private ListView pListView;
    private TextAdapter cAdapter;
    private Button btn_submit;
    private Button btn_cancel;

    /**
     * Each map needs a "title" key, whose value is both the row text and what getProvince returns.
     */
    private List<HashMap<String, String>> listProvince;
    private String province;
    private int type = 0;
    private int position = 0;

    public DialogPerAdd(Context context, int themeResId,
                        List<HashMap<String, String>> listProvince, String title) {
        super(context, themeResId);
        this.context = context;
        setContentView(R.layout.dialog_info_per);

        this.listProvince = listProvince;
        // Starts with the first entry chosen, so a submit with no tap still yields a value; an
        // empty list fails here with an index error.
        province = listProvince.get(0).get("title");
        tv_tytle = (TextView) findViewById(R.id.tv_tytle);
        pListView = (ListView) findViewById(R.id.list_type_parent);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tv_tytle.setText(title);
        initListView();

    }

    private void initListView() {
        cAdapter = new TextAdapter(context, listProvince, R.drawable.bg_exhibition_type_c, R.drawable.bg_exhibition_type_c, 0);
        cAdapter.setTextSize(14);
        cAdapter.setTextColor(getContext().getResources().getColor(R.color.main_blue));
        // Highlights row 0 to match the default province; no notify is needed because the adapter
        // is attached just below.
        cAdapter.setSelectedPositionNoNotify(0);// 设置默认选择项
        cAdapter.setGravity(Gravity.CENTER);
        pListView.setAdapter(cAdapter);
        cAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Keeps name and index in step: a tap on row 2 sets province to that row's title
                // and position to 2.
                province = listProvince.get(position).get("title");
                setPosition(position);
            }
        });
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Submit does nothing by itself, so the given listener decides whether the dialog closes.
     */
    public void setSumbitClick(View.OnClickListener onClick) {
        btn_submit.setOnClickListener(onClick);
    }
}
