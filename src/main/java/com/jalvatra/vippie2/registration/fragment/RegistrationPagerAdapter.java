/*
 * Supplies two pages from three fragments created once in the constructor: log-in at index 0,
 * phone sign-up at 1 and email sign-up at 2. emailMode picks which sign-up fragment page 1 shows.
 * getItemPosition tells the pager which fragment to drop after a switch, and replaceFragment swaps
 * them in one fragment transaction.
 */
package com.jalvatra.vippie2.registration.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.R;
import com.jalvatra.vippie2.registration.account.EmailSignUpFragment;
import com.jalvatra.vippie2.registration.account.LoginFragment;
import com.jalvatra.vippie2.registration.callbacks.PhoneSignUpFragment;

import java.util.ArrayList;

class RegistrationPagerAdapter extends FragmentStatePagerAdapter {

	final RegistrationActivity activity;
	/**
	 * Disable registration by phone
	 */
	boolean emailMode = false;

	boolean needsRefresh = false;

	ArrayList fragments = new ArrayList();

	int[] titleIds = {R.string.registration_log_in, R.string.registration_sign_up};

	public RegistrationPagerAdapter(RegistrationActivity activity, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.activity = activity;
		populateFragments();
	}

	@Override
	public Fragment getItem(int position) {
		// With emailMode true, position 1 yields fragments.get(2); position 0 always yields the
		// log-in fragment.
		if ( position == 1 && emailMode) {
			return (Fragment) fragments.get(2);
		}
		return (Fragment) fragments.get(position);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getItemPosition(final Object object) {
		// -2: position none (fragment is dropped), -1: position unchanged
		int index = -2;
		// Each branch overwrites the initial -2: the sign-up fragment that does not match the mode
		// is dropped, the matching one stays at 1, and any other fragment is unchanged.
		if (emailMode) {
			if (object instanceof PhoneSignUpFragment) {index = -2;}
			else {
				if (object instanceof EmailSignUpFragment) {index = 1;}
				else {index = -1;}
			}
		}
		else {
			if (object instanceof EmailSignUpFragment) {index = -2;}
			else {
				if (object instanceof PhoneSignUpFragment) {index = 1;}
				else {index = -1;}
			}
		}
		Logger.verbose("RegistrationActivity: getItemPosition: " + index + " emailMode: " + emailMode);
		return index;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titleIds has two entries, matching getCount, and the titles ignore emailMode.
		return activity.getString(titleIds[position]);
	}

	/**
	 * Appends, so a second call would add duplicates after index 2 while getItem keeps using the
	 * first three.
	 */
	public void populateFragments() {
		fragments.add(new LoginFragment());
		fragments.add(new PhoneSignUpFragment());
		fragments.add(new EmailSignUpFragment());
	}

	public void replaceFragment(final ViewPager viewPager, Fragment fragmentForRemove,
	                                  Fragment fragmentForAdd) {
		startUpdate(viewPager);
		// Wrapped in startUpdate and finishUpdate; commit schedules the removal and the addition
		// into the pager's container rather than running them at once.
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.remove(fragmentForRemove);
		transaction.add(viewPager.getId(), fragmentForAdd);
		transaction.commit();
		finishUpdate(viewPager);
	}
}
