/*
 * Drives PullToRefreshView with synthetic touch drags from the middle of a two-row list and counts
 * calls to its header and footer listeners. A downward pull of enough distance should call the
 * header listener once and keep the header shown until onHeaderRefreshComplete; an upward pull
 * should call the footer listener only after setHasMore(true) and only once until
 * onFooterRefreshComplete. The header's position is read from its top margin, which is minus its
 * own height while hidden.
 */
package com.telbetro.yinongbao.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshViewTest {
	/**
	 * Counters incremented by the anonymous listeners below.
	 */
	private int heads, foots;

	/**
	 * One down event, ten evenly spaced moves and one up event, all at x = 50; idling before lets
	 * layout settle and idling after runs anything the view posted, such as hiding the header.
	 */
	private static void drag(View v, int from, int to) {
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, to, 0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The header is the first child, and its top margin is the offset that hides or shows it.
	 */
	private static int headerTop(PullToRefreshView pv) {
		return ((LinearLayout.LayoutParams) pv.getChildAt(0).getLayoutParams()).topMargin;
	}

	@Test
	public void pullsFireOncePerPullUntilComplete() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_list_view);
		ListView lv = (ListView) a.findViewById(R.id.listview);
		lv.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[]{"水稻", "小麦"}));
		final PullToRefreshView pv = (PullToRefreshView) a.findViewById(R.id.pullview);
		ShadowLooper.idleMainLooper();
		View header = pv.getChildAt(0);
		int hidden = headerTop(pv);
		assertEquals(-header.getMeasuredHeight(), hidden);
		assertTrue(hidden < 0);
		// 按在列表上（不在头部、底部上）
		int mid = pv.getHeight() / 2;
		pv.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			public void onHeaderRefresh(PullToRefreshView view) { heads++; }
		});
		pv.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			public void onFooterRefresh(PullToRefreshView view) { foots++; }
		});

		// hidden is negative, so the target is below mid by six header heights: a long downward
		// pull.
		drag(pv, mid, mid - 6 * hidden);
		assertEquals(1, heads);
		assertEquals(0, headerTop(pv));
		TextView text = (TextView) header.findViewById(R.id.view_ptr_header_text);
		assertEquals(a.getString(R.string.view_ptr_refreshing), text.getText().toString());
		// A pull made while refreshing must not call the listener again.
		drag(pv, mid, mid - 6 * hidden);
		assertEquals("no second call while refreshing", 1, heads);

		pv.onHeaderRefreshComplete();
		assertEquals(hidden, headerTop(pv));
		assertEquals(a.getString(R.string.view_ptr_pull_refresh), text.getText().toString());
		// A pull of two header heights is too short; the header snaps back, so the trigger
		// distance lies between two and six header heights of finger travel.
		drag(pv, mid, mid - 2 * hidden);
		assertEquals("short pull does not refresh", 1, heads);
		assertEquals(hidden, headerTop(pv));
		drag(pv, mid, mid - 6 * hidden);
		assertEquals(2, heads);
		pv.onHeaderRefreshComplete();

		// 上拉：setHasMore(true) 之后才加载
		drag(pv, mid, mid - 1000);
		assertEquals(0, foots);
		pv.setHasMore(true);
		drag(pv, mid, mid - 1000);
		assertEquals(1, foots);
		drag(pv, mid, mid - 1000);
		assertEquals(1, foots);
		pv.onFooterRefreshComplete();
		// Finishing a footer load leaves the header hidden.
		assertEquals(hidden, headerTop(pv));
		drag(pv, mid, mid - 1000);
		assertEquals(2, foots);
		assertEquals(2, heads);

		pv.onFooterRefreshComplete();
		// With header refresh turned off, the same long downward pull no longer fires.
		pv.setHasRefresh(false);
		drag(pv, mid, mid - 6 * hidden);
		assertEquals(2, heads);
	}
}
