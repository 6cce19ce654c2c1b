/*
 * AdapterView that places all adapter items side by side in one row and scrolls them by shifting
 * their positions. When the adapter reports a change, mDataChanged is set, and the next measure or
 * layout pass rebuilds every child from the adapter with no view reuse. onLayout sums the child
 * widths to get mMaxScrollX. Drags and flings then move mScrollX through scrollToX, and
 * positionChildren clamps it to 0..mMaxScrollX before placing the children. Touches reach the
 * children first and then a GestureDetector, whose confirmed single taps become item clicks.
 */
package com.telbetro.yinongbao.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向滚动的列表，点击项通过OnItemClickListener回调
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Starts true so the first measure pass builds the children before anything is laid out.
	 */
	private boolean mDataChanged = true;
	private int mScrollX;// 当前滚动距离
	/**
	 * Total child width minus the inner width, never below 0; for example, three 300 px children
	 * in a 500 px inner width give 400.
	 */
	private int mMaxScrollX;
	private Scroller mScroller;
	private GestureDetector mGesture;
	private final Rect mRect = new Rect();

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * 数据变化后重新取得每一项的View
	 */
	private void fillChildren() {
		// Drops all children and creates one new view per adapter item, passing null as
		// convertView, so no views are reused and the work grows with the item count.
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padV = getPaddingTop() + getPaddingBottom();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Widths are never constrained by this view: fixed widths are exact and anything else
			// is measured unspecified, so items may be wider than the row.
			int childWidthSpec = lp.width >= 0
					? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// A fixed child height wins. Match-parent in an exact parent fills the inner height,
			// an unspecified parent passes unspecified, and otherwise the child gets at most the
			// inner height. For example, an exact 200 px with 10 px padding top and bottom gives
			// match-parent children exactly 180.
			int childHeightSpec;
			if (lp.height >= 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.EXACTLY && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - padV), MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - padV), MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Uses the exact size if given, otherwise the tallest child plus vertical padding, capped
		// by any AT_MOST limit; for example, tallest 120 with padding 20 under AT_MOST 100 gives
		// 100.
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = maxHeight + padV;
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(widthSize, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			fillChildren();
			// Children rebuilt during layout have no sizes yet, so the view remeasures itself at
			// its current size before the widths are summed.
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		}
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			total += getChildAt(i).getMeasuredWidth();
		}
		mMaxScrollX = Math.max(0, total - (getWidth() - getPaddingLeft() - getPaddingRight()));
		positionChildren();
	}

	private void positionChildren() {
		if (mScrollX > mMaxScrollX) {
			mScrollX = mMaxScrollX;
		}
		if (mScrollX < 0) {
			mScrollX = 0;
		}
		int x = getPaddingLeft() - mScrollX;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, y, x + w, y + child.getMeasuredHeight());
			x += w;
		}
		invalidate();
	}

	private void scrollToX(int x) {
		mScrollX = x;
		positionChildren();
	}

	private Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollToX(mScroller.getCurrX());
				post(this);
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get each event first, and the gesture detector still sees every event, so a tap
		// on a clickable child can also become an item click.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			removeCallbacks(mFlingRunnable);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// distanceX is positive when the finger moves left, so adding it moves the content
			// left; scrollToX clamps the result.
			scrollToX(mScrollX + (int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocity is negated because a rightward fling has positive velocity but must lower
			// mScrollX; the Scroller bounds the end position to 0..mMaxScrollX.
			mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
			post(mFlingRunnable);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Hit-tests children against the tap point. The first child containing it is clicked
			// with index i, which matches the adapter position because children are added in
			// adapter order.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(mRect);
				if (mRect.contains((int) e.getX(), (int) e.getY())) {
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};
}
