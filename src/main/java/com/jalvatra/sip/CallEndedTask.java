/*
 * Makes the manager pick its active call from the given call, then tells the manager that its call
 * list changed.
 */
package com.jalvatra.sip;

class CallEndedTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final Call call;
	
	CallEndedTask(AbstractSipCallsManager manager, Call call) {
		this.manager = manager;
		this.call = call;
	}

	@Override
	public void run() {
		manager.handleSetActiveCall(call);
		manager.notifyCallsChanged();
	}

}
