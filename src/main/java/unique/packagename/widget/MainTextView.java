/*
 * A TextView that applies a regular-weight font from the app's assets. Its static helpers let
 * other TextViews share the same cached Typeface.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class MainTextView extends TextView {

	private static Typeface mTypeface = null;

	public MainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public MainTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}

	public MainTextView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}

	public void init() {
		setCustomFont(this);
	}

	/**
	 * When the view already has a typeface, its style such as bold is kept. The font is loaded on
	 * first use.
	 */
	public static void setCustomFont(TextView view) {
		if (mTypeface == null) {
			mTypeface = getCustomTypeface();
		}

		if (view.getTypeface() != null) {
			view.setTypeface(mTypeface, view.getTypeface().getStyle());
		} else {
			view.setTypeface(mTypeface);
		}
	}

	/**
	 * Loads the font lazily and caches it in the class's static field, so every caller gets the
	 * same Typeface instance.
	 */
	public static Typeface getCustomTypeface() {
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(
					VippieApplication.getAssetsManager(),
					"fonts/Roboto-Regular.ttf");
		}

		return mTypeface;
	}

}
