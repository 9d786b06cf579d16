/*
 * Models a multi-party call as an AbstractSipCall that holds a list of member calls and forwards
 * mute, hangup and info messages to every member. addCall and removeCall keep each member's
 * conference link and ready state consistent with the list, and removeCall then picks the first
 * remaining member as the active call. Operations that make no sense for a group, such as
 * connecting or sending video, throw CallException, and several media hooks do nothing.
 */
package com.jalvatra.sip;

import com.jalvatra.media.audio.quality.CallIndicator;
import com.jalvatra.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Conference extends AbstractSipCall {
	/**
	 * Shared URI returned by every conference, so all conferences look alike in history.
	 */
	private static final SipUri conferenceUri = new SipUri("Conference", "");

	private List calls;
	private AbstractSipCall activeCall;

	@Override
	public boolean isRinging() {
		return false;
	}

	/**
	 * Starts in state 4 and hold state 1; fireStateChanged suppresses notifications for state 4.
	 */
	public Conference() {
		super(2);

		setState(4);
		setHoldState(1);

		calls = new LinkedList();
	}

	@Override
	public void setMuted(boolean muted) throws CallException {
		// Every member is tried even if one fails. The conference's own mute flag is still
		// updated, and a single generic CallException is thrown at the end if any member failed.
		boolean fail = false;
		for(Iterator it=calls.iterator(); it.hasNext(); ) {
			AbstractSipCall call = (AbstractSipCall)it.next();
			try {
				call.setMuted(muted);
			} catch (CallException e) {
				fail = true;
				Logger.errorThrowable(e);
			}
		}

		super.setMuted(muted);

		if(fail)
			throw new CallException();
	}

	/**
	 * Intentionally empty, so that readiness applies only to member calls.
	 */
	@Override
	protected void setReady(boolean ready) {
	}

	@Override
	protected void fireStateChanged(int oldState, int newState) {

		if(newState == 4) // state 4 is not signalled for conferences
			return;
		
		super.fireStateChanged(oldState, newState);
	}

	@Override
	public void hangup() {
		// Iterates over an array copy, so changes made to the member list while members hang up
		// cannot break the loop.
		Object[] calls = this.calls.toArray();
		for(int i1=0, i2=calls.length; i1<i2; ++i1) {
			AbstractSipCall call = (AbstractSipCall)calls[i1];
			try {
				call.hangup();
			} catch (CallException e) {
				Logger.errorThrowable(e);
			}
		}

		// Moves to state 5 after all members have been asked to hang up, even if some of them
		// failed.
		setState(5);
	}

	@Override
	public void connect(SipUri to) throws CallException {
		throw new CallException();
	}

	@Override
	public void sendVideo(boolean enable) throws CallException {
		throw new CallException();
	}

	@Override
	public void sendInfo(String code) throws CallException {
		// Like setMuted, it sends to all members first and throws one CallException afterwards if
		// any send failed.
		boolean fail = false;
		for(Iterator it=calls.iterator(); it.hasNext(); ) {
			AbstractSipCall call = (AbstractSipCall)it.next();
			try {
				call.sendInfo(code);
			} catch (CallException e) {
				fail = true;
				Logger.errorThrowable(e);
			}
		}

		if(fail)
			throw new CallException();
	}
	
	protected void addCall(AbstractSipCall listen) {
	
		// Merging another conference moves its members here, re-points each one to this
		// conference, empties the source and sets it to state 5. Moved members do not get setReady
		// called.
		if(listen.isConference()) {
			Conference conference = (Conference)listen; 	

			for(Iterator it=conference.calls.iterator(); it.hasNext(); ) {
				AbstractSipCall call = (AbstractSipCall)it.next();
				
				calls.add(call);
				call.setConference(this);
			}
			
			conference.calls.clear();
			listen.setState(5);
			
		}
		else {
			calls.add(listen);
			listen.setConference(this);

			try {
				// A readiness failure is only logged, so the call stays a member.
				listen.setReady(true);
			} catch (CallException e) {
				Logger.errorThrowable(e);
			}
		}
	}

	
	protected void removeCall(AbstractSipCall call) {
		
		calls.remove(call);
		call.setConference((AbstractSipCall)null);
		
		try {
			// Only unfinished calls are set not-ready, because a finished call is not
			// reconfigured.
			if(call.isFinished() == false)
				call.setReady(false);
		} catch (CallException e) {
			Logger.errorThrowable(e);
		}

		// With two members, removing one leaves a count of 1, so getCall(0) becomes active;
		// removing the last clears the active call.
		if(getCallCount() == 0)
			setActiveCall(null);
		else
			setActiveCall(getCall(0));		
	}

		
	
	public int getCallCount() {
		return calls.size();
	}
	
	public AbstractSipCall getCall(int index) {
		return (AbstractSipCall)calls.get(index);		
	}

	/**
	 * Returns the live list rather than a copy, so callers' changes affect the conference
	 * directly.
	 */
	protected List getCalls() {
		return calls;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("Conference state: ");
		buffer.append(stateName(getMediaState()));
		buffer.append(" calls: ");

		for(Iterator it=calls.iterator(); it.hasNext(); )
			buffer.append(it.next()).append("|");
		
		return buffer.toString();
	}

	protected SipUri getHistoryType() {
		return conferenceUri;
	}

	@Override
	public SipUri getUri() {
		return getHistoryType();
	}

	@Override
	public boolean isVideo() {
		return false;
	}
	
	protected void setActiveCall(AbstractSipCall call) {
		activeCall = call;
	}
	
	protected AbstractSipCall getActiveCall() {
		return activeCall;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void stopMedia() {
		
	}

	@Override
	public String describe() {
		// Builds one line per member from its toString; an empty conference yields an empty
		// string.
		Iterator it = calls.iterator();
		String status = "";
		
		while (it.hasNext()) {
			status += ((AbstractSipCall) it.next()).toString() + "\n";
		}
		
		return status;
	}

	@Override
	public void addAudioListener(CallIndicator listener) {
		
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public void removeAudioListener(CallIndicator listener) {
		
	}

	@Override
	public void accept() {
		
	}
}
