package com.jalvatra.vippie2.service.runtime;

/**
 * Identifies the calling thread for log lines.
 */
public final class ThreadInfo {

	private ThreadInfo() {
	}

	public static long getThreadId() {
		return Thread.currentThread().getId();
	}
}
