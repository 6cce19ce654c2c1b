/*
 * Spins a LuckyPanView with six coloured sectors, stops it, and checks by rendering it to a bitmap
 * that the sector under the top pointer is the one asked for. Sector labels, colours and images
 * are static fields of the view, so they are set before the view is built. The test advances the
 * main looper's clock to drive the spin and expects the wheel to still be turning one second after
 * luckyStart and to have stopped within 2.2 seconds of luckyEnd.
 */
package com.telbetro.yinongbao.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuckyPanViewTest {
	/**
	 * Six distinct opaque colours, one per sector, so a sampled pixel identifies exactly one
	 * sector.
	 */
	private static final int[] COLORS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff};

	/** 指针（正上方）下的那一块的颜色 */
	private static int colorUnderPointer(LuckyPanView v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// For a 300 by 300 view this samples (150, 100), a point on the vertical centre line
		// halfway between the centre and the top edge.
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2 - v.getHeight() / 6);
	}

	@Test
	public void stopsOnGivenIndexWithinTheResultDelay() {
		LuckyPanView.mStrs = new String[]{"谢谢参与", "化肥", "种子", "农药", "手套", "积分"};
		LuckyPanView.mColors = COLORS;
		LuckyPanView.mImgsBitmap = null;
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LuckyPanView v = new LuckyPanView(a);
		a.setContentView(v, new ViewGroup.LayoutParams(300, 300));
		ShadowLooper.idleMainLooper();
		assertEquals(300, v.getWidth());

		// Two rounds in a row show the wheel can be started again after stopping and can land on
		// different sectors.
		for (int index : new int[]{4, 1}) {
			v.luckyStart(index);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue(v.isStart());
			assertFalse(v.isShouldEnd());
			v.luckyEnd();
			assertTrue(v.isShouldEnd());
			// LuckDrawActivity 在 luckyEnd 后 2.2 秒显示结果
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
			assertFalse(v.isStart());
			// With six sectors, index % 6 is the index itself for both 4 and 1.
			assertEquals("index " + index, COLORS[index % 6], colorUnderPointer(v));
		}
	}
}
