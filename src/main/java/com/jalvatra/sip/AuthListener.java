/*
 * Callbacks a SipRegistration uses to report credentials, failure and success, each with a text.
 */
package com.jalvatra.sip;

public interface AuthListener {
	void onCredentials(SipRegistration registration, AuthInfo info);
	void onFailure(SipRegistration registration, String error);
	void onSuccess(SipRegistration registration, String error);
}
