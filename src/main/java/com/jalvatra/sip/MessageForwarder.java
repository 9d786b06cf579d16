/*
 * Passes each received message unchanged to the session's messaging controller, which is cast to
 * AbstractSipMessageManager.
 */
package com.jalvatra.sip;

public class MessageForwarder implements ContentHandler {
	@Override
	public void handle(SipSession session, SipMessage request) {
		((AbstractSipMessageManager) session.getMessagingController())
				.notifyMessage(request);
	}
}
