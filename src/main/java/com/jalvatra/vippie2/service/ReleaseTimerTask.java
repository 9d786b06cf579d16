/*
 * Runs on the Timer thread and passes itself back to its owner, which checks whether it is still
 * the current task.
 */
package com.jalvatra.vippie2.service;

import java.util.TimerTask;

class ReleaseTimerTask extends TimerTask {
	final CpuWakeLock owner;
	
	ReleaseTimerTask(final CpuWakeLock owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.onReleaseTimerFired(this);
	}
}
