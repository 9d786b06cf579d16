// Stand-in for com.google.analytics.tracking.android.Log (Google Analytics v3, not served): its log goes to
// android.util.Log under the tag GAV3.
package com.google.analytics.tracking.android;

public class Log {
	private static final String TAG = "GAV3";

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}

	static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}
}
