/*
 * Hangs up every call the manager holds, working from an array copy of its call list.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class EndAllCallsTask implements Runnable {
	
	final RegistrationListener listener;
	
	EndAllCallsTask(RegistrationListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// The loop walks this snapshot, so changes to the list during hangUp do not alter which
		// calls are visited.
		final Call[] tmpCalls = new Call[listener.manager.calls.size()];
		Call localCall = null;
		listener.manager.calls.toArray(tmpCalls);
		
		// end calls
		for (int i = 0; i < tmpCalls.length; i++) {
			localCall = tmpCalls[i];
			// A failing hang-up is logged and the remaining calls are still tried.
			try {
				listener.manager.hangUp(localCall);
			} catch (final Exception e) {
				Logger.debug("AbstractSipCallsManager error ending call: " + localCall);
			}
		}
	}

}
