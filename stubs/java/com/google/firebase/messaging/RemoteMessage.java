// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging of its time, not served): the data of
// a push message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
	}

	public Map<String, String> getData() {
		return data;
	}
}
