/*
 * Offers hotline entries that each open the phone dialer with a number. Two entries have fixed
 * numbers, and the second is hidden on creation. The third is an expert line whose number the
 * caller supplies through setExPhone, which also rewrites that entry's label and shows it.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

public class DialogPhone extends Dialog {

    private Context context;

    private TextView tv_phone_int,
            tv_phone_out,
            tv_phone_expert;

    /**
     * Number for the expert entry; it stays null until setExPhone runs.
     */
    private String ePhone;

    public DialogPhone(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        setContentView(R.layout.dialog_phone);

        tv_phone_int = (TextView) findViewById(R.id.txt_96318_inpro);
        tv_phone_out = (TextView) findViewById(R.id.txt_96318_outpro);
        tv_phone_expert = (TextView) findViewById(R.id.txt_exper);

        tv_phone_int.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone("400-12-34567");
            }
        });

        tv_phone_out.setVisibility(View.GONE);
        tv_phone_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone("12345");
            }
        });

        tv_phone_expert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone(ePhone);
            }
        });
    }

    /**
     * ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than placing
     * the call; the constructor's context must be an Activity or the cast fails.
     */
    private void callPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        ((Activity) context).startActivity(intent);
    }

    public void setExPhone(String phone) {
        tv_phone_expert.setVisibility(View.VISIBLE);
        // The label resource holds a $number$ placeholder, which is swapped for the given number.
        tv_phone_expert.setText(context.getString(R.string.txt_exper).replace("$number$", phone));
        ePhone = phone;
    }

}
