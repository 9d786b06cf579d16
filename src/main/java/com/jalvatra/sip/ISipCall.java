package com.jalvatra.sip;

import android.os.Parcelable;

import com.jalvatra.contacts.Contact;

/**
 * One call as the call screens see it. Its state is the SIP invite state: 1 calling, 2 incoming,
 * 3 early (ringing), 4 connecting, 5 confirmed, 6 disconnected. Its type: 0 incoming, 1 outgoing,
 * 2 incoming through a push notification.
 */
public interface ISipCall extends Parcelable {

	int getId();

	void setId(int id);

	SipUri getUri();

	Contact getContact();

	int getType();

	int getState();

	void setState(int state);

	long getConfirmTime();

	int getLastError();

	boolean isIncomingCall();

	boolean isOutgoingCall();

	boolean isRinging();

	boolean isConfirmed();

	boolean isEnded();

	boolean isFinished();

	boolean isTerminated();

	boolean isVideoRequested();

	boolean isLocalHeld();

	boolean isMediaActivated();

	boolean currentCallMediaActivated(boolean activated);

	boolean isVideoLocalEnable();

	boolean isVideoRemoteEnable();

	void fireCallFinished(boolean iceConnected);

	void markAsFailed(String description);

	String getFailureDescription();

	int getMediaCallDirection();

	/**
	 * The SIP stack refused a request of the call.
	 */
	class SipCallException extends Exception {

		public SipCallException(String message) {
			super(message);
		}
	}
}
