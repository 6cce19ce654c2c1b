/*
 * Draws a prize wheel from the shared static arrays and spins it with a Runnable that reposts
 * itself on the view's message queue. onDraw lays the slices out starting at mStartAngle, so the
 * animation only has to change that angle and invalidate. luckyStart fixes the target slice and
 * starts a constant-speed spin. A later luckyEnd computes a distance that brings the target
 * slice's centre to the top, and switches the same Runnable into a decelerating phase that ends
 * the spin.
 */
package com.telbetro.yinongbao.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telbetro.yinongbao.R;

/**
 * 抽奖转盘：奖品名称、颜色、图片由静态数组给出，指针在正上方
 */
public class LuckyPanView extends View {

	/** 奖品名称 */
	public static String[] mStrs;
	/** 每块的颜色 */
	public static int[] mColors;
	/** 每块的图片 */
	public static Bitmap[] mImgsBitmap;

	/**
	 * Delay between frames in milliseconds; at SPEED degrees per frame the steady spin is about
	 * 1250 degrees per second.
	 */
	private static final int FRAME_TIME = 16;
	private static final float SPEED = 20f;// 匀速转动时每帧转过的角度

	private float mStartAngle = 0;
	private boolean isStart;
	private boolean isShouldEnd;
	private int mTarget;

	// 减速阶段
	private float mEndFrom;
	/**
	 * Total degrees covered during deceleration, measured from mEndFrom; mEndFrames is how many
	 * frames that takes and mEndFrame counts frames already shown.
	 */
	private float mEndDistance;
	private int mEndFrames;
	private int mEndFrame;

	private Paint mArcPaint;
	private Paint mTextPaint;
	private Paint mBorderPaint;
	private RectF mRange = new RectF();
	private Rect mImgRect = new Rect();
	private Path mPath = new Path();

	public LuckyPanView(Context context) {
		this(context, null);
	}

	public LuckyPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcPaint.setStyle(Paint.Style.FILL);
		mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(getResources().getColor(R.color.view_lucky_border));
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(getResources().getColor(R.color.view_lucky_text));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces a square, so 1080x700 becomes 700x700; if one side measured 0 the larger side is
		// used, so 1080x0 becomes 1080x1080.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	private int getCount() {
		return mStrs == null ? 0 : mStrs.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		int size = Math.min(getWidth(), getHeight());
		if (count == 0 || size == 0) {
			return;
		}
		// With size 400 the border is 10 and the slice radius 190, so a stroke of width 10 drawn
		// at radius + border/2 reaches exactly to the edge at 200.
		float border = size / 40f;
		float radius = size / 2f - border;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mRange.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mTextPaint.setTextSize(radius / 7f);
		mBorderPaint.setStrokeWidth(border);

		float sweep = 360f / count;
		float angle = mStartAngle;
		for (int i = 0; i < count; i++) {
			mArcPaint.setColor(mColors != null && i < mColors.length ? mColors[i] : 0xffffffff);
			canvas.drawArc(mRange, angle, sweep, true, mArcPaint);

			// 名称沿外圈弧线居中
			mPath.reset();
			mPath.addArc(mRange, angle, sweep);
			// The vertical offset of radius/5 moves the baseline off the rim toward the centre, so
			// the name sits inside its slice.
			canvas.drawTextOnPath(mStrs[i] == null ? "" : mStrs[i], mPath, 0, radius / 5f, mTextPaint);

			// 图片放在半径中点
			if (mImgsBitmap != null && i < mImgsBitmap.length && mImgsBitmap[i] != null) {
				double mid = Math.toRadians(angle + sweep / 2);
				// The icon is a square of side radius/4; with radius 190, half is 23 and the icon
				// is 46 pixels wide.
				int half = (int) (radius / 8);
				int x = (int) (cx + radius / 2 * Math.cos(mid));
				int y = (int) (cy + radius / 2 * Math.sin(mid));
				mImgRect.set(x - half, y - half, x + half, y + half);
				canvas.drawBitmap(mImgsBitmap[i], null, mImgRect, null);
			}
			angle += sweep;
		}
		canvas.drawCircle(cx, cy, radius + border / 2, mBorderPaint);
	}

	private Runnable mSpin = new Runnable() {
		@Override
		public void run() {
			if (!isStart) {
				return;
			}
			if (isShouldEnd) {
				mEndFrame++;
				// t climbs from 1/mEndFrames to 1, and the last frame snaps exactly to mEndFrom +
				// mEndDistance so rounding cannot leave the wheel off target.
				float t = (float) mEndFrame / mEndFrames;
				if (t >= 1) {
					mStartAngle = (mEndFrom + mEndDistance) % 360;
					isStart = false;
					isShouldEnd = false;
					invalidate();
					return;
				}
				// 匀减速：s = D * (1 - (1 - t)^2)
				mStartAngle = (mEndFrom + mEndDistance * (1 - (1 - t) * (1 - t))) % 360;
			} else {
				mStartAngle = (mStartAngle + SPEED) % 360;
			}
			invalidate();
			postDelayed(this, FRAME_TIME);
		}
	};

	/**
	 * 开始转动，停止时落在第index个奖品
	 */
	public void luckyStart(int index) {
		int count = getCount();
		// Wraps any index into range, so -1 with 6 prizes becomes 5 and 8 becomes 2.
		mTarget = count == 0 ? 0 : ((index % count) + count) % count;
		isStart = true;
		isShouldEnd = false;
		// Removing first keeps a repeated call from running two frame loops at double speed.
		removeCallbacks(mSpin);
		post(mSpin);
	}

	/**
	 * 开始减速，停在luckyStart给出的奖品上
	 */
	public void luckyEnd() {
		if (!isStart || isShouldEnd) {
			return;
		}
		int count = getCount();
		float sweep = count == 0 ? 360f : 360f / count;
		// 目标块中心转到正上方（270度）
		float targetAngle = 270f - (mTarget + 0.5f) * sweep;
		// Forward distance in [0, 360) from the current angle to the target: with 6 prizes and
		// target 2, targetAngle is 120, so from mStartAngle 300 the distance is 180 and
		// mEndDistance becomes 900.
		float d = ((targetAngle - mStartAngle) % 360 + 360) % 360;
		mEndDistance = d + 720;// 再多转两圈
		mEndFrom = mStartAngle;
		// 初速度等于匀速转动速度
		mEndFrames = Math.max(1, Math.round(2 * mEndDistance / SPEED));
		mEndFrame = 0;
		isShouldEnd = true;
	}

	public boolean isStart() {
		return isStart;
	}

	public boolean isShouldEnd() {
		return isShouldEnd;
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mSpin);
		super.onDetachedFromWindow();
	}
}
