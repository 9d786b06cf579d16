package unique.packagename.ui;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import unique.packagename.widget.MainTextView;

/**
 * Draws the spanned text in the app's font (the one MainTextView uses).
 */
public class TypefaceSpan extends MetricAffectingSpan {

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(MainTextView.getCustomTypeface());
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(MainTextView.getCustomTypeface());
	}
}
