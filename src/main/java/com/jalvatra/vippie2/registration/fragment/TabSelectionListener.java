/*
 * Moves the pager to the page matching a newly selected action-bar tab, the reverse of
 * PageChangeListener. Reselection and unselection need no action, and the supplied
 * FragmentTransaction goes unused because pages come from the pager adapter.
 */
package com.jalvatra.vippie2.registration.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

class TabSelectionListener implements ActionBar.TabListener {

	final RegistrationActivity activity;

	TabSelectionListener(RegistrationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		activity.viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
