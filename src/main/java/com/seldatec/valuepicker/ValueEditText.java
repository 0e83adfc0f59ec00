package com.seldatec.valuepicker;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Edit field of the value picker that reports when its keyboard goes away: by the Back key
 * (dismissed) or by the keyboard's Done action (done).
 */
public class ValueEditText extends EditText {

	interface OnKeyboardOutListener {
		void onEditTextKeyboardDismissed();
		void onEditTextKeyboardDone();
	}

	private OnKeyboardOutListener mKeyboardOutListener;

	public ValueEditText(Context context) {
		super(context);
	}

	void setKeyboardOutListener(OnKeyboardOutListener listener) {
		mKeyboardOutListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// onKeyPreIme sees Back before the keyboard uses it to hide itself. Only ACTION_UP counts,
		// so each press reports once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mKeyboardOutListener != null)
			mKeyboardOutListener.onEditTextKeyboardDismissed();
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public void onEditorAction(int actionCode) {
		// The default action runs first; only Done reaches the listener.
		super.onEditorAction(actionCode);
		if (actionCode == EditorInfo.IME_ACTION_DONE && mKeyboardOutListener != null)
			mKeyboardOutListener.onEditTextKeyboardDone();
	}
}
