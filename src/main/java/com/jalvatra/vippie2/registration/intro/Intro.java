/*
 * Shows the intro pages in a ViewPager and watches touches with a GestureDetector driven by
 * SwipeGestureListener through IntroTouchListener. Back presses, showNextOrFinish on the last page
 * and the delayed finish task all end through finishIntro, which records the intro as seen, starts
 * Main and closes this activity.
 */
package com.jalvatra.vippie2.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;

import com.jalvatra.vippie2.BaseActivity;
import com.jalvatra.vippie2.Main;
import com.jalvatra.vippie2.R;
import com.jalvatra.vippie2.VippieApplication;
import com.jalvatra.vippie2.settings.AppSettings;

public class Intro extends BaseActivity {

	ViewPager viewPager;
	IntroPagerAdapter pagerAdapter;

	/**
	 * Swipe thresholds read by SwipeGestureListener.onFling, compared with MotionEvent coordinates
	 * in pixels and with fling velocity.
	 */
	final int minSwipeDistance = 120;
	final int maxVerticalDistance = 250;
	final int minSwipeVelocity = 200;

	/**
	 * Created with the activity, so it is bound to the looper of the creating thread, and
	 * DelayedFinishTask runs there.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro_main);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new IntroPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		GestureDetector gestureDetector = new GestureDetector(this, new SwipeGestureListener(this));
		viewPager.setOnTouchListener(new IntroTouchListener(this, gestureDetector));
	}

	@Override
	public void onBackPressed() {
		finishIntro();
	}

	public void showNextOrFinish() {
		// With the single intro page, nextPosition is 1, which is not below the count of 1, so
		// this finishes.
		int nextPosition = viewPager.getCurrentItem() + 1;
		if (nextPosition < pagerAdapter.getCount()) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
		} else {
			finishIntro();
		}
	}

	public void finishIntro() {
		// Marking first saves the flag before Main starts and this activity finishes.
		markIntroSeen();
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

	private void markIntroSeen() {
		AppSettings appSettings = VippieApplication.getInstance().getAppSettings();
		appSettings.setting("was_intro").set(true);
		appSettings.save();
	}
}
