package unique.packagename.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of views measured against the screen.
 */
public final class ViewUtil {

	private ViewUtil() {
	}

	/** Width in dp of one item when a row of spanCount items fills the screen's width. */
	public static float getRecyclerViewItemWidth(Context context, int spanCount) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density / spanCount;
	}
}
