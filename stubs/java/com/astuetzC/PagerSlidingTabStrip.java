// Replacement for the com.astuetzC fork of PagerSlidingTabStrip (not served; the served com.astuetz 1.0.1 lacks the
// fork's provider interfaces): a scrolling row of tabs for a ViewPager. Each tab is the adapter's custom view, its
// icon or its title; a tap selects the page, the selected tab is marked (setSelected) and underlined, and custom
// providers hear tabSelected/tabUnselected. Written for this project from its callers.
package com.astuetzC;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	public interface CustomTabProvider {
		View getCustomTabView(ViewGroup parent, int position);

		void tabSelected(View tab);

		void tabUnselected(View tab);
	}

	/** Icon tabs drawn by the adapter's own views (which may carry badges). */
	public interface IconAndBagesTabProvider {
		int getPageIconResId(int position);

		View getCustomTabView(ViewGroup parent, int position);
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private ViewPager pager;
	private int selected = -1;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		// The indicator here is always 3dp high and white, and attrs reach only the
		// HorizontalScrollView. The library instead takes the indicator's height and colour from
		// its own styled attributes.
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
		indicatorPaint.setColor(Color.WHITE);
	}

	public LinearLayout getTabsContainer() {
		return tabsContainer;
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		selected = -1;
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			if (adapter instanceof CustomTabProvider) {
				tab = ((CustomTabProvider) adapter).getCustomTabView(tabsContainer, i);
			} else if (adapter instanceof IconAndBagesTabProvider) {
				tab = ((IconAndBagesTabProvider) adapter).getCustomTabView(tabsContainer, i);
			} else if (adapter instanceof IconTabProvider) {
				ImageButton icon = new ImageButton(getContext());
				icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
				icon.setBackgroundColor(Color.TRANSPARENT);
				tab = icon;
			} else {
				TextView title = new TextView(getContext());
				title.setText(adapter.getPageTitle(i));
				title.setGravity(Gravity.CENTER);
				title.setSingleLine();
				tab = title;
			}
			addTab(i, tab);
		}
		select(pager.getCurrentItem());
	}

	private void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
				select(position);
			}
		});
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void select(int position) {
		if (position == selected || position < 0 || position >= tabsContainer.getChildCount()) {
			return;
		}
		PagerAdapter adapter = pager.getAdapter();
		if (selected >= 0 && selected < tabsContainer.getChildCount()) {
			View old = tabsContainer.getChildAt(selected);
			old.setSelected(false);
			if (adapter instanceof CustomTabProvider) {
				((CustomTabProvider) adapter).tabUnselected(old);
			}
		}
		selected = position;
		View tab = tabsContainer.getChildAt(position);
		tab.setSelected(true);
		if (adapter instanceof CustomTabProvider) {
			((CustomTabProvider) adapter).tabSelected(tab);
		}
		smoothScrollTo(tab.getLeft(), 0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (selected < 0 || selected >= tabsContainer.getChildCount()) {
			return;
		}
		View tab = tabsContainer.getChildAt(selected);
		int height = getHeight();
		// Only the selected tab's bar is drawn, and it jumps on selection. The library also draws
		// an underline across the strip and dividers between tabs, and it slides the indicator
		// while pages scroll.
		canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, indicatorPaint);
	}
}
