/*
 * An edit text that drops focus when Back is pressed while the keyboard is up. It can also route
 * error text into a separate TextView instead of the standard error popup.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class DefocusableEditText extends MainEditText {

	public DefocusableEditText(Context context) {
		super(context);
	}

	public DefocusableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefocusableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// This runs before the input method handles the key, for both down and up Back events, and
		// the event is still passed on afterward.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			super.clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	private TextView errorView;
	
	/**
	 * Sets Error text view, where error string would be displayed during error method call.
	 * @param view - text view.
	 */
	public void setErrorTextView(TextView view){
		errorView = view;
	}
	
	@Override
	public void setError(CharSequence error) {
		// Without a view set through setErrorTextView, the built-in error display is used.
		if(errorView != null){
			errorView.setText(error);
		} else {
			super.setError(error);
		}
	}

}
