/*
 * Routes each call event to the matching manager method. A state change first goes to the subclass
 * hook onCallStateChanged and then, by media state, to the manager's start, end or confirm
 * handling. Most event names do not match the manager methods they feed.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

class CallStateDispatcher implements CallEventListener
{
	final AbstractSipCallsManager manager;
	
	CallStateDispatcher(AbstractSipCallsManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void onCallRateChanged(AbstractSipCall call, int from, int to)
	{
		Logger.info(String.format("AbstractSipCallsManager onStateChanged %s->%s call:%s", 
				AbstractSipCall.stateName(from), AbstractSipCall.stateName(to), call));
		manager.onCallStateChanged(call, from, to);
		
		// Media states 3, 4 and 5 trigger the started, confirmed and ended handling; any other
		// value is left to onCallStateChanged alone.
		switch (call.getMediaState())
		{
		case 3:
			manager.onCallStarted(call);
			break;
			
		case 5:
			manager.onCallEnded(call);
			break;
			
		case 4:
			manager.onCallConfirmed(call);
			break;
		}
	}

	/**
	 * Hold changes are received but not forwarded.
	 */
	@Override
	public void onCallHoldChanged(AbstractSipCall call, boolean to)
	{
		
	}

	@Override
	public void onCallEvent(AbstractSipCall call, int mediaState)
	{
		manager.onMediaState(call, mediaState);
	}

	@Override
	public void onCallProgress(AbstractSipCall call, int videoMediaState)
	{
		manager.onCallVideoMode(call, videoMediaState);
	}

	@Override
	public void onCallStateChanged(AbstractSipCall call)
	{
		manager.onCallRemoteVideoOffer(call);
	}

	@Override
	public void onCallMessage(AbstractSipCall call, String message)
	{
		manager.onCallDtmf(call, message);
	}

}
