package com.jalvatra.sip;

/**
 * Used by CallStateChangeTask, which logs any exception thrown from handle.
 */
public interface CallStateHandler {
	
	/**
	 * This method executes actual state change. 
	 */
	void handle(Call sipCall);

}
