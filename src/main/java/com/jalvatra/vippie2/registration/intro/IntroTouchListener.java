package com.jalvatra.vippie2.registration.intro;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class IntroTouchListener implements View.OnTouchListener {

	final Intro intro;
	final GestureDetector detector;

	IntroTouchListener(Intro intro, GestureDetector detector) {
		this.intro = intro;
		this.detector = detector;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector only observes the event; false lets the view handle it as well.
		detector.onTouchEvent(event);
		return false;
	}
}
