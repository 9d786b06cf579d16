/*
 * Callbacks raised by individual AbstractSipCall objects for state, progress status, messages,
 * hold changes, rate changes and generic events.
 */
package com.jalvatra.sip;

public interface CallEventListener {
	public void onCallStateChanged(AbstractSipCall call);
	
	public void onCallProgress(AbstractSipCall call, int status);
	
	public void onCallMessage(AbstractSipCall call, String message);
	
	public void onCallHoldChanged(AbstractSipCall call, boolean hold);
	
	public void onCallRateChanged(AbstractSipCall call, int oldRate, int newRate);
	
	public void onCallEvent(AbstractSipCall call, int event);
}
