package com.jalvatra.sip;

/**
 * Receives session lifecycle events: creation, connection, disconnection, closing, and errors with
 * code, method and response.
 */
public interface SessionListener
{
	public void onSessionError(SipSession session, final int code, final int method, final String response);
	public void onSessionConnected(SipSession session);
	public void onSessionDisconnected(SipSession session);
	public void onSessionCreated(SipSession session);
	public void onSessionClosed(SipSession session);
}
