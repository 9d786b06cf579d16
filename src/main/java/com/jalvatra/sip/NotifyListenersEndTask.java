/*
 * Calls onCallEnd with the call on each of the manager's listeners; an exception from one listener
 * stops the rest.
 */
package com.jalvatra.sip;

class NotifyListenersEndTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final AbstractSipCall call;
	
	NotifyListenersEndTask(AbstractSipCallsManager manager, AbstractSipCall call) {
		this.manager = manager;
		this.call = call;
	}

	@Override
	public void run() {
		for (final CallListener listener : manager.listeners) {
			listener.onCallEnd(call);
		}
	}

}
