/*
 * Passes whether a GSM call is in progress to handleSetCallHold for the active call, and does
 * nothing when there is no active call.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class HoldCallOnGsmTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	
	HoldCallOnGsmTask(AbstractSipCallsManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		final Call activeCall = manager.getActiveCall();
		if (activeCall != null) {
			final boolean gsmCallActive = manager.isGsmCallInProgress();
			Logger.debug(String.format("SipCallsManager - phone state changed - gsm call in progress: %b", gsmCallActive));
			// A failure is logged with the call only and is not rethrown.
			try {
				manager.handleSetCallHold(activeCall, gsmCallActive);
			} catch (final Exception e) {
				Logger.debug("AbstractSipCallsManager error while setCallHold: " + activeCall);
			}
		}
	}

}
