/*
 * Posted by SwipeGestureListener with a delay; when run, it ends the intro through finishIntro.
 */
package com.jalvatra.vippie2.registration.intro;

class DelayedFinishTask implements Runnable {

	final SwipeGestureListener flingListener;

	DelayedFinishTask(SwipeGestureListener flingListener) {
		this.flingListener = flingListener;
	}

	@Override
	public void run() {
		flingListener.intro.finishIntro();
	}
}
