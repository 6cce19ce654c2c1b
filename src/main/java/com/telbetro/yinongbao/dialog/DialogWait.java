/*
 * A progress dialog with two alternative layouts, of which setType shows exactly one:
 * TYPE_ALL_PAGE shows lin_dialog_white_1, and any other value shows lin_dialog_white. Touching
 * outside does not cancel it. Its window sets the dim flag with a dim amount of 0, so the content
 * behind is not darkened.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.telbetro.yinongbao.R;

public class DialogWait extends Dialog {

    public final static int TYPE_ALL_PAGE = 1144;
    public final static int TYPE_OTHER_PAGE = 3344;

    private View lin_dialog_white, lin_dialog_white_1;

    private int type;

    public DialogWait(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_wait);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams params = getWindow()
                .getAttributes();
        params.dimAmount = 0f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Construction leaves the same state as setType(TYPE_ALL_PAGE).
        type = TYPE_ALL_PAGE;

        lin_dialog_white = findViewById(R.id.lin_dialog_white);
        lin_dialog_white_1 = findViewById(R.id.lin_dialog_white_1);
        lin_dialog_white.setVisibility(View.GONE);
        lin_dialog_white_1.setVisibility(View.VISIBLE);

    }

    public void setType(int type) {
        this.type = type;
        if (type == TYPE_ALL_PAGE) {
            lin_dialog_white.setVisibility(View.GONE);
            lin_dialog_white_1.setVisibility(View.VISIBLE);
        } else {
            lin_dialog_white.setVisibility(View.VISIBLE);
            lin_dialog_white_1.setVisibility(View.GONE);
        }
    }

}
