/*
 * Removes one call listener from the manager, on whichever thread runs the task.
 */
package com.jalvatra.sip;

class RemoveListenerTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final CallListener listener;
	
	RemoveListenerTask(AbstractSipCallsManager manager, CallListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		manager.removeListener(listener);
	}

}
