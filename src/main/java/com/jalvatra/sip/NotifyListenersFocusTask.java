/*
 * Calls onCallFocus with the call on each of the manager's listeners; an exception from one
 * listener stops the rest.
 */
package com.jalvatra.sip;

class NotifyListenersFocusTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final AbstractSipCall call;
	
	NotifyListenersFocusTask(AbstractSipCallsManager manager, AbstractSipCall call) {
		this.manager = manager;
		this.call = call;
	}

	@Override
	public void run() {
		for (final CallListener listener : manager.listeners) {
			listener.onCallFocus(call);
		}
	}

}
