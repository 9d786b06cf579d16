/*
 * Owns the single executor thread used by AsyncCallsManager.post. It creates the looper thread and
 * ExecutorHandler on first use and records the thread for checkMainThread. quit stops the looper
 * so that the next getHandler starts a new one.
 */
package com.jalvatra.sip;

import android.os.Handler;

import com.jalvatra.vippie2.util.LooperThread;

class HandlerThreadHolder {

	final AsyncCallsManager manager;
	/**
	 * Remains null until the first getHandler call, which is why checkMainThread tests it for
	 * null.
	 */
	Thread thread;
	private Handler handler;
	
	HandlerThreadHolder(AsyncCallsManager manager) {
		this.manager = manager;
	}

	synchronized final Handler getHandler()
	{
		if(handler == null)
		{
			LooperThread thread = new LooperThread();
			handler = new ExecutorHandler(this, thread.getLooper());
			this.thread = thread.getThread();
		}
		return handler;		
	}
	
	public synchronized void quit() {
		if(handler != null) {
			handler.getLooper().quit();
			handler = null;
		}		
	}

}
