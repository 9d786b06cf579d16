/*
 * Concrete Parcelable call leg; all of its behaviour comes from AbstractSipCall, and its Parcel
 * constructor serves CREATOR.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

/**
 * A 1:1 call. Type 0 incoming, 1 outgoing, 2 incoming through a push notification.
 */
public class SipCall extends AbstractSipCall {

	/**
	 * Rebuilds calls from a Parcel through the protected constructor, which reads the fields in
	 * AbstractSipCall's order.
	 */
	public static final Parcelable.Creator<SipCall> CREATOR = new Parcelable.Creator<SipCall>() {
		public SipCall createFromParcel(Parcel in) {
			return new SipCall(in);
		}

		public SipCall[] newArray(int size) {
			return new SipCall[size];
		}
	};

	public SipCall(int callId, SipUri uri, Contact contact, int callType, boolean video) {
		super(callId, uri, contact, callType, video);
	}

	public SipCall(SipUri uri, Contact contact, int callType, boolean video) {
		// For a call the stack has not placed yet; make stores the real id.
		super(-1, uri, contact, callType, video);
	}

	protected SipCall(Parcel in) {
		super(in);
	}
}
