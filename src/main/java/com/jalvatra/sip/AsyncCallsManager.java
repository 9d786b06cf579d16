/*
 * Front end that routes call operations to per-URI AsyncCallHandler instances. Each public method
 * finds or creates the handler for the call's URI and queues the request there, logging any
 * failure instead of throwing. open must be called before any call operation, and close quits
 * every thread and forgets all handlers. A separate HandlerThreadHolder runs posted runnables and
 * defines the thread that checkMainThread compares against.
 */
package com.jalvatra.sip;

import android.os.Handler;

import com.jalvatra.util.Logger;
import com.jalvatra.util.Uri;

import java.util.Iterator;
import java.util.Vector;

public class AsyncCallsManager implements AsyncCallsExecutor {

	/**
	 * Holds AsyncCallHandler objects; it is guarded by its own lock as well as by this object's
	 * monitor.
	 */
	private final Vector handlers = new Vector();
	/**
	 * Created eagerly, but its looper thread is started only on the first post.
	 */
	private final HandlerThreadHolder handlerThread = new HandlerThreadHolder(this);
	private boolean opened;	

	AbstractSipCallsManager callManager;
	
	public AsyncCallsManager(AbstractSipCallsManager callManager) {
		super();

		this.callManager = callManager;
	}

	@Override
	public void checkMainThread(String code) {
		// The thread is null until post has been called for the first time.
		Thread thread = handlerThread.thread;

		if(thread == null)
			Logger.debug("AsyncCallsManagerExecutor main handler thread not yet created");
		else if(Thread.currentThread().equals(thread) == false)
			Logger.verbose("AsyncCallsManagerExecutor NOT A MAIN HANDLER THREAD code: " + code);
	}

	public synchronized void makeCall(Call call) {
		
		try 
		{	
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.makeCall(call);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: makeCall", e);
		}
	}

	@Override
	public synchronized void endCall(Call call) {

		
		try 
		{	
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.endCall(call);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: endCall", e);
		}		
	}

	public synchronized void acceptCall(Call call, boolean reject) {

		
		try 
		{	
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.acceptCall(call, reject);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: acceptCall", e);
		}			
	}

	public synchronized void setCallHold(Call call, boolean hold) {

		try 
		{	
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.setCallHold(call, hold);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: setCallHold", e);
		}
	}

	public synchronized void toggleVideoStream(Call call) {
		
		try 
		{	
			
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.toggleVideoStream(call);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: toggleVideoStream", e);
		}		

	}

	public void sendDTMF(Call call, String dtmf) {

		
		try 
		{	
			
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.sendDTMF(call, dtmf);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: sendDTMF", e);
		}			
	}

	public void transferCall(Call call, SipUri uri) {

		
		try 
		{	
			
			AsyncCallHandler handler = getHandler(call.getUri());
			handler.transferCall(call, uri);
		}
		catch(Exception e) 
		{
			Logger.debugWithCause("AsynCallsManagerExecutor: transferCall", e);
		}			
	}

	/**
	 * Throws when the manager is not open; the callers catch that and log it, so requests made
	 * before open or after close are dropped.
	 */
	private synchronized AsyncCallHandler getHandler(Uri uri) throws Exception {
		if(opened == false)
			throw new Exception("Call handler not opened");

		synchronized(handlers)
		{
			AsyncCallHandler handler = null;
			for(Iterator it=handlers.iterator(); it.hasNext(); )
			{
				handler = (AsyncCallHandler)it.next();	

				// A linear search by URI equality. A null URI makes this call throw, and the
				// caller logs it.
				if(uri.equals(handler.uri))
					break;

				handler = null;
			}

			// The first request for a URI creates and registers its handler, and later requests
			// for that URI reuse it.
			if(handler == null)
			{
				handler = new AsyncCallHandler(this);
				handler.uri = uri;
				handlers.add(handler);
			}
			return handler;
		}
	}

	public synchronized void open() {
		this.opened = true;
	}

	/**
	 * Marks the manager closed before tearing down, so new requests fail in getHandler instead of
	 * recreating threads on handlers that are about to be discarded.
	 */
	public synchronized void close() {
		this.opened = false;
		handlerThread.quit();

		synchronized(handlers)
		{
			for(Iterator it=handlers.iterator(); it.hasNext(); )
			{
				AsyncCallHandler handler = (AsyncCallHandler)it.next();	
				handler.quit();
			}
			handlers.clear();
		}
	}

	@Override
	public void post(Runnable runnable) {
		// The first post lazily creates the executor thread.
		Handler handler = handlerThread.getHandler();
		handler.post(runnable);
	}

}
