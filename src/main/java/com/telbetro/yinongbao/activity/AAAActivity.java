/*
 * Applies the dark-mode setting and then shows the activity_aaa layout, with no further behaviour.
 */
package com.telbetro.yinongbao.activity;

import android.app.Activity;
import android.os.Bundle;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;

public class AAAActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_aaa);

    }
}
