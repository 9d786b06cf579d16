/*
 * Notified when a SIP message is received or fails to send, with an error text.
 */
package com.jalvatra.sip;

public interface MessageListener {
	
	public void onMessage(MessagingController controller, SipMessage message);

	public void onMessageFailed(MessagingController controller, SipMessage message, String error);
}
