/*
 * Wraps one scrollable child between a header and a footer, both added in code, and moves all
 * three by changing only the header's top margin. The header starts hidden at a margin of minus
 * its height. Pulling down raises the margin toward 0 to reveal it, while pulling up lowers the
 * margin so the content slides up and uncovers the footer. Touches are taken over only when the
 * content already sits at the matching edge; they are dragged with resistance and, on release,
 * either trigger a listener or snap back. A triggered side stays in REFRESHING until the owner
 * calls the matching complete method.
 */
package com.telbetro.yinongbao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 下拉刷新、上拉加载控件：XML中包裹一个可滚动的子控件，头部和底部在代码中加入
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * State values shared by mHeaderState and mFooterState; mPullState holds PULL_UP_STATE,
	 * PULL_DOWN_STATE or -1 for no pull in progress.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;

	private View mHeaderView;
	private View mFooterView;
	private View mContentView;
	private TextView mHeaderText, mFooterText;
	private ProgressBar mHeaderProgress, mFooterProgress;
	private int mHeaderHeight;
	private int mFooterHeight;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private int mPullState = -1;
	private int mLastY;
	private int mTouchSlop;

	private boolean hasRefresh = true;// 是否可下拉刷新
	private boolean hasMore = false;// 是否可上拉加载

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Read before the header is inserted at index 0, so the content must be the first child
		// declared in XML.
		mContentView = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());

		mHeaderView = inflater.inflate(R.layout.view_ptr_header, this, false);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.view_ptr_header_text);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.view_ptr_header_progress);
		measureView(mHeaderView);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		LayoutParams hp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		// A negative margin equal to its own height places the header just above the visible area.
		hp.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, hp);

		mFooterView = inflater.inflate(R.layout.view_ptr_footer, this, false);
		mFooterText = (TextView) mFooterView.findViewById(R.id.view_ptr_footer_text);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.view_ptr_footer_progress);
		measureView(mFooterView);
		mFooterHeight = mFooterView.getMeasuredHeight();
		// 固定高度，否则排在占满全高的内容之后会被量成0
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
	}

	private void measureView(View child) {
		// UNSPECIFIED specs give the views' natural size before any layout pass, and the negative
		// margin and the footer height depend on it.
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(w, h);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a drag passes the slop at a content edge, the gesture is taken from the child
			// and continues in onTouchEvent.
			if (isRefreshViewScroll(y - mLastY)) {
				mLastY = y;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mContentView == null) {
			return super.onTouchEvent(event);
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastY;
			// mPullState was set by isRefreshViewScroll when the touch was intercepted; while it
			// is -1 the move is consumed but changes nothing.
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			// A pull-down triggers only if the header was fully shown (margin at least 0). A
			// pull-up needs the margin at or beyond -(header + footer), that is, the footer fully
			// visible. Otherwise the header snaps back to hidden.
			if (mPullState == PULL_DOWN_STATE && mHeaderState != REFRESHING) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
			} else if (mPullState == PULL_UP_STATE && mFooterState != REFRESHING) {
				if (Math.abs(topMargin) >= mHeaderHeight + mFooterHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
			}
			mPullState = -1;
			break;
		}
		return true;
	}

	/**
	 * 是否由本控件处理滑动：内容到顶时下拉，或到底时上拉
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No new pull starts while either side is refreshing, so onHeaderRefreshComplete or
		// onFooterRefreshComplete must be called before the next one.
		if (mContentView == null || mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		if (Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		// canScrollVertically(-1) being false means the content is at its top; pulling down there,
		// with refresh enabled and a listener set, starts a header pull.
		if (deltaY > 0 && hasRefresh && mOnHeaderRefreshListener != null
				&& !mContentView.canScrollVertically(-1)) {
			mPullState = PULL_DOWN_STATE;
			return true;
		}
		if (deltaY < 0 && hasMore && mOnFooterRefreshListener != null
				&& !mContentView.canScrollVertically(1)) {
			mPullState = PULL_UP_STATE;
			return true;
		}
		return false;
	}

	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// Only 30% of the finger movement is applied. With a 60-pixel header, a 200-pixel drag
		// down adds 60 and takes the margin from -60 to 0, the release-to-refresh point.
		float newTopMargin = params.topMargin + deltaY * 0.3f;
		// 下拉时头部不收过原位，上拉时不回退过原位
		if (mPullState == PULL_DOWN_STATE && newTopMargin < -mHeaderHeight) {
			newTopMargin = -mHeaderHeight;
		}
		if (mPullState == PULL_UP_STATE && newTopMargin > -mHeaderHeight) {
			newTopMargin = -mHeaderHeight;
		}
		setHeaderTopMargin((int) newTopMargin);
		return (int) newTopMargin;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// Text and state change only when the threshold is crossed, not on every move.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderText.setText(R.string.view_ptr_release_refresh);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
			mHeaderText.setText(R.string.view_ptr_pull_refresh);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// With a header of 60 and a footer of 50, the footer switches to release-to-load once the
		// margin reaches -110.
		if (Math.abs(newTopMargin) >= mHeaderHeight + mFooterHeight
				&& mFooterState != RELEASE_TO_REFRESH) {
			mFooterText.setText(R.string.view_ptr_release_load);
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderHeight + mFooterHeight
				&& mFooterState != PULL_TO_REFRESH) {
			mFooterText.setText(R.string.view_ptr_pull_load);
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * 显示头部并开始刷新
	 */
	public void headerRefreshing() {
		// Public so the owner can start a refresh without a gesture; it shows the whole header and
		// calls the listener at once.
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(R.string.view_ptr_refreshing);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Holds the margin at which the footer is fully in view while loading.
		setHeaderTopMargin(-(mHeaderHeight + mFooterHeight));
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.view_ptr_loading);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Reassigning the layout params triggers a new layout, so the children actually move.
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/**
	 * 下拉刷新结束，收起头部
	 */
	public void onHeaderRefreshComplete() {
		// Returning the header to its hidden position also pushes the footer back out of view.
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(R.string.view_ptr_pull_refresh);
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * 上拉加载结束，收起底部
	 */
	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.view_ptr_pull_load);
		mFooterState = PULL_TO_REFRESH;
	}

	public void setHasRefresh(boolean hasRefresh) {
		this.hasRefresh = hasRefresh;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
