package com.jalvatra.sip;

/** SIP header private structure. */
class SipHeader {
	/**
	 * parseHeader stores the value trimmed but the name untrimmed.
	 */
	String name;
	String value;
}
