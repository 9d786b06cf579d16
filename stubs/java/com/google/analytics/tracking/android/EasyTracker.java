// Stand-in for com.google.analytics.tracking.android.EasyTracker (Google Analytics v3, not served). Analytics is not
// rebuilt: hits are only logged.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void send(Map<String, String> params) {
		Log.i("hit " + params);
	}
}
