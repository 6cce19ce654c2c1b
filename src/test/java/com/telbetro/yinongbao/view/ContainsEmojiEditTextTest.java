/*
 * Checks that ContainsEmojiEditText removes emoji from any edit while keeping Chinese text,
 * full-width punctuation and ASCII, and that each refused edit shows one toast.
 */
package com.telbetro.yinongbao.view;

import static org.junit.Assert.*;

import android.app.Activity;

import com.telbetro.yinongbao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContainsEmojiEditTextTest {

	@Test
	public void refusesEmojiKeepsText() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ContainsEmojiEditText et = new ContainsEmojiEditText(a);
		et.setText("水稻叶子发黄，怎么办？(1/2) ok!");
		assertEquals("水稻叶子发黄，怎么办？(1/2) ok!", et.getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());

		// An edit made only of emoji, including a skin-tone modifier, leaves the text as it was.
		et.getText().insert(2, "😀🌾👍🏻");
		assertEquals("水稻叶子发黄，怎么办？(1/2) ok!", et.getText().toString());
		assertEquals(a.getString(R.string.view_emoji_refused), ShadowToast.getTextOfLatestToast());

		et.setText("");
		// Mixed input keeps its plain characters, even around joined, variation-selector and flag
		// sequences; clearing the text shows no toast, so the count of 2 means one toast per
		// refused edit, not per emoji.
		et.append("小麦👨‍🌾锈病☀️🇨🇳");
		assertEquals("小麦锈病", et.getText().toString());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
