/*
 * Static helpers for dp-to-pixel conversion and drawable loading.
 */
package unique.packagename.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Small screen helpers: dp to pixels, drawables on every API level.
 */
public final class UIHelper {

	private UIHelper() {
	}

	public static int getDpAsPx(Context context, float dp) {
		// The float result is truncated: 1.5 dp at density 1.5 gives 2.25, returned as 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static Drawable getDrawableProperWay(Context context, int resId) {
		return ContextCompat.getDrawable(context, resId);
	}
}
