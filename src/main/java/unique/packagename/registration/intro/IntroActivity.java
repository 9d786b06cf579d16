/*
 * Hosts a ViewPager whose adapter hands out three page fragments. setNextPage either moves the
 * pager one page forward or, from the last page, records the intro as shown and replaces this
 * activity with WelcomeActivity.
 */
package unique.packagename.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.registration.intro.web.FreeCallFragment;
import unique.packagename.registration.intro.web.InviteFragment;
import unique.packagename.registration.intro.web.RateFragment;
import unique.packagename.registration.signup.WelcomeActivity;
import unique.packagename.settings.SettingsEditor;

/**
 * The intro pages shown once before sign-up; after the last one the intro is marked as seen and
 * the sign-up opens.
 */
public class IntroActivity extends FragmentActivity {

	private ViewPager mPager;
	/**
	 * The pages are created once with the activity, and the adapter returns these same instances
	 * for positions 0 to 2.
	 */
	private final Fragment[] mPages = { new FreeCallFragment(), new InviteFragment(), new RateFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_main);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mPages[position];
			}

			@Override
			public int getCount() {
				return mPages.length;
			}
		});
	}

	public void setNextPage() {
		// On the last page the current item is 2, so next is 3. Since 3 is not below the length,
		// the code falls through to the finishing path.
		int next = mPager.getCurrentItem() + 1;
		if (next < mPages.length) {
			mPager.setCurrentItem(next);
			return;
		}
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The flag is committed before WelcomeActivity starts, so it is stored by the time this
		// activity finishes.
		editor.setSetting(SettingsEditor.KEY_INTRO_SHOWED, true);
		editor.commit();
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
	}
}
