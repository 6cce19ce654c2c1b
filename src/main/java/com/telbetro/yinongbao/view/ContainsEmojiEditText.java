/*
 * EditText that deletes any code point in a fixed set of ranges from newly inserted text and shows
 * a toast when it removes something. onTextChanged stores the start and length of each change, and
 * afterTextChanged then scans only that span.
 */
package com.telbetro.yinongbao.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.comFunction;

/**
 * 不允许输入表情的输入框：输入的表情被删去并提示
 */
public class ContainsEmojiEditText extends EditText {

	private int inputStart;
	private int inputCount;

	public ContainsEmojiEditText(Context context) {
		super(context);
		initEditText();
	}

	public ContainsEmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditText();
	}

	private void initEditText() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				inputStart = start;
				inputCount = count;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (inputCount <= 0) {
					return;
				}
				int start = inputStart;
				// Clamped so the scan never reads past the end of the text.
				int end = Math.min(start + inputCount, s.length());
				inputCount = 0;
				boolean removed = false;
				// Walks backwards by code point, so a deletion never shifts the positions still to
				// be checked, and a surrogate pair is removed as one unit.
				int i = end;
				while (i > start) {
					int cp = Character.codePointBefore(s, i);
					int len = Character.charCount(cp);
					if (isEmoji(cp)) {
						// 删除会再次触发监听，此时inputCount为0
						s.delete(i - len, i);
						removed = true;
					}
					i -= len;
				}
				if (removed) {
					comFunction.toastMsg(getContext().getString(R.string.view_emoji_refused), getContext());
				}
			}
		});
	}

	/**
	 * Only the listed ranges and single code points count; any other character passes through.
	 */
	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF)
				|| (cp >= 0x2600 && cp <= 0x27BF)
				|| (cp >= 0x2300 && cp <= 0x23FF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF)
				|| (cp >= 0xFE00 && cp <= 0xFE0F)
				|| cp == 0x200D || cp == 0x20E3
				|| cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
	}
}
