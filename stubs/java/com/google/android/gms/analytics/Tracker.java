// Stand-in for com.google.android.gms.analytics.Tracker (old play-services-analytics, not served). Analytics is not
// rebuilt: the tracker keeps the screen name and logs each hit with it; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private static final String TAG = "Tracker";

	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();

	public Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hit.put("&tid", trackingId);
		Log.d(TAG, "hit " + hit);
	}
}
