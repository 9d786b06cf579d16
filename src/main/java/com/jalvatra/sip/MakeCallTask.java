/*
 * Creates an outgoing call to uri through doMakeCall, announces it and the list change, then asks
 * the executor to dial it; a null call skips these steps.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class MakeCallTask implements Runnable{
	
	final AbstractSipCallsManager manager;
	final boolean secure;
	final SipUri uri;
	
	MakeCallTask(AbstractSipCallsManager manager, boolean secure, SipUri uri) {
		this.manager = manager;
		this.secure = secure;
		this.uri = uri;
	}

	@Override
	public void run() {
		// The secure flag is what doMakeCall receives as its video argument.
		final boolean enableVideo = this.secure;
		// Any exception is logged at debug level.
		try {
			final AbstractSipCall localCall = manager.doMakeCall(uri, enableVideo);
			if (localCall != null) {
				manager.onOutgoingCall((Call) localCall);
				manager.notifyCallsChanged();
				manager.executor.dial(localCall);
			}
		} catch (final Exception e) {
			Logger.debug("AbstractSipCallsManager makeCall error: " + e);
		}
	}
	
}
