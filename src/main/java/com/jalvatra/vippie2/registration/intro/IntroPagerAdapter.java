/*
 * Supplies the intro pages. Two sets of three fragments are built eagerly, but getItem always
 * draws from the secondary set, and the primary set only contributes its length to getCount.
 */
package com.jalvatra.vippie2.registration.intro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalvatra.vippie2.registration.intro.primary.IntroPageFeatures;
import com.jalvatra.vippie2.registration.intro.primary.IntroPageGetStarted;
import com.jalvatra.vippie2.registration.intro.primary.IntroPageWelcome;
import com.jalvatra.vippie2.registration.intro.secondary.IntroPageAltFeatures;
import com.jalvatra.vippie2.registration.intro.secondary.IntroPageAltGetStarted;
import com.jalvatra.vippie2.registration.intro.secondary.IntroPageAltWelcome;

class IntroPagerAdapter extends FragmentPagerAdapter {

	final Intro intro;

	Fragment[] primaryPages = {new IntroPageWelcome(), new IntroPageFeatures(), new IntroPageGetStarted()};
	Fragment[] secondaryPages = {new IntroPageAltWelcome(), new IntroPageAltFeatures(), new IntroPageAltGetStarted()};


	public IntroPagerAdapter(Intro intro, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.intro = intro;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment[] pages;
		pages = getSecondaryPages();
		// position indexes the three-entry array directly, so anything above 2 would throw
		// ArrayIndexOutOfBoundsException.
		return pages[position];
	}

	@Override
	public int getCount() {
		// Math.min(3, 1) is 1, so the pager only ever requests position 0, the IntroPageAltWelcome
		// fragment.
		return Math.min(primaryPages.length, 1);
	}

	private Fragment[] getSecondaryPages() {
		return secondaryPages;
	}
}
