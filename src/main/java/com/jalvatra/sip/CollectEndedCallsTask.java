package com.jalvatra.sip;

import java.util.LinkedList;
import java.util.List;

/**
 * Collects every finished call and hands them to the manager's endCalls.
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
			if (call.isFinished()) {
				endedCalls.add(call);
			}
		}
		manager.endCalls(endedCalls);

	}

}
