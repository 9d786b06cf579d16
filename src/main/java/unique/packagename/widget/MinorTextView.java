/*
 * A TextView that sets a light font from the app's assets, loaded once into a static field for all
 * MinorTextView instances. This cache is separate from those of the other widget classes.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class MinorTextView extends TextView {

	private static Typeface mTypeface = null;

	public MinorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public MinorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}

	public MinorTextView(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}

	public void init() {
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(
					VippieApplication.getAssetsManager(),
					"fonts/Roboto-Light.ttf");
		}

		// The view's earlier style is not kept, because only the typeface is passed.
		setTypeface(mTypeface);
	}

}
