/*
 * Checks that DialogChoose shows its message, that cancel closes it without running the submit
 * callback, and that submit runs the callback once.
 */
package com.telbetro.yinongbao.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogChooseTest {
	/**
	 * Counts the runs of the submit callback.
	 */
	private int runs;

	@Test
	public void submitRunsCallbackCancelOnlyCloses() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		DialogChoose d = new DialogChoose(a, R.style.dialog, "确定要退出登录吗？");
		d.setSumbitClick(new View.OnClickListener() {
			public void onClick(View v) { runs++; }
		});
		d.show();
		assertEquals("确定要退出登录吗？", ((TextView) d.findViewById(R.id.tv_dlg_message)).getText().toString());
		// Cancel must close the dialog and leave runs at 0.
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(0, runs);
		// Shown again after the dismissal so the submit button can be clicked.
		d.show();
		d.findViewById(R.id.btn_submit).performClick();
		// Exactly one run shows that submit called the callback once.
		assertEquals(1, runs);
	}
}
