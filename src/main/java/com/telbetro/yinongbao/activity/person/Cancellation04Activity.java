/*
 * Shows the final cancellation screen. It sets the title and hides the header back button, so
 * btn_01, which only finishes the activity, is the on-screen way to leave.
 */
package com.telbetro.yinongbao.activity.person;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;

public class Cancellation04Activity extends Activity {
	private TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_cancellation_04);
		initHeader();
		findViewById(R.id.btn_01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initHeader() {
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_title.setText(getString(R.string.cancellation_title_04));
		// The back control is hidden rather than wired, unlike the earlier steps, which finish on
		// back.
		findViewById(R.id.rl_header_back).setVisibility(View.GONE);
	}
	
}
