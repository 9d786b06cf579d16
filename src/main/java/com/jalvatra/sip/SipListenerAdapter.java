/*
 * Gives every CallListener callback an empty body, so a subclass overrides only the events it
 * cares about.
 */
package com.jalvatra.sip;

public class SipListenerAdapter implements CallListener {

	@Override
	public void onCallStarted(Call call) {
	}

	@Override
	public void onCallEnded(Call call) {
	}

	@Override
	public void onCallHeld(Call call) {
	}

	@Override
	public void onCallResumed(Call call) {
	}

	@Override
	public void onCallConnected(Call call) {
	}

	@Override
	public void onDtmfReceived(Call call, String character) {
	}

	/**
	 * The status key arrives as a bare int and is ignored here.
	 */
	@Override
	public void onCallStatusChanged(Call call, int newStatusKey) {
	}

	@Override
	public void onCallIncoming(Call call) {
	}

	@Override
	public void onCallVideoChanged(Call call) {
	}

	/**
	 * Receives the transfer target URI along with the call, which is also ignored.
	 */
	@Override
	public void onCallTransferred(Call call, SipUri referTo) {
	}

	@Override
	public void onCallReplaced(Call replaced, Call with) {
	}

	@Override
	public void onConferenceCreated(Conference conference) {
	}

	@Override
	public void onConferenceEnded(Conference call) {		
	}

	/**
	 * A merge reports both the source calls and the resulting conference call, and both are
	 * ignored.
	 */
	@Override
	public void onCallsMerged(Call[] calls, Call conference) {		
	}
}
