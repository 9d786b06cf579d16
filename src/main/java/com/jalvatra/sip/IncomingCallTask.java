/*
 * Decides the fate of an incoming call: it is rejected while a GSM call is in progress or when it
 * comes from an own uri; otherwise it is added, given the manager's state listener, made active
 * and announced.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class IncomingCallTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	final AbstractSipCall call;
	
	IncomingCallTask(AbstractSipCallsManager manager, AbstractSipCall call) {
		this.manager = manager;
		this.call = call;		
	}

	@Override
	public void run() {
		Logger.warn("AbstractSipCallsManager scheduling handle of incoming call: " + call);
		
		if (manager.isGsmCallInProgress()) {
			Logger.debug("AbstractSipCallsManager - incoming call: GSM call in progress... rejecting");
			manager.rejectCall(call);
		} else if (manager.isOwnUri(call.getUri())) {
			Logger.debug("AbstractSipCallsManager - incoming call: call on own uri... rejecting");
			manager.rejectCall(call);
		} else {
			// When the media is supported, an existing call on the same uri is detached and ended
			// so the new call takes its place.
			if (call.isMediaSupported()) {
				// other calls on same uri are closed
				final Call existing = manager.findCallByUri(call.getUri());
				Logger.debug("AbstractSipCallsManager incoming call canReplaceExisting:true existing: " + existing);
				if (existing != null) {
					manager.detachCall((AbstractSipCall) existing);
					manager.callEngine.endCall(existing);
				}
			}
			
			// The listener is attached only after addCall succeeds; a CallControllerException from
			// this block rejects the call.
			try {
				manager.addCall(call);
				call.setListener(manager.callStateListener);
			} catch (final CallControllerException e) {
				Logger.debug("AbstractSipCallsManager - incoming call could not be added... rejecting: " + e);
				manager.rejectCall(call);
				return;
			}
			
			// These three steps run only when the call was added above.
			manager.handleSetActiveCall((Call) call);
			manager.notifyCallsChanged();
			// onIncomingCall comes last, after the call is active and the list change has gone
			// out.
			manager.onIncomingCall((Call) call);
		}
		
	}

}
