// Stand-in for com.google.analytics.tracking.android.MapBuilder (Google Analytics v3, not served): builds the
// parameter map of a hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> params = new HashMap<String, String>();

	public static MapBuilder createException(String description, Boolean fatal) {
		MapBuilder builder = new MapBuilder();
		builder.params.put("&t", "exception");
		builder.params.put("&exd", description);
		builder.params.put("&exf", fatal != null && fatal ? "1" : "0");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
