/*
 * Ends one call: with media state 5 it is only removed from the manager, otherwise state 5 is
 * posted for it and the executor terminates it.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class EndCallTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final Call call;
	
	EndCallTask(AbstractSipCallsManager manager, Call call) {
		this.manager = manager;
		this.call = call;
	}

	@Override
	public void run() {
		if (call.getMediaState() == 5) { 
			// call has aready been torn down
			Logger.info("AbstractSipCallsManager ending already ended call");
			manager.removeCall((AbstractSipCall) call);
			manager.notifyCallsChanged();
		} else {
			// The state event is queued before the terminate request.
			manager.postSipEvent(call.getState(), new StateChangeHandler(5));
			
			// end call
			manager.executor.terminate(call);
		}
		
	}

}
