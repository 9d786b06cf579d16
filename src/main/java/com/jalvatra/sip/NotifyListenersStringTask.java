/*
 * Calls onCallMessage with the call and the stored text on each of the manager's listeners; an
 * exception from one listener stops the rest.
 */
package com.jalvatra.sip;

class NotifyListenersStringTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final AbstractSipCall call;
	final String text;
	
	NotifyListenersStringTask(AbstractSipCallsManager manager, AbstractSipCall call, String text) {
		this.manager = manager;
		this.call = call;
		this.text = text;
	}

	@Override
	public void run() {
		for (final CallListener listener : manager.listeners) {
			listener.onCallMessage(call, text);
		}
	}

}
