/*
 * Detects the soft keyboard by watching the decor view's visible window height on each global
 * layout. The first layout records a baseline height. After that, a drop of more than 200 pixels
 * is reported as show and a rise of more than 200 as hide, each with the size of the change, and
 * only then does the baseline move. setListener is the only entry point: it creates an instance
 * registered on the activity's view tree and stores the listener on it.
 */
package com.telbetro.yinongbao.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘的显示和隐藏
 */
public class SoftKeyBoardListener {
	private View rootView;
	private int rootViewVisibleHeight;
	private OnSoftKeyBoardChangeListener listener;

	private SoftKeyBoardListener(Activity activity) {
		rootView = activity.getWindow().getDecorView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int visibleHeight = r.height();
				// A zero height means no baseline has been recorded yet, so the first layout is
				// never reported.
				if (rootViewVisibleHeight == 0) {
					rootViewVisibleHeight = visibleHeight;
					return;
				}
				if (rootViewVisibleHeight == visibleHeight) {
					return;
				}
				// 可见高度变小超过 200 像素视为键盘弹出，变大超过 200 像素视为键盘收起
				if (rootViewVisibleHeight - visibleHeight > 200) {
					// Example: a baseline of 1920 and a new height of 1200 give keyBoardShow(720);
					// a change of 150 is ignored and leaves the baseline as it is.
					if (listener != null) {
						listener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
					}
					rootViewVisibleHeight = visibleHeight;
				} else if (visibleHeight - rootViewVisibleHeight > 200) {
					if (listener != null) {
						listener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
					}
					rootViewVisibleHeight = visibleHeight;
				}
			}
		});
	}

	public interface OnSoftKeyBoardChangeListener {
		void keyBoardShow(int height);

		void keyBoardHide(int height);
	}

	public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
		// No reference is returned; the instance stays reachable through the layout listener its
		// constructor registered.
		new SoftKeyBoardListener(activity).listener = listener;
	}
}
