package unique.packagename.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports whether the user is scrolling mostly vertically.
 */
class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
    final CustomScrollView customScrollView;

    YScrollDetector(CustomScrollView customScrollView) {
        this.customScrollView = customScrollView;
    }

    /**
     * Equal horizontal and vertical distances count as not vertical, so such moves are left to the
     * children.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return Math.abs(distanceY) > Math.abs(distanceX); // only allow vertical scrolling
    }
}
