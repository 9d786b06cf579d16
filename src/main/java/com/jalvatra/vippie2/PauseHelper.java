package com.jalvatra.vippie2;

/**
 * Cleanup of an old front-end activity that finishes; this version holds nothing to release.
 */
public class PauseHelper {

	public void cleanup() {
	}
}
