/*
 * Asks the manager to make the given call active; no list-change notice follows.
 */
package com.jalvatra.sip;

class CallProcessTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final Call call;
	
	CallProcessTask(AbstractSipCallsManager manager, Call call) {
		this.manager = manager;
		this.call = call;
	}

	@Override
	public void run() {
		manager.handleSetActiveCall(call);
	}

}
