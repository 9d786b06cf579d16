package com.jalvatra.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

/**
 * A call to a conference room, whose user is "88881" and the group id.
 */
public class ConferenceCall extends SipCall {

	public ConferenceCall(int callId, SipUri uri, Contact contact, int callType, boolean video) {
		super(callId, uri, contact, callType, video);
	}
}
