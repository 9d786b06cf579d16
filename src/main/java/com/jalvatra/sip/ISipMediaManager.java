package com.jalvatra.sip;

/**
 * The sounds around calls and messages: ringing, knocking (a second call), dialing, music on hold, beeps and the
 * notification and message-sent tones, with the volume keys. It hears of the SIP stack's life as a listener.
 */
public interface ISipMediaManager extends ISipManager.SipManagerListener {

	void incVoiceVolume();

	void decVoiceVolume();

	void incRingVolume();

	void decRingVolume();

	void startRinging(SipUri sipUri);

	void stopRinging();

	void startKnocking();

	void stopKnocking();

	void startDialing();

	void stopDialing();

	void startPlayOnHoldMusic();

	void stopPlayOnHoldMusic();

	void playNotification(String jid, String number);

	void playMessageSent();

	void playBeepBeepShort();

	void startBeepBeep();

	void stopBeepBeep();
}
