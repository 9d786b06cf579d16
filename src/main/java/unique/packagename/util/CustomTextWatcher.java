package unique.packagename.util;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Checks the text after each change: valid text gets the valid colour and onValidText, other text
 * is shown red and gets onInValidText.
 */
public abstract class CustomTextWatcher implements TextWatcher {

	/**
	 * The message to show for invalid text; isTextValid may set it.
	 */
	protected String invalidHintText;

	/**
	 * The dialogs that use it pass their activity.
	 */
	public CustomTextWatcher(Activity activity) {
	}

	public abstract EditText getEditText();

	public abstract boolean isTextValid(String text);

	protected abstract int getValidTextColor();

	public abstract void onValidText();

	public abstract void onInValidText();

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isTextValid(s.toString())) {
			getEditText().setTextColor(getValidTextColor());
			onValidText();
		} else {
			getEditText().setTextColor(Color.RED);
			onInValidText();
		}
	}
}
