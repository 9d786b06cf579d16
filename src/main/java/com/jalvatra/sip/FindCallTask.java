/*
 * Detaches the conference held in key and activates the call that yields, falling back to a GSM
 * call in progress when it yields null; no list-change notice is sent.
 */
package com.jalvatra.sip;

class FindCallTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final Conference key;
	
	FindCallTask(AbstractSipCallsManager manager, Conference conference) {
		this.manager = manager;
		this.key = conference;
	}

	@Override
	public void run() {
		final Call call = manager.detachConference(key);
		if (call != null) {
			manager.handleSetActiveCall(call);
		} else {
			manager.fallbackToGsmCallIfInProgress();
		}
	}

}
