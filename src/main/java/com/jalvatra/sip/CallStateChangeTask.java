/*
 * Looks up a call by id and lets the given handler change it, logging a missing call or a handler
 * exception at debug level.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class CallStateChangeTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final int callId;
	final CallStateHandler handler;
	
	CallStateChangeTask(AbstractSipCallsManager manager, int callId, CallStateHandler handler) {
		this.manager = manager;
		this.callId = callId;
		this.handler = handler;
	}

	@Override
	public void run() {
		final Call sipCall = manager.findCallById(callId);
		if (sipCall != null) {
			try {
				handler.handle(sipCall);
			} catch (final Exception e) {
				Logger.debugWithCause(String.format("AbstractSipCallsManager call state change handling error handler:%s", handler), e);
			}
		} else {
			Logger.debug(String.format("AbstractSipCallsManager call state change handling error: call with id:%d not found", callId));
		}
		
		// Runs whether or not the handler ran or failed, so the change notice goes out in each
		// case.
		manager.notifyCallsChanged();
	}

}
