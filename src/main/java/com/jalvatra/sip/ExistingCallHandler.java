/*
 * Detaches a call and activates whichever call detachCall returns, or falls back to a GSM call in
 * progress when it returns null; the list change is announced either way.
 */
package com.jalvatra.sip;

class ExistingCallHandler implements Runnable {
	
	final AbstractSipCallsManager manager;
	final AbstractSipCall call;
	
	ExistingCallHandler(AbstractSipCallsManager manager, AbstractSipCall call) {
		this.manager = manager;
		this.call = call;
	}

	@Override
	public void run() {
		final Call activeCall = manager.detachCall(call);
		if (activeCall != null) {
			manager.handleSetActiveCall(activeCall);
		} else {
			manager.fallbackToGsmCallIfInProgress();
		}
		manager.notifyCallsChanged();
	}

}
