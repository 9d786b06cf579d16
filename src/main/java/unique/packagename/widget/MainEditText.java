/*
 * An EditText that sets a light font from the app's assets. The font loads on first use and is
 * cached in a static field shared by every instance.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class MainEditText extends EditText {

	private static Typeface mTypeface = null;

	public MainEditText(Context context) {
		super(context);
		// Font setup is skipped in the layout editor's preview.
		if (!isInEditMode()) {
			init();
		}
	}

	public MainEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public MainEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainEditText(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public void init() {
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(
					VippieApplication.getAssetsManager(),
					"fonts/Roboto-Light.ttf");
		}

		// Only the typeface is passed, so a bold or italic style set earlier is not carried over.
		setTypeface(mTypeface);
	}
}
