package com.jalvatra.vippie2;

import android.app.Activity;

/**
 * Keeps the activity registered from its creation until its destruction.
 */
public class LifecycleHelper {

	private Activity mActivity;

	public void register(Activity activity) {
		mActivity = activity;
	}

	public void release() {
		mActivity = null;
	}
}
