/*
 * Strategy for processing an incoming SIP message body within a session.
 */
package com.jalvatra.sip;

public interface ContentHandler {
	public void handle(SipSession session, SipMessage message);
}
