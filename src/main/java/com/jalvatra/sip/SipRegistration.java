/*
 * Controls a registration's timeout, its retry range in seconds, username and connection, and
 * reports credential results to AuthListener instances.
 */
package com.jalvatra.sip;

public interface SipRegistration {
	void setTimeout(int seconds) throws SipException;

	void setRetry(int minSeconds, int maxSeconds) throws SipException;

	void addListener(AuthListener listener);

	void removeListener(AuthListener listener);

	void connect() throws SipException;

	void setUsername(String username) throws SipException;

	void disconnect() throws SipException;
}
