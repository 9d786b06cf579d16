/*
 * Sets a fixed state, chosen at construction, on each call it handles, logging the call and state
 * name first; the call must be an AbstractSipCall.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

public class StateChangeHandler implements CallStateHandler {

	private int state;
	
	public StateChangeHandler(int state) {
		this.state = state;
	}

	@Override
	public void handle(Call sipCall) {
		Logger.info(String.format("AbstractSipCallsManager: handleStateChange call:%s state=%s", sipCall, AbstractSipCall.stateName(state)));
		((AbstractSipCall)sipCall).setState(state);
	}

}
