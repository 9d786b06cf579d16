/*
 * Keeps the SIP call list, the conferences, the active call and the registered call listeners, and
 * hands most CallController requests to the AsyncCallsManager executor as posted tasks or executor
 * calls, turning failures into CallControllerException. Posted work comes back into the handle
 * methods, which call the abstract Internal hooks a subclass supplies and log their errors instead
 * of rethrowing them. Calls report changes through CallStateDispatcher into the on methods, and
 * each of those it reaches, apart from the abstract onCallStateChanged, posts a task.
 * attachManager must run before any call work, because getManager throws while no SipSession is
 * attached, and detachManager ends every call and closes the executor.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;
import com.jalvatra.util.Uri;
import com.jalvatra.vippie2.VippieApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractSipCallsManager implements CallController
{
    /**
     * Null before attachManager and after detachManager; getManager throws in that window, and the
     * callers log that as "SipManager is null".
     */
    private SipSession sipManager;
    /**
     * One instance for the life of this object, so detachManager removes exactly the listener that
     * attachManager registered.
     */
    private final SessionListener sipManagerListener = new RegistrationListener(this);
    /**
     * Holds each conference built by handleMakeConference until handleEndConference dissolves it.
     */
    private List conferences = new LinkedList();
	/**
	 * CopyOnWriteArraySet iterates over a snapshot, so a listener may add or remove listeners
	 * during a callback, and adding the same listener twice keeps one entry.
	 */
	CopyOnWriteArraySet listeners;
    /**
     * Either null or a member of calls: handleSetActiveCall only stores a call that calls
     * contains, and endAllCalls resets it to null.
     */
    Call activeCall;
    /**
     * Top-level entries only: when a conference forms, its member calls leave this list and the
     * Conference object is stored here in their place.
     */
    List calls;
    /**
     * One dispatcher is shared by every call and conference this manager creates, so all of their
     * events reach the on methods below.
     */
    CallEventListener callStateListener;
    AsyncCallsManager executor;
    
	/**
	 * The executor is built here but only opened in attachManager.
	 */
	protected AbstractSipCallsManager()
	{
		this.callStateListener = new CallStateDispatcher(this);
		this.calls = new LinkedList();
		this.listeners = new CopyOnWriteArraySet();
		this.executor = new AsyncCallsManager(this);
	}
	
	/**
	 * Returns the same executor as an AsyncCallsExecutor; checkMainThread and post2 are always
	 * reached through this method.
	 */
	private AsyncCallsExecutor getTracer()
	{
	    return executor;
	}
	
    @Override
    public void addListener(CallListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CallListener listener)
    {
    	listeners.remove(listener);
    }
    
    /**
     * Drops the call without notifying listeners or touching activeCall.
     */
    protected void removeCall(AbstractSipCall call)
    {
        Logger.info("AbstractSipCallsManager removing call: " + call);
        calls.remove(call);
    }
    
    /**
     * Picks the first call in the list as active, or null when the list is empty or the lookup
     * throws. Example: with calls [B, C], B becomes active and the other calls are held if B has
     * video enabled.
     */
    private void updateActiveCall()
    {
        AbstractSipCall call = null;
        if ( getCallsCount() > 0 )
        {
            try
            {
                call = getCall(0);
            }
            catch (Exception ignore)
            {
                Logger.debug("AbstractSipCallsManager: updating call error: " + ignore);
            }
        }
        handleSetActiveCall(call);
    }
    
    protected List getCalls()
    {
        return calls;
    }
    
    /**
     * The executor opens before the session is stored, so tasks posted by session events find it
     * running.
     */
    protected void attachManager(SipSession sipManager)
    {
        executor.open();
        this.sipManager = sipManager;
        this.sipManager.addListener(sipManagerListener);
    }
    
    /**
     * Calls are ended while the session is still set and the executor still open, and only then is
     * the session cleared and the executor closed. A failure to remove the listener is logged and
     * does not stop the shutdown.
     */
    protected void detachManager()
    {
        try
        {
            getManager().removeListener(sipManagerListener);
        }
        catch (Exception e)
        {
            Logger.errorWithCause("AbstractSipCallsManager close: SipManager is null", e);
        }
        endAllCalls();
        sipManager = null;
        executor.close();
    }

    /**
     * The list and activeCall are cleared first and the loop runs over an array copy, so
     * handleEndCall works on a detached snapshot. No active-call-changed notification is sent.
     */
    private void endAllCalls()
    {
        Logger.debug("AbstractSipCallsManager ending and removing all calls");
        Call[] temp = new Call[calls.size()];
        calls.toArray(temp);
        calls.clear();
        activeCall = null;
        for (Call call : temp)
        {
            handleEndCall(call);
        }
    }
    
    protected SipSession getManager()
    {
        if ( sipManager == null )
        {
            // The sneakyThrow helper lets a checked Exception escape even though this method
            // declares none.
            throw sneakyThrow(new Exception("SipManager is null sorry"));
        }
        return sipManager;
    }
    
    protected Conference createConference()
    {
      return new Conference();
    }
    
    /**
     * Only queues the work; a CallControllerException here means the task could not be posted, not
     * that the call failed.
     */
    @Override
    public final void makeCall(SipUri user, boolean muted) throws CallControllerException
    {
            try
            {
                executor.post2(new MakeCallTask(this, muted, user));
            }
            catch (Exception e)
            {
                throw new CallControllerException(e);
            }
    }
    
    /**
     * Each call gets the shared dispatcher before it is added. If addCall throws, the exception
     * passes to the caller and nothing is returned.
     */
    protected final AbstractSipCall createCall(SipUri user, int direction, boolean muted) throws CallControllerException
    {
        Logger.warn("AbstractSipCallsManager creating call: " + user);
        getTracer().checkMainThread("createCallAndAdd");
        AbstractSipCall call = createCallInstance(user, direction, muted);
        call.setListener(callStateListener);
        addCall(call);
        return call;
    }
    
    /**
     * A call whose URI matches an existing call replaces it only when that call's media state is
     * 5, the state the dispatcher treats as ended, and that path skips the count limit. Otherwise
     * a matching URI throws. Example: with getMaxCalls 2 and two calls already listed, a new URI
     * throws "Maximum calls count reached!".
     */
    protected void addCall(AbstractSipCall call) throws CallControllerException
    {
        Logger.warn("AbstractSipCallsManager adding call: " + call);
    	getTracer().checkMainThread("addCall");
        SipUri uri = call.getUri();
        Call exists = findCallByUri(uri);
        if ( exists != null )
        {
            boolean ended = exists.getMediaState() == 5;
            if ( ended )
            {
                Logger.info("AbstractSipCallsManager detected existing call with the same uri but it can be removed");
                calls.remove(exists);
                Logger.info("AbstractSipCallsManager removed existing call: " + exists);
            }
            else
            {
                throw new CallControllerException(String.format("Call with uri %s already exists!", uri));
            }
        }
        else
        {
            if ( !isMaximumCallsCountReached() )
            {
                throw new CallControllerException("Maximum calls count reached!");
            }
        }
        calls.add(call);
        Logger.info("AbstractSipCallsManager added call: " + call);
    }
    
    /**
     * Returns the first call whose whole URI equals the given one, or null.
     */
    private Call findCallByUri(SipUri uri)
    {
    	getTracer().checkMainThread("getCallByUri");
        Call result = null;
        for (Iterator it = calls.iterator(); it.hasNext();)
        {
            Call tempCall = (Call) it.next();
            if ( tempCall.getUri().equals(uri) )
            {
                result = tempCall;
                break;
            }
        }
        return result;
    }

    /**
     * Like findCallByUri but compares only the user part, so different hosts with the same user
     * match.
     */
    private Call findCallByUser(SipUri user)
    {
    	getTracer().checkMainThread("getCallByUser");
        Call result = null;
        String searchUser = user.getUser();
        for (Iterator it = calls.iterator(); it.hasNext();)
        {
            Call tempCall = (Call) it.next();
            if ( tempCall.getUri().getUser().equals(searchUser) )
            {
                result = tempCall;
                break;
            }
        }
        return result;
    }

    protected int getCallsCount()
    {
    	getTracer().checkMainThread("getCallsCount");
        // Guarded so that the count is 0 if the list is null.
        if ( calls != null )
        {
            return calls.size();
        }
        return 0;
    }
    
    protected AbstractSipCall getCall(int i)
    {
    	getTracer().checkMainThread("getCall");
        return (AbstractSipCall) calls.get(i);
    }
    
    final Call getActiveCall()
    {
    	getTracer().checkMainThread("getActiveCall");
		return activeCall;
	}
    
    /**
     * Returns true while there is still room. Example: getMaxCalls 3 with 2 calls gives true; with
     * 3 calls it gives false.
     */
    protected boolean isMaximumCallsCountReached()
    {
    	getTracer().checkMainThread("isMaximumCallsCountReached");
        return calls.size() < getMaxCalls();
    }
    
    /**
     * Accept, hold, DTMF, video and transfer go straight to executor methods instead of post2; any
     * exception comes back wrapped.
     */
    @Override
    public final void acceptCall(Call call, boolean makeCall) throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager acceptCall:%s", call));
        try
        {
            executor.acceptCall(call, makeCall);
        }
        catch (Exception e)
        {
        	throw new CallControllerException(e);
        }
    }
    
    @Override
    public final void hangUp(Call call) throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager endCall:%s", call));
        try
        {
        	executor.post2(new EndCallTask(this, call));
        }
        catch(Exception e)
        {
        	throw new CallControllerException(e);
        }
    }
    
    @Override
    public final void setCallHold(Call call, boolean hold) throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager setCallHold:%s hold:%b", call, hold));
        try
        {
        	executor.setCallHold(call, hold);
        }
        catch(Exception e)
        {
        	throw new CallControllerException(e);
        }
    }

    
    /**
     * The only request that logs a failure instead of throwing it to the caller.
     */
    @Override
    public final void toggleVideoStream(Call call)
    {
    	Logger.warn(String.format("AbstractSipCallsManager toggleVideoStream:%s", call));
    	try
		{
    		executor.setVideo(call);
		}
        catch (Exception e)
        {
            Logger.errorWithCause("AbstractSipCallsManager error toggleVideoStream: ", e);
        }
		return;
    }
    
    @Override
    public final void sendDTMF(Call call, String digits) throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager sendDTMF call:%s", call));
        try
        {
        	executor.sendDTMF(call, digits);
        }
        catch (Exception e)
        {
        	throw new CallControllerException(e);
        }
            
    }
    
    /**
     * Posted as a CallEndedTask; the active call changes when that task runs, not on return.
     */
    @Override
    public final void setActiveCall(Call call) throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager setActiveCall call:%s", call));
    	try
        {
    		executor.post2(new CallEndedTask(this, call));
        }
        catch (Exception e)
        {
        	throw new CallControllerException(e);
        }
    }
    
    /**
     * Null clears the active call and notifies listeners. The same call again does nothing, and a
     * call that is not in calls is ignored without notice.
     */
    protected void handleSetActiveCall(Call call)
    {
        Logger.warn("AbstractSipCallsManager handleSetActiveCall: " + call);
        getTracer().checkMainThread("handleSetActiveCall");
        if ( call == null )
        {
            activeCall = null;
            onActiveCallChanged(null);
        }
        else if ( call != null && activeCall != call )
        {
            if ( calls.contains(call) )
            {
                activeCall = call;
                // activeCall is assigned first because holdOtherCalls reads the field, not its
                // argument.
                holdOtherCalls(call);
                onActiveCallChanged((AbstractSipCall) call);
            }
        }
    }
    
    /**
     * Acts only when the active call has video enabled: every other listed call is muted and this
     * one unmuted. A failure on one call is logged and the loop goes on. activeCall must not be
     * null here.
     */
    final void holdOtherCalls(Call call)
    {
        if ( activeCall.isVideoEnabled() )
        {
            // hold other calls except this one
            for (AbstractSipCall c : (List<AbstractSipCall>) calls)
            {
                if ( c == call )
                    continue;
                try
                {
                    c.setMuted(true);
                }
                catch (Exception e)
                {
                	Logger.debug(String.format("AbstractSipCallsManager set call:%s hold:true error:%s ", 
                			c, e));
                }
            }
            
            try
            {
                ((AbstractSipCall) call).setMuted(false);
            }
            catch (Exception e)
            {
            	Logger.debug(String.format("AbstractSipCallsManager set active call:%s hold:false error:%s ", 
            			call, e));
            }
        }
    }

    
    @Override
    public final void transferCall(Call call, SipUri uri) throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager transferCall call:%s uri:%s", call, uri));
        try
        {
        	executor.transferCall(call, uri);
        }
        catch (Exception e)
        {
        	throw new CallControllerException(e);
        }
    }
    
    /**
     * Queues a CollectEndedCallsTask; the conference itself is built later on the executor.
     */
    @Override
    public final void start() throws CallControllerException
    {
    	Logger.warn(String.format("AbstractSipCallsManager makeConerence"));
        try
        {
            executor.post2(new CollectEndedCallsTask(this));
        }
        catch (Exception e)
        {
            throw new CallControllerException(e);
        }
    }
    
    /**
     * Merges the given calls into a new Conference that replaces them in calls and becomes the
     * active call. Example: calls [A, B, C] with B active and endedCalls [A, B] leave calls as [C,
     * conference], with B set as the conference's active call.
     */
    private void handleMakeConference(List endedCalls)
    {
        Logger.warn("AbstractSipCallsManager makeConference: " + endedCalls.toString());
        int count = endedCalls.size();
		// This count check runs before the thread check, so fewer than two calls return from any
		// thread.
		if ( count  < 2 )
		{
			Logger.debug("Conference can be created with at least 2 calls");
			return;
		}
		getTracer().checkMainThread("handleMakeConference");
		AbstractSipCall activeCall = null;
		Conference conference = createConference();
		conference.setListener(callStateListener);
		// Every listed call is unmuted, not only the merged ones, and the current active call is
		// remembered for the conference. The local activeCall shadows the field.
		for (AbstractSipCall call : (List<AbstractSipCall>) calls)
		{
			try
			{
			    call.setMuted(false);
			}
			catch (CallException ignore)
			{
				Logger.errorThrowable(ignore);
			}
			
			if ( this.activeCall == call )
			{
				activeCall = call;
			}
		}
		// The merged calls leave the top-level list, and removeAudioListener is called on the
		// conference for each one.
		for (AbstractSipCall call : (List<AbstractSipCall>) endedCalls)
		{
			calls.remove(call);
			conference.removeAudioListener(call);
		}
		conference.setActiveCall(activeCall);
		calls.add(conference);
		conferences.add(conference);
		onConferenceStart(conference);
		// handleSetActiveCall finds the conference in calls, so it becomes active and listeners
		// get both active-call-changed and calls-merged events.
		handleSetActiveCall(conference);
		notifyCallsChanged();
    }

    /**
     * Queues a FindCallTask carrying the conference.
     */
    @Override
    public final void addConference(Conference conference) throws CallControllerException
    {
        try
        {
        	executor.post2(new FindCallTask(this, conference));
        }
        catch (Exception e)
        {
        	throw new CallControllerException(e);
        }
    }


    
    /**
     * Dissolves a conference: its members return to the top-level list and all but one are muted.
     * It returns the conference's active call only when the conference was the manager's active
     * call, otherwise null; the activeCall field is not changed here.
     */
    private Call handleEndConference(Conference conference)
    {
        Logger.warn("AbstractSipCallsManager endConference: " + conference);
		getTracer().checkMainThread("handleEndConference");
		// Listeners hear of the end before any member call is moved.
		onConferenceEnd(conference);
		AbstractSipCall exActiveCall = (activeCall == conference ? conference.getActiveCall() : null);
		// The array copy is needed because removeCall changes the conference's own list inside the
		// loop.
		Object[] temp = conference.getCalls().toArray();
		// The listener is cleared so the dissolved conference stops sending events to the
		// dispatcher.
		conference.setListener((CallEventListener) null);
		calls.remove(conference);
		Object[] conf = temp;
		int i = 0;
		for (int len = conf.length; i < len; i++)
		{
			AbstractSipCall call = (AbstractSipCall) conf[i];
			// The call that stays unmuted is the one returned, so the caller can make it active.
			if ( call != exActiveCall )
			{
				try
				{
				    call.setMuted(true);
				}
				catch (CallException ignore)
				{
					Logger.errorThrowable(ignore);
				}
			}
			conference.removeCall(call);
			calls.add(call);
		}
		conferences.remove(conference);
		notifyCallsChanged();
		Logger.info("AbstractSipCallsManager active call taken from conference: " + exActiveCall);
		return exActiveCall;
    }
    
    /**
     * Video is paused only when the call reports itself as incoming. Listeners are then told the
     * call started.
     */
    protected void onOutgoingCall(Call call)
    {
        if ( call.isIncoming() )
        {
            try
            {
                getManager().getVideoController().pauseVideo(call);
            }
            catch (Exception e)
            {
                Logger.errorWithCause("AbstractSipCallsManager onOutgoingCall: SipManager is null", e);
            }
        }
        getTracer().checkMainThread("onOutgoingCall");
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onCallStarted(call);
        }
    }
    
    /**
     * Listeners are told first, then video is chosen from the list size. Example: with this call
     * and one other listed, size 2 stops video; with only this call, video starts.
     */
    protected void onIncomingCall(Call call)
    {
    	getTracer().checkMainThread("onIncomingCall");
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onCallIncoming(call);
        }
        try
        {
            int size = calls.size();
            if ( size > 1 )
            {
                getManager().getVideoController().stopVideo(call);
            }
            else
            {
                getManager().getVideoController().startVideo(call);
            }
        }
        catch (Exception e)
        {
            Logger.errorWithCause("AbstractSipCallsManager onIncomingCall: SipManager is null", e);
        }
    }
    
    /**
     * Each event forwarder below posts a task for the executor. onCallConfirmed and onCallEnded
     * catch posting failures, while the others let them propagate to the dispatcher.
     */
    protected void onCallStarted(AbstractSipCall call)
    {
    	getTracer().post2(new NotifyListenersEndTask(this, call));
    }
    
    protected void onCallConfirmed(AbstractSipCall call)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallConfirmed:%s", call));
    	try
    	{
    		getTracer().post2(new CallConfirmedTask(this, call));
    	}
    	catch (Exception e)
		{
			Logger.errorWithCause("AbstractSipCallsManager error onCallConfirmed: ", e);
		}
    }
    
    
    
    protected void onCallEnded(AbstractSipCall call)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallEnded:%s", call));
    	try
    	{
    		getTracer().post2(new ExistingCallHandler(this, call));
    	}
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager error onCallEnded: " + ignore);
        }
    }

    /**
     * Video is reset even when the session is detached: the NullPointerException from the null
     * sipManager is caught and logged.
     */
    private Call handleEndedCall(AbstractSipCall call)
    {
        Call result = null;
        try
        {
            VideoController videoController = sipManager.getVideoController();
            videoController.hideVideo(call);
            videoController.resumeVideo(call);
            videoController.muteVideo(call);
        }
        catch (Exception e)
        {
            Logger.errorWithCause("AbstractSipCallsManager handleEndedCall: SipManager is null", e);
        }
        // A muted call is handled as a conference member: listeners are told, the call leaves its
        // parent, and the conference may dissolve.
        if ( call.isMuted() )
        {
            Conference conference = (Conference) call.getParent();
            for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
            {
                listener.onCallEnded(call);
            }
            if ( conference != null )
            {
                conference.removeCall(call);
                // Example: in a two-call conference, one member ending leaves a count of 1, so the
                // conference dissolves and its remaining call is returned.
                if ( conference.getCallCount() <= 1 )
                {
                    result =  handleEndConference(conference);
                }
            }
        }
        else
        {
            // Other calls leave the list only when their direction is 0 or they are still
            // establishing; otherwise they stay listed after listeners are told.
            if ( call.getDirection() == 0 || call.isEstablishing() )
            {
                removeCall(call);
            }
            for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
            {
                listener.onCallEnded(call);
            }
        }
        return result;
    }
    
    protected void onMediaState(AbstractSipCall call, int audioState)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onMediaState:%s mediaState:%d", call, audioState));
    	getTracer().post2(new AudioStateChangeTask(this, audioState, call));
    }

    protected void onCallVideoMode(AbstractSipCall call, int videoState)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallVideoMode:%s videoMediaState:%d", call, videoState));
    	getTracer().post2(new NotifyListenersIntTask(this, call, videoState));
    }
    
    protected void onCallRemoteVideoOffer(AbstractSipCall call)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallRemoteVideoOffer:%s ", call));
    	getTracer().post2(new NotifyListenersFocusTask(this, call));
    }
    
    protected void onCallDtmf(AbstractSipCall call, String message)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallDTFM:%s digits:%s", call, message));
    	getTracer().post2(new NotifyListenersStringTask(this, call, message));
    }
    
    /**
     * Runs in the caller's thread, with no checkMainThread check.
     */
    protected void onActiveCallChanged(AbstractSipCall call)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onActiveCallChanged:%s", call));
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onActiveCallChanged(call);
        }
    }
    
    protected void onCallTransferred(Call call, SipUri uri)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallTransferred:%s uri:%s", call, uri));
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onCallTransferred(call, uri);
        }
    }
    
    protected void onCallTransferredTo(Call call, Call call2)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onCallTransferred:%s call2:%s", call, call2));
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onCallReplaced(call, call2);
        }
    }
    
    
    
    protected void onConferenceStart(Conference conference)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onConferenceStart:%s", conference));
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onConferenceCreated(conference);
        }
    }
    
    protected void onConferenceEnd(Conference conference)
    {
    	Logger.warn(String.format("AbstractSipCallsManager onConferenceEnd:%s", conference));
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onConferenceEnded(conference);
        }
    }

    /**
     * Hooks a subclass supplies. getMaxCalls limits addCall, getErrorState is the failure result
     * of makeCallInternal, and any nonzero getGsmCallState blocks new calls and unholding.
     */
    protected abstract void onCallStateChanged(Call call, int from, int to);
    protected abstract AbstractSipCall createCallInstance(SipUri uri, int direction, boolean muted);
    protected abstract int getMaxCalls();
    protected abstract void transferCallTo(Call call1, Call call2) throws CallException;
    protected abstract void sendDtmfToCall(Call call, String digit) throws CallException;
    protected abstract void transferCallToUri(Call call, SipUri uri) throws CallException;
    protected abstract void setCallHoldInternal(Call call, boolean hold) throws CallException;
    protected abstract int makeCallInternal(Call call) throws CallException;
    protected abstract void acceptCallInternal(Call call, boolean makeCall) throws CallException;
    protected abstract int getErrorState();
    protected abstract void endCallInternal(Call call) throws CallException;
    protected abstract int getGsmCallState();
    protected abstract void setCallVideoInternal(Call call) throws CallException;
    protected abstract void onCallRemoved(Call call);

    
    /**
     * Returns null when a GSM call is active or creation fails, so callers must check for null.
     * Calls made here always use direction 1.
     */
    private AbstractSipCall createCallInternal(SipUri uri, boolean muted)
    {
        AbstractSipCall call = null;
        try
        {
            Logger.warn(String.format("AbstractSipCallsManager: create call: %s", uri.getUri()));
            if ( isGsmCallInProgress() )
            {
                Logger.debug("AbstractSipCallsManager: call create failed, GSM call in progress");
                return null;
            }
            call = createCall(uri, 1, muted);
        }
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager: create call error: " + ignore);
            call = null;
        }
        return call;
    }
    
    /**
     * A result other than getErrorState queues a CallProcessTask. An exception ends the call
     * instead and returns getErrorState.
     */
    protected int handleMakeCall(Call call)
    {
        int result = 0;
        try
        {
            Logger.warn(String.format("AbstractSipCallsManager: handleMakeCall: %s", call.getUri()
                    .getUri()));
            result = makeCallInternal(call);
            if ( result != getErrorState() )
            {
                executor.post2(
                        new CallProcessTask(this, call));
            }
        }
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager make call error: " + ignore);
            try
            {
                handleEndCall(call);
            }
            catch (Exception ignore2)
            {
                Logger.debug("AbstractSipCallsManager end call error: " + ignore);
            }
            result = getErrorState();
        }
        return result;
    }

    /**
     * Failures are logged and swallowed, so endAllCalls ends every call even when one fails.
     */
    protected void handleEndCall(Call call)
    {
        Logger.warn("AbstractSipCallsManager handleEndCall: " + call);
        try
        {
            endCallInternal(call);
        }
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager end call error: " + ignore);
        }
    }
    
    protected void handleAcceptCall(Call call, boolean makeCall)
    {
        Logger.warn("AbstractSipCallsManager handleAcceptCall: " + call);
        try
        {
            acceptCallInternal(call, makeCall);
        }
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager handleAcceptCall error: " + ignore);
            // A failed accept posts a StateChangeHandler with 5 for the call's SIP id instead of
            // throwing.
            postSipEvent(call.getCallSipId(), new StateChangeHandler(5));
        }
        // The video reset runs whether or not the accept succeeded.
        try
        {
            VideoController videoController = getManager().getVideoController();
            videoController.hideVideo(call);
            videoController.resumeVideo(call);
            videoController.muteVideo(call);
        }
        catch (Exception e)
        {
            Logger.errorWithCause("AbstractSipCallsManager handleAcceptCall: SipManager is null", e);
        }
    }
    
    protected void handleSetCallHold(Call call, boolean hold)
    {
        Logger.warn(String.format("AbstractSipCallsManager - handleSetCallHold hold: %b call: %s", hold, call));
        // Putting a call on hold is always allowed; only taking it off hold is refused during a
        // GSM call.
        if ( !hold && isGsmCallInProgress() )
        {
            Logger.debug("AbstractSipCallsManager Unholding calls while gsm call is in progress is blocked!");
            return;
        }
        try
        {
            // Exceptions from the hold hook are swallowed without logging.
            setCallHoldInternal(call, hold);
        }
        catch (Exception ignore)
        {

        }
    }

    /**
     * Any GSM state other than 0 counts as a call in progress.
     */
    final boolean isGsmCallInProgress()
    {
        int state = getGsmCallState();
        return state != 0;
    }
    
    protected void handleSendDtmf(Call call, String digit)
    {
        Logger.warn(String.format("AbstractSipCallsManager - handleSendDTFM digits: %s call: %s", digit, call));
        try
        {
        	sendDtmfToCall(call, digit);
        }
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager send dtmf error: " + ignore);
        }
    }
    
    protected void handleSetCallVideo(Call call)
    {
        Logger.warn(String.format("AbstractSipCallsManager - handleSetCallVideo call: %s", call));
        try
        {
            setCallVideoInternal(call);
        }
        catch (Exception ignore)
        {
        	Logger.debug("AbstractSipCallsManager set video error: " + ignore);
        }
    }
    
    /**
     * Listeners hear of the transfer only when the hook returns without throwing.
     */
    protected void handleTransferCall(Call call,SipUri uri)
    {
    	Logger.warn(String.format("AbstractSipCallsManager - handleTransferCall uri: %s call: %s", uri, call));
    	getTracer().checkMainThread("handleTransferCall");
    	try
    	{
    		transferCallToUri(call,uri);
    		onCallTransferred(call,uri);
    	}
    	catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager transfer call error: " + ignore);
        }	
		
    }
    
    /**
     * Same pattern as handleTransferCall, for a transfer onto a second call.
     */
    protected void handleAttendedTransfer(Call call1,Call call2)
    {
    	Logger.warn(String.format("AbstractSipCallsManager - handleTransferCall call1: %s call2: %s", call1, call2));
    	getTracer().checkMainThread("handleTransferCall");
    	try
    	{
    		transferCallTo(call1,call2);
    		onCallTransferredTo(call1,call2);
    	}
    	catch (Exception ignore)
        {
    		Logger.debug("AbstractSipCallsManager transfer call error: " + ignore);
        }	
    }
    
    /**
     * Queues a HoldCallOnGsmTask; posting errors are logged, not thrown.
     */
    public void notifyGsmCallStateChange()
    {
    	try
		{
    		executor.post2(new HoldCallOnGsmTask(this));
		}
        catch (Exception ignore)
        {
            Logger.debug("AbstractSipCallsManager notifyGsmCallStateChange error: " + ignore);
        }
    }
    
    /**
     * This wrapper is built without the original exception as its cause.
     */
    @Override
    public void joinConference(AbstractSipCall call) throws CallControllerException
    {
    	try
    	{
    		getTracer().post2(new IncomingCallTask(this, call));
    	}
    	catch (Exception e) 
    	{
    		throw new CallControllerException();
    	}
    }
    
    /**
     * Compares against the URI of the current application account.
     */
    private boolean isLocalUri(Uri uri)
    {
        return uri.equals(VippieApplication.getInstance().getAccount().getUri());
    }
    
    /**
     * Posts a RemoveListenerTask carrying the listener instead of changing listeners here.
     */
    @Override
    public void attachListener(CallListener listener) throws CallControllerException
    {
    	try
    	{
    		getTracer().post2(new RemoveListenerTask(this, listener));
    	}
    	catch(Exception e)
    	{
    		throw new CallControllerException(e);
    	}
    }
    
    /**
     * Each listener gets an array copy of the top-level list, conferences included, plus the
     * current active call.
     */
    protected void notifyCallsChanged()
    {
    	Logger.warn("AbstractSipCallsManager notifying that calls have changed");
        getTracer().checkMainThread("notifyOnCallsChanged");
        Call[] temp = new Call[calls.size()];
        calls.toArray(temp);
        for (CallListener listener : (CopyOnWriteArraySet<CallListener>) listeners)
        {
            listener.onCallsMerged(temp, activeCall);
        }
    }
    
    /**
     * Same snapshot as notifyCallsChanged, sent to one listener only.
     */
    private void notifyListener(CallListener listener)
    {
    	getTracer().checkMainThread("notifyOnCallsChanged");
    	Call [] temp = new Call[calls.size()];
    	calls.toArray(temp);
    	listener.onCallsMerged(temp,activeCall);
    }
    
    /**
     * Searches inside conferences but never matches a conference's own SIP id. Example: calls
     * [A(7), conference{B(8), C(9)}] with id 9 returns C, and with id 10 returns null.
     */
    protected Call findCallById(int callId)
    {
    	Iterator iterator = getCalls().iterator();
        for(; iterator.hasNext();)
        {
        	AbstractSipCall call = (AbstractSipCall)iterator.next();
        	if( call instanceof Conference)
        	{
        		Conference conference = (Conference)call;
        		int subCallsCount = ((Conference)call).getCallCount();
            	for(int i=0;i<subCallsCount;i++)
            	{
            		AbstractSipCall subSipCall = (AbstractSipCall)conference.getCall(i);
            		if( subSipCall.getCallSipId() ==  callId)
            		{
            			return (AbstractSipCall)subSipCall;
            		}
            	}
        	}
        	
            else if(call.getCallSipId() == callId)
            {
            	return (AbstractSipCall)call;
            }
            
        }
        
        return null;
    }
    
    /**
     * Posts a task that pairs the SIP call id with the handler.
     */
    public void postSipEvent(int callId, CallStateHandler handler)
    {
    	getTracer().post2(
    			new CallStateChangeTask(this,callId,handler));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At the getManager call site T is inferred as RuntimeException, and the cast is erased at
        // runtime, so the checked exception leaves unchanged. The return type only lets callers
        // write throw, which the compiler then treats as ending the path.
        throw (T) thrown;
    }
}
