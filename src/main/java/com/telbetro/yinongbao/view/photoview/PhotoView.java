/*
 * Displays a drawable through two matrices concatenated into the drawing matrix. The base one fits
 * and centres the image in the padded area, and the supplementary one holds the user's zoom and
 * pan. Pinch and double tap change the supplementary scale within 1 to 4 and drags translate it.
 * Every change passes through checkAndApply, which re-centres or clamps the edges before applying.
 * A new image or a size change resets both matrices. On each touch down the parent is barred from
 * intercepting until a drag reaches a horizontal edge of the image.
 */
package com.telbetro.yinongbao.view.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可缩放的图片：双指缩放、双击放大/还原、放大后拖动
 */
public class PhotoView extends ImageView {

	/**
	 * Limits are relative to the fitted size, since getScale reads only the supplementary matrix.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 2.5f;
	private static final float MAX_SCALE = 4f;

	private final Matrix mBaseMatrix = new Matrix();// 适应控件大小
	private final Matrix mSuppMatrix = new Matrix();// 用户缩放、拖动
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Growing past MAX_SCALE or shrinking below MIN_SCALE is ignored, and otherwise
				// the target is clamped. From 3.5 with factor 1.5 the target is 4, so the matrix
				// scales by 4/3.5 about the pinch focus.
				if ((scale < MAX_SCALE && factor > 1f) || (scale > MIN_SCALE && factor < 1f)) {
					float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
					mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
					checkAndApply();
				}
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles between levels: from 1 it zooms to 2.5 around the tap, and from 3 it
				// scales by 1/3 back to the fitted size.
				float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
				float scale = getScale();
				mSuppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
				checkAndApply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// No panning while a pinch is in progress.
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndApply();
				// 已拖到图片左右边缘时交给ViewPager翻页
				RectF rect = getDisplayRect();
				ViewParent parent = getParent();
				if (parent != null && rect != null) {
					// atLeft means the image's left edge is in view and the finger moves right,
					// and atRight is the mirror case; the 0.5 allowance absorbs float rounding.
					boolean atLeft = rect.left >= -0.5f && distanceX < 0;
					boolean atRight = rect.right <= getWidth() + 0.5f && distanceX > 0;
					if (atLeft || atRight) {
						parent.requestDisallowInterceptTouchEvent(false);
					}
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Confirmed single taps come only after the double-tap window passes, so a double
				// tap does not also fire the click listener.
				return performClick();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Each gesture starts with the parent barred from intercepting, so the image gets
			// drags first.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// 始终按适应居中显示，缩放由矩阵完成
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	private void resetMatrix() {
		Drawable d = getDrawable();
		// ImageView's constructor can set an image before this class's field initialisers run, so
		// mSuppMatrix may still be null at that point.
		if (mSuppMatrix == null || d == null) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		mBaseMatrix.reset();
		// With no intrinsic size, or before layout, the base matrix stays the identity.
		if (dw > 0 && dh > 0 && vw > 0 && vh > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		mSuppMatrix.reset();
		applyMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Every scale change is uniform, so the X scale stands for both axes.
		return mValues[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mDrawMatrix.mapRect(mRect);
		return mRect;
	}

	/**
	 * 图片小于控件时居中，大于控件时不留空边
	 */
	private void checkAndApply() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			int vw = getWidth() - getPaddingLeft() - getPaddingRight();
			int vh = getHeight() - getPaddingTop() - getPaddingBottom();
			float dx = 0, dy = 0;
			// In a 1000-wide area, an 800-wide image with left 50 moves by 50 so it is centred at
			// 100. A 2000-wide image with left 30 moves by -30 so no gap shows on the left.
			if (rect.width() <= vw) {
				dx = (vw - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < vw) {
				dx = vw - rect.right;
			}
			if (rect.height() <= vh) {
				dy = (vh - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < vh) {
				dy = vh - rect.bottom;
			}
			mSuppMatrix.postTranslate(dx, dy);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
	}
}
