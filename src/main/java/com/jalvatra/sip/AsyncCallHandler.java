/*
 * Serialises call operations for one URI on a lazily created looper thread. Each public method
 * packs its arguments into a Message with a fixed what code: 1 make, 2 end, 3 accept, 4 hold, 5
 * video, 6 DTMF and 7 transfer. Boolean flags travel in arg1 and multi-value payloads in an
 * Object[]. AsyncCallDispatchHandler later calls the matching handle method on that thread, which
 * forwards to the manager's AbstractSipCallsManager and logs rather than propagates any exception.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Logger;
import com.jalvatra.util.Uri;
import com.jalvatra.vippie2.util.LooperThread;

/**
 * Owned by AsyncCallsManager, which keeps one instance per URI, so operations on the same URI run
 * in the order they were queued.
 */
class AsyncCallHandler {

	final AsyncCallsManager manager;
	/**
	 * Set by AsyncCallsManager right after construction and used as the lookup key for reuse.
	 */
	public Uri uri;
	private Handler handler;
	/**
	 * Starts at the call manager's error state and is replaced only by a successful make-call
	 * result.
	 */
	public int state;

	AsyncCallHandler(AsyncCallsManager manager) {
		super();
		this.manager = manager;
		state = manager.callManager.getErrorState();
	}

	/**
	 * Stops the looper and drops the handler, so a later send through getHandler starts a fresh
	 * looper thread.
	 */
	public synchronized void quit() {
		if(handler != null)
		{
			handler.getLooper().quit();
			handler = null;
		}
	}

	/**
	 * Removes only queued make-call messages (code 1), so end, hold and other pending requests are
	 * still delivered.
	 */
	public void cancelPending()
	{
		Handler handler = getHandler();
		handler.removeMessages(1);			
	}

	public void makeCall(Call call) {
		Handler handler = getHandler();
		handler.sendMessage(handler.obtainMessage(1, call));
	}

	/**
	 * Synchronized so that concurrent first sends create only one looper thread and handler.
	 */
	private synchronized Handler getHandler() {
		if(handler == null)
		{
			LooperThread thread = new LooperThread();
			handler = new AsyncCallDispatchHandler(this, thread.getLooper());					
		}
		return handler;
	}

	void handleMakeCall(Message msg)
	{
		try 
		{
			Call call = (Call)msg.obj;
			int nextState = manager.callManager.handleMakeCall(call);
			// A result equal to the error state leaves the previous state in place. For example,
			// if the state is 3 and the call returns the error value, the state stays 3.
			if(manager.callManager.getErrorState() != nextState)
				state = nextState;
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - makeCall: " + e);
			// After a failed make-call, any further queued make-call requests for this URI are
			// discarded.
			cancelPending();
		}
	}

	public void endCall(Call call) {
		Handler handler = getHandler();
		handler.sendMessage(handler.obtainMessage(2, call));	
	}

	void handleEndCall(Message msg) {
		try 
		{
			Call call = (Call)msg.obj;
			manager.callManager.handleEndCall(call);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - endCall: " + e);	
		}		
	}

	public void acceptCall(Call call, boolean reject)
	{
		Handler handler = getHandler();
		// Packs the reject flag as 1 or 0 in arg1; handleAcceptCall treats only 1 as a rejection.
		handler.sendMessage(handler.obtainMessage(3, reject ? 1 : 0, 0, call));			
	}

	void handleAcceptCall(Message msg)
	{
		try 
		{
			Call call = (Call)msg.obj;
			boolean reject = (msg.arg1 == 1);
			manager.callManager.handleAcceptCall(call, reject);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - acceptCall: " + e);		
		}
	}

	public void setCallHold(Call call, boolean hold) {
		Handler handler = getHandler();
		handler.sendMessage(handler.obtainMessage(4, hold ? 1 : 0, 0, call));			
	}

	final void handleSetCallHold(Message msg) {
		try 
		{
			Call call = (Call)msg.obj;
			boolean hold = (msg.arg1 == 1);
			manager.callManager.handleSetCallHold(call, hold);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - setCallHold: " + e);		
		}		
	}

	public void toggleVideoStream(Call call) {
		Handler handler = getHandler();
		handler.sendMessage(handler.obtainMessage(5, call));			
	}

	final void handleToggleVideoStream(Message msg) {
		try 
		{
			Call call = (Call)msg.obj;
			manager.callManager.handleSetCallVideo(call);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - setVideo: " + e);		
		}		
	}

	public void sendDTMF(Call call, String dtmf) {
		Handler handler = getHandler();
		// Call and DTMF string share one Object[] because a Message carries a single obj;
		// handleSendDtmf unpacks them by position.
		handler.sendMessage(handler.obtainMessage(6, new Object[] {call, dtmf}));
	}

	final void handleSendDtmf(Message msg) {
		try 
		{
			Object[] params = (Object[])msg.obj;
			Call call = (Call)params[0];
			String dtmf = (String)params[1];

			manager.callManager.handleSendDtmf(call, dtmf);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - sendDTMF: " + e);		
		}		
	}

	public void transferCall(Call call, SipUri uri) {
		Handler handler = getHandler();
		handler.sendMessage(handler.obtainMessage(7, new Object[] {call, uri}));
	}

	final void handleTransferCall(Message msg) {
		try
		{
			Object[] params = (Object[])msg.obj;
			Call call = (Call)params[0];
			SipUri uri = (SipUri)params[1];

			manager.callManager.transferCallTo(call, uri);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - handleTransferCall: " + e);		
		}
	}

	/**
	 * Expects an Object[] holding two Call instances, which are passed in that order to
	 * handleAttendedTransfer.
	 */
	final void handleTransferCallReplace(Message msg) {
		try
		{
			Object[] params = (Object[])msg.obj;
			Call callA = (Call)params[0];
			Call callB = (Call)params[1];

			manager.callManager.handleAttendedTransfer(callA, callB);
		}
		catch (Exception e)	
		{
			Logger.debug("AsyncCallHandler - handleTransferCall: " + e);		
		}		
	}

}
