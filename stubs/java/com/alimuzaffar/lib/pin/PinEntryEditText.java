// Replacement for com.alimuzaffar.lib.pin.PinEntryEditText (the served 2.x needs androidx): an EditText for a short
// code; when as many characters as its android:maxLength (4 by default) are typed, the listener gets the code.
// Written for this project from its callers.
package com.alimuzaffar.lib.pin;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PinEntryEditText extends EditText {

	public interface OnPinEnteredListener {
		void onPinEntered(CharSequence str);
	}

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int maxLength;
	private OnPinEnteredListener listener;

	public PinEntryEditText(Context context) {
		this(context, null);
	}

	public PinEntryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxLength = attrs == null ? 4 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 4);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (listener != null && s.length() == maxLength) {
					listener.onPinEntered(s);
				}
			}
		});
	}

	public void setOnPinEnteredListener(OnPinEnteredListener listener) {
		this.listener = listener;
	}

	/** Takes the focus and brings up the keyboard. */
	public void focus() {
		requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(this, 0);
		}
	}
}
