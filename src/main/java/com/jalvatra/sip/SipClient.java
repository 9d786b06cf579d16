/*
 * A component that listens for sessions, reports its own and other users' presence, publishes
 * presence, and notifies registered presence listeners.
 */
package com.jalvatra.sip;

public interface SipClient extends com.jalvatra.core.Component,
		SessionListener {
	Presence getPresence(SipUri user);

	void start();

	void publishPresence(int presence, String text);

	void addListener(PresenceListener listener);

	void removeListener(PresenceListener listener);

	int getState();

	Presence getOwnPresence();

	void handleSession(SipSession session);
}
