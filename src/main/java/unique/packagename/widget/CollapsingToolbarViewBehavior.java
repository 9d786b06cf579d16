/*
 * Moves and shifts an ActionBarView as the AppBarLayout it sits in scrolls, sliding the header
 * from its expanded position toward the toolbar as the bar collapses. CoordinatorLayout calls
 * layoutDependsOn to pick the AppBarLayout as the dependency, then calls onDependentViewChanged on
 * each change. That call loads the margin dimensions, turns the bar's scroll into a collapse
 * fraction, and sets the child's Y and margins from it.
 */
package unique.packagename.widget;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.jalvatra.vippie2.R;

public class CollapsingToolbarViewBehavior extends CoordinatorLayout.Behavior<ActionBarView> {
    private Context mContext;
    private int mStartMarginLeft;
    private int mEndMargintLeft;
    private int mStartMarginBottom;
    private int mMarginRight;
    private boolean isHide;

    public CollapsingToolbarViewBehavior(Context context, AttributeSet attrs) {
        mContext = context;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ActionBarView child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ActionBarView child, View dependency) {
        shouldInitProperties(child, dependency);

        int maxScroll = ((AppBarLayout) dependency).getTotalScrollRange();
        // The collapse fraction is 0 when the bar is fully expanded and 1 when it is scrolled by
        // its full range; getY turns negative as the bar scrolls up.
        float percentage = Math.abs(dependency.getY()) / (float) maxScroll;

        // Example: height 200, Y -50 and range 100 give a fraction of 0.5. With child height 40,
        // toolbar 56 and bottom margin 16, the result is 200 - 50 - 40 - (56 - 40) * 0.5 / 2 - 16
        // * 0.5 = 98.
        float childPosition = dependency.getHeight()
                + dependency.getY()
                - child.getHeight()
                - (getToolbarHeight() - child.getHeight()) * percentage / 2 - (mStartMarginBottom * (1 - percentage));


        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The left margin grows from the start margin by the end margin times the fraction, e.g.
        // 16 + 48 * 0.5 = 40.
        lp.leftMargin = (int) ((mEndMargintLeft * percentage)) + mStartMarginLeft;
        lp.rightMargin = (mMarginRight);
        child.setLayoutParams(lp);

        child.setY(childPosition);

        // Before Lollipop the child is hidden when fully collapsed and shown again below 1; isHide
        // makes visibility change only on those transitions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (isHide && percentage < 1) {
                child.setVisibility(View.VISIBLE);
                isHide = false;
            } else if (!isHide && percentage == 1) {
                child.setVisibility(View.GONE);
                isHide = true;
            }
        }
        return true;
    }


    /**
     * Any field still at zero is read from resources, so each dimension loads on the first call
     * and again only while it stays zero.
     */
    private void shouldInitProperties(ActionBarView child, View dependency) {
        if (mStartMarginLeft == 0)
            mStartMarginLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);

        if (mEndMargintLeft == 0)
            mEndMargintLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);

        if (mStartMarginBottom == 0)
            mStartMarginBottom = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);

        if (mMarginRight == 0)
            mMarginRight = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);
    }

    public int getToolbarHeight() {
        int result = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar size to pixels, or returns 0 if the attribute does not
        // resolve.
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, mContext.getResources().getDisplayMetrics());
        }
        return result;
    }
}
