package com.telbetro.yinongbao.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片转圆角（或圆形）
 */
public class GetRoundImg {

	/**
	 * @param roundPx  圆角半径（像素）
	 * @param isCircle true 时裁成圆形（取中间的正方形）
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx, boolean isCircle) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Rect src = new Rect(0, 0, width, height);
		if (isCircle) {
			int side = Math.min(width, height);
			int left = (width - side) / 2;
			int top = (height - side) / 2;
			src = new Rect(left, top, left + side, top + side);
			width = side;
			height = side;
			roundPx = side / 2f;
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect dst = new Rect(0, 0, width, height);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(dst), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
