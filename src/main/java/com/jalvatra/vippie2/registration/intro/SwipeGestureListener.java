/*
 * Interprets gestures for the intro: a horizontal right-to-left fling on the last page schedules
 * the intro to finish 200 ms later through DelayedFinishTask. It never consumes a fling, so the
 * pager still handles the swipe itself.
 */
package com.jalvatra.vippie2.registration.intro;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.jalvatra.util.Logger;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	final Intro intro;

	SwipeGestureListener(Intro intro) {
		this.intro = intro;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return super.onDoubleTap(e);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		super.onLongPress(e);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                       float velocityY) {

		try {
			// Vertical travel over 250 pixels rules the fling out.
			if (Math.abs(e1.getY() - e2.getY()) > intro.maxVerticalDistance) {
				return false;
			}
			// right to left swipe
			if(e1.getX() - e2.getX() > intro.minSwipeDistance
					&& Math.abs(velocityX) > intro.minSwipeVelocity) {
				Logger.warn("current Item: " + intro.viewPager.getCurrentItem() + "childCount: " + intro.viewPager.getChildCount());
				// Example: with one page, currentItem 0 plus 1 equals the count of 1, so a
				// leftward fling of more than 120 pixels at over 200 per second finishes the
				// intro.
				if (intro.viewPager.getCurrentItem() + 1 == intro.pagerAdapter.getCount()) {
					intro.handler.postDelayed(new DelayedFinishTask(this), 200);
				}
			}
		} catch (Exception e) {
			// Any failure while reading the events is logged, and the method still returns false.
			Logger.debugWithCause("Intro Fling exception: ", e);
		}
		return false;
	}
}
