/*
 * Checked exception for SIP operations, optionally wrapping the cause.
 */
package com.jalvatra.sip;

public class SipException extends java.lang.Exception {
	public SipException() {
		super();
	}

	public SipException(Throwable throwable) {
		super(throwable);
	}
}
