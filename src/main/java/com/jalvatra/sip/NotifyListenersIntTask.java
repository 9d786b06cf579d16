/*
 * Calls onCallUpdate with the call and the stored value on each of the manager's listeners; an
 * exception from one listener stops the rest.
 */
package com.jalvatra.sip;

class NotifyListenersIntTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final AbstractSipCall call;
	final int value;
	
	NotifyListenersIntTask(AbstractSipCallsManager manager, AbstractSipCall call, int value) {
		this.manager = manager;
		this.call = call;
		this.value = value;
	}

	@Override
	public void run() {
		for (final CallListener listener : manager.listeners) {
			listener.onCallUpdate(call, value);
		}
	}

}
