/*
 * Moves call-control work off the calling thread. Each message is routed by its what code to the
 * matching handle method of the AsyncCallHandler that queued it; codes not listed are ignored.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class AsyncCallDispatchHandler extends Handler {

	final AsyncCallHandler callHandler;

	public AsyncCallDispatchHandler(AsyncCallHandler callHandler, Looper looper) {
		// Because the handler is bound to the given looper, handleMessage runs on that looper's
		// thread rather than on the thread that sent the message.
		super(looper);
		this.callHandler = callHandler;
	}

	@Override
	public void handleMessage (Message msg) {
		super.handleMessage(msg);

		// message codes as sent by AsyncCallHandler
		switch(msg.what) 
		{
		case 1:
			callHandler.handleMakeCall(msg);
			break;
		case 4:
			callHandler.handleSetCallHold(msg);
			break;
		case 3:
			callHandler.handleAcceptCall(msg);
			break;
		case 2:
			callHandler.handleEndCall(msg);
			break;
		case 5:
			callHandler.handleToggleVideoStream(msg);
			break;
		case 6:
			callHandler.handleSendDtmf(msg);
			break;
		case 7:
			callHandler.handleTransferCall(msg);
			break;
		case 8:
			callHandler.handleTransferCallReplace(msg);
			break;
		}
	}	
}
