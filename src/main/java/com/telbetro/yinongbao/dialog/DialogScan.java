/*
 * Shows two tappable choices whose actions the caller attaches through setSumbit1Click and
 * setSumbit3Click. The dialog adds no behaviour of its own, so neither choice closes it unless the
 * caller's listener does.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.telbetro.yinongbao.R;

public class DialogScan extends Dialog {

    private LinearLayout lin_2code_1, lin_2code_3;

    public DialogScan(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_scan);
        lin_2code_1 = (LinearLayout) findViewById(R.id.lin_2code_1);
        lin_2code_3 = (LinearLayout) findViewById(R.id.lin_2code_3);
    }

    public void setSumbit1Click(View.OnClickListener onClick){
        lin_2code_1.setOnClickListener(onClick);
    }

    public void setSumbit3Click(View.OnClickListener onClick){
        lin_2code_3.setOnClickListener(onClick);
    }

}
