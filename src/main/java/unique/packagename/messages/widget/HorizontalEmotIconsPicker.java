package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The emoticon picker laid out in one row above the compose bar.
 */
public class HorizontalEmotIconsPicker extends EmotIconsPicker {

	public HorizontalEmotIconsPicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
}
