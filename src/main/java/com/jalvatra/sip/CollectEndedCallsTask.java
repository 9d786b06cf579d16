package com.jalvatra.sip;

import java.util.LinkedList;
import java.util.List;

/**
 * Ends every call with video enabled.
 */
class CollectEndedCallsTask implements Runnable {
	
	final AbstractSipCallsManager manager;
	
	CollectEndedCallsTask(AbstractSipCallsManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Matches go into a separate list first, so endCalls gets a fixed set. The list may be
		// empty.
		final List<Call> endedCalls = new LinkedList<Call>();
		for (final Call call : manager.calls) {
			if (call.isVideoEnabled()) {
				endedCalls.add(call);
			}
		}
		manager.endCalls(endedCalls);

	}

}
