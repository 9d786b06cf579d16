package com.jalvatra.sip;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.jalvatra.contacts.ContactsRepository;

import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager.SettingsPrivacyListener;
import unique.packagename.sip.PresenceInfo;

/**
 * Presence of the user and of the contacts: publishing one's own status, following the others' (per contact,
 * with a broadcast on each change), and the privacy settings of the last-seen time. It follows the SIP stack's
 * life and the contacts list.
 */
public interface ISipPresenceManager extends ISipManager.SipManagerListener, ContactsRepository.ContactsChangeListener {

	/**
	 * Hears of presence changes.
	 */
	interface ISipPresenceListener {
	}

	void addPresenceListener(ISipPresenceListener listener);

	void removePresenceListener(ISipPresenceListener listener);

	PresenceInfo getPresenceInfo(SipUri uri, long timestamp);

	void refreshAllPresences();

	void registerPresenceChangedReceiver(Context context, SipUri uri, long timestamp, BroadcastReceiver receiver);

	void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver);

	void publishMyPresence();

	void publishMyPresence(boolean sendSetStatus, boolean sendSetTextStatus);

	void open();

	void close();

	void setSettingsPrivacyListener(SettingsPrivacyListener listener);

	void sendSettingsPrivacy(Privacy privacy);

	void getSettingsPrivacy();
}
