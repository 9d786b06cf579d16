package com.jalvatra.sip;

import unique.packagename.features.avatar.AvatarManager;

/**
 * The app's side of the SIP stack (VippieApplication.getSipManager()): its managers, the registration state and
 * the listeners of the stack's life.
 */
public interface ISipManager {

	/**
	 * Events of the SIP stack's life. onAccounts means the SIP account exists in the stack.
	 */
	interface SipManagerListener {
		void onRegistrationStarted(ISipManager manager);

		void onRegistrationResult(ISipManager manager, int rc, int previousRc, String message);

		void onReady(ISipManager manager);

		void onOpen(ISipManager manager);

		void onClose(ISipManager manager);

		void onAccounts(ISipManager manager);
	}

	ISipPresenceManager getPresenceManager();

	ISipMediaManager getMediaManager();

	AvatarManager getAvatarsManager();

	AbstractSipMessagesManager getMassagesManager();

	boolean isRegistered();

	boolean isStartedFromPushNotification();

	void createOrModifyAccount();

	void registerListener(SipManagerListener listener);

	void unregisterListener(SipManagerListener listener);
}
