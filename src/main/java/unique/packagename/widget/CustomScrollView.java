/*
 * A ScrollView that takes over touch events only for mostly vertical drags, and shows no fading
 * edge.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * {@link ScrollView} that only intercepts touch events in the vertical direction.
 */
public class CustomScrollView extends ScrollView {

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mGestureDetector = new GestureDetector(new YScrollDetector(this));
        }
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the detector sees only events the ScrollView would already
        // intercept. YScrollDetector.onScroll returns true when the vertical distance exceeds the
        // horizontal.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }
}
