/*
 * Watches the SIP session and, on an error reported with state 0 and a nonzero type, schedules a
 * task that hangs up every call; the other session events are ignored.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class RegistrationListener implements SessionListener {
	
	final AbstractSipCallsManager manager;
	
	RegistrationListener(AbstractSipCallsManager manager) {
		this.manager = manager;
	}

	@Override
	public void onSessionCreated(SipSession session) {
	}

	@Override
	public void onSessionClosed(SipSession session) {
	}

	@Override
	public void onSessionConnected(SipSession session) {
	}

	@Override
	public void onSessionDisconnected(SipSession session) {
	}
	
	@Override
	public void onSessionError(SipSession session, int state, int type, String description) {
		if (state == 0 && type != 0) {
			/*
			 * End up all calls on registration loss.
			 */
			Logger.warn("AbstractSipCallsManager registration lost - ending all calls...");
			// Only the scheduling is guarded here; per-call failures are handled inside
			// EndAllCallsTask.
			try {
				manager.executor.schedule(new EndAllCallsTask(this));
			} catch (final Exception e) {
				Logger.debug("AbstractSipCallsManager error while shceduling all calls end");
			}
		}
	}

}
