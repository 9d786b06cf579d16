/*
 * Hosts the log-in and sign-up pages in a ViewPager with matching action-bar tabs, which
 * PageChangeListener and TabSelectionListener keep in sync in both directions. The start_tab extra
 * written by withFirstTab or withSecondTab picks the opening page. A new intent returns to page 0
 * and is forwarded to LoginFragment, and toggleMode swaps the sign-up page between the phone and
 * email fragments.
 */
package com.jalvatra.vippie2.registration.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;

import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.R;
import com.jalvatra.vippie2.registration.account.LoginFragment;
import com.jalvatra.vippie2.ui.TitleSpan;

public class RegistrationActivity extends ActionBarActivity implements ModeToggleListener {

	private RegistrationPagerAdapter pagerAdapter;
	ActionBar actionBar;
	ViewPager viewPager;

	public static Intent withFirstTab(Intent intent) {
		intent.putExtra("start_tab", 0);
		return intent;
	}

	public static Intent withSecondTab(Intent intent) {
		intent.putExtra("start_tab", 1);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_main);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// setupTabs reads the adapter's count and titles, so the adapter must be set first.
		pagerAdapter = new RegistrationPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		setupTabs();
	}

	private void setupTabs() {
		// Assigned before setupTitle, which writes the title through this field.
		actionBar = getSupportActionBar();
		setupTitle();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new TabSelectionListener(this);
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			SpannableString ssb = new SpannableString(pagerAdapter.getPageTitle(i));
			ssb.setSpan(new TitleSpan(), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ActionBar.Tab tab = actionBar.newTab().setText(ssb).setTabListener(tabListener);
			actionBar.addTab(tab);
		}
		// Registered before selectStartTab so that a start tab of 1 also selects the matching
		// action-bar tab.
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
		selectStartTab(getIntent());
	}
	
	private void setupTitle() {
		SpannableString ssbTitle = new SpannableString(getString(R.string.app_name));
		ssbTitle.setSpan(new TitleSpan(), 0, ssbTitle.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		actionBar.setTitle(ssbTitle);
	}

	private void selectStartTab(Intent intent) {
		// Without the extra, -1 leaves the pager on its current page.
		int startTab = intent.getIntExtra("start_tab", -1);
		if (startTab > -1) {
			viewPager.setCurrentItem(startTab);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		viewPager.setCurrentItem(0, true);
		// getItem(0) is always the LoginFragment; any failure in applyIntent is logged and
		// swallowed so setIntent below still runs.
		try {
			((LoginFragment) pagerAdapter.getItem(0)).applyIntent(intent);
		} catch (Exception e) {
			Logger.debugWithCause("RegistrationActivity: uuups, sth went wrong when setting extra", e);
		}
		// Stores the new intent so later getIntent calls, such as the one in setupTabs, return it
		// instead of the launch intent.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void toggleMode() {
		// Read before flipping emailMode, since afterwards getItem(1) returns the other sign-up
		// fragment; going from false to true removes the phone fragment and adds the email one.
		Fragment fragmentForRemove = pagerAdapter.getItem(1);
		pagerAdapter.emailMode = !pagerAdapter.emailMode;
		pagerAdapter.needsRefresh = true;
		pagerAdapter.replaceFragment(viewPager, fragmentForRemove, pagerAdapter.getItem(1));
		// The pager then re-queries getItemPosition, which drops the old sign-up fragment.
		pagerAdapter.notifyDataSetChanged();
	}
}
