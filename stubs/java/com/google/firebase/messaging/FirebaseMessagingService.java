// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging of its time, not served).
// Push delivery is the host's part: whoever plays the host starts the service with a
// "com.google.android.c2dm.intent.RECEIVE" (or "com.google.firebase.MESSAGING_EVENT") intent whose string extras are
// the message data; the service hands them to onMessageReceived on a worker thread, as the original does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		String action = intent == null ? null : intent.getAction();
		if (!ACTION_RECEIVE.equals(action) && !ACTION_MESSAGING_EVENT.equals(action)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final Map<String, String> data = new HashMap<String, String>();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
					data.put(key, (String) value);
				}
			}
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				onMessageReceived(new RemoteMessage(data));
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}
}
