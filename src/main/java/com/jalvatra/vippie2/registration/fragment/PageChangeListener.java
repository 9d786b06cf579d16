/*
 * Keeps the action bar's selected tab in step with the pager: each selected page index selects the
 * tab at the same index, the reverse of TabSelectionListener.
 */
package com.jalvatra.vippie2.registration.fragment;

import android.support.v4.view.ViewPager;

class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	final RegistrationActivity activity;

	PageChangeListener(RegistrationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int position) {
		activity.actionBar.setSelectedNavigationItem(position);

	}
}
