/*
 * Callbacks for presence changes, readiness and incoming messages, each carrying the sender's URI.
 */
package com.jalvatra.sip;

public interface PresenceListener {
	void onPresenceChanged(SipUri user, int presence, String text);

	void onReady();

	void onMessageReceived(SipUri from, String text);
}
