/*
 * A Button that applies a font loaded once from the app's assets and held in a static field shared
 * by every MainButton.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import unique.packagename.VippieApplication;

public class MainButton extends Button {

	private static Typeface mTypeface = null;

	public MainButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Font setup is skipped in the layout editor's preview.
		if (!isInEditMode()) {
		init();
		}
	}

	public MainButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
		init();
		}
	}

	public MainButton(Context context) {
		super(context);
		if (!isInEditMode()) {
		init();
		}
	}

	public void init() {
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Solomon_Sans_Book.ttf");
		}		
		// Passing the current typeface's style keeps any bold or italic set from XML.
		if (getTypeface() != null) {
			setTypeface(mTypeface, getTypeface().getStyle());	
		} else {
			setTypeface(mTypeface);
		}
	}
}
