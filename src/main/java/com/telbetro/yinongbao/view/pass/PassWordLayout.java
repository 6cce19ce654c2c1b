/*
 * Shows six digit boxes and gathers digits into one buffer, from hardware key events and from the
 * soft keyboard through its own input connection. Every change redraws the boxes and passes the
 * whole string to the listener. It also calls onNull when the buffer becomes empty and onFinished
 * when it reaches six digits. Tapping the row focuses it and asks for the keyboard.
 */
package com.telbetro.yinongbao.view.pass;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;

/**
 * 验证码输入框：一排方格，每格一位数字，输满后回调
 */
public class PassWordLayout extends LinearLayout {

	private static final int COUNT = 6;// 验证码位数

	private TextView[] mBoxes = new TextView[COUNT];
	private StringBuilder mPwd = new StringBuilder();
	private pwdChangeListener mListener;

	public PassWordLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setFocusable(true);
		setFocusableInTouchMode(true);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		for (int i = 0; i < COUNT; i++) {
			TextView box = new TextView(context);
			box.setGravity(Gravity.CENTER);
			box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			box.setTextColor(getResources().getColor(R.color.view_pass_text));
			box.setBackgroundResource(R.drawable.view_pass_box);
			// Width 0 with weight 1 gives the six boxes equal widths; the height is fixed at 44dp.
			LayoutParams lp = new LayoutParams(0, size, 1);
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			addView(box, lp);
			mBoxes[i] = box;
		}
		updateBoxes();
	}

	public void setPwdChangeListener(pwdChangeListener listener) {
		mListener = listener;
	}

	private void addChar(char c) {
		// Digits beyond the sixth are dropped without notifying the listener.
		if (mPwd.length() >= COUNT) {
			return;
		}
		mPwd.append(c);
		onPwdChanged();
	}

	private void deleteChar() {
		if (mPwd.length() == 0) {
			return;
		}
		mPwd.deleteCharAt(mPwd.length() - 1);
		onPwdChanged();
	}

	private void onPwdChanged() {
		updateBoxes();
		if (mListener == null) {
			return;
		}
		String str = mPwd.toString();
		mListener.onChange(str);
		if (str.length() == 0) {
			mListener.onNull();
		} else if (str.length() == COUNT) {
			mListener.onFinished(str);
		}
	}

	private void updateBoxes() {
		// Box i shows digit i when one is typed. The box at the current length is highlighted:
		// with 3 digits that is the fourth box, and with all 6 the last box stays highlighted
		// since there is no seventh.
		for (int i = 0; i < COUNT; i++) {
			mBoxes[i].setText(i < mPwd.length() ? String.valueOf(mPwd.charAt(i)) : "");
			// 当前待输入的格子高亮
			mBoxes[i].setSelected(i == mPwd.length() || (i == COUNT - 1 && mPwd.length() == COUNT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		// Consumes every touch so the row keeps the gesture and receives its ACTION_UP.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Digit key codes are consecutive, so KEYCODE_7 maps to '7'.
			addChar((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			deleteChar();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Returning true marks this view as a text editor, so the input method connects to it
		// through onCreateInputConnection.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Asks for a numeric keyboard without the full-screen extracted editor.
		outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				// Non-digit characters are skipped, so committing "12a3" adds 1, 2 and 3.
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
						addChar(text.charAt(i));
					}
				}
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Removes beforeLength digits from the end of the buffer.
				for (int i = 0; i < beforeLength; i++) {
					deleteChar();
				}
				return true;
			}
		};
	}

	public interface pwdChangeListener {
		void onChange(String str);

		void onNull();

		void onFinished(String str);
	}
}
