/*
 * Holds the shared state of one SIP call leg and reports changes to a single CallEventListener.
 * Subclasses supply connect, accept, hangup, video and media control, and drive the leg through
 * the protected setters. Each setter stores a value only when it differs from the current one and
 * then fires the matching listener callback, so repeated calls with the same value are silent.
 * State numbers follow stateName: entering 4 (CONFIRMED) stamps the connect time, and entering 5
 * (ENDED) stamps the end time and writes the call to the application's call history. Each Call
 * getter returns the field its body reads, which does not always match its name.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.VippieApplication;
import com.jalvatra.vippie2.util.ContactUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Abstract base class for SIP call legs.
 */
public abstract class AbstractSipCall implements Call {

    /**
     * Returned by getState and written only by setCause.
     */
    private int cause;
    private SipUri remoteUri;
    /**
     * Call state number, 0 to 5 as named in stateName; starts at 0 (IDLE) and changes only through
     * setState.
     */
    private int state = 0;

    /**
     * Parent leg, written by addAudioListener and read by getParent; package-private, so other
     * classes in this package can also reach it directly.
     */
    AbstractSipCall parent;
    private boolean onHold;
    private int callType;

    private CallEventListener listener;
    private int holdState;
    private int mediaState;
    private boolean muted;
    private boolean active;

    // additional messaging flags and data
    private boolean ready;

    /**
     * Becomes true the first time the leg enters state 4 and is never cleared in this class;
     * getHistoryType reads it through isRinging.
     */
    private boolean confirmed;

    protected int statusCode;

    /**
     * Creation time in milliseconds, used as the start date of the history entry.
     */
    private long startTime;

    /**
     * Zero until state 4 is entered; getDuration2 treats zero as never connected.
     */
    private long connectTime;

    /**
     * Zero until state 5 is entered; while it is zero, durations are measured against the current
     * clock.
     */
    private long endTime;

    /**
     * Create a new SIP call leg.
     * 
     * @param ct the call type.
     */
    protected AbstractSipCall(int ct) {
        callType = ct;

        mediaState = 0;
        holdState = 0;

        muted = false;
        active = false;
        // Taken at construction, so the recorded start includes any time before the leg connects.
        startTime = Calendar.getInstance().getTimeInMillis();
        connectTime = 0;
        endTime = 0;
    }

    public int getCallType() {
        return callType;
    }

    /**
     * Returns the call state number, not mediaState; mediaState is read through getMediaState2.
     */
    @Override
    public int getMediaState() {
        return state;
    }

    public abstract void connect(SipUri remote) throws CallException;

    public abstract void sendVideo(boolean enable) throws CallException;

    public abstract void hangup() throws CallException;

    public abstract void accept() throws CallException;

    public abstract void stopMedia() throws CallException;

    protected void setStatusCode(int code) {
        statusCode = code;
    }

    /**
     * Passes the last status code through only when it is 400 or higher; lower codes and the
     * initial 0 give 0.
     */
    @Override
    public int getDirection() {
        if (statusCode >= 400) {
            return statusCode;
        }
        return 0;
    }

    public int getMediaState2() {
        return mediaState;
    }

    @Override
    public int getDuration() {
        return holdState;
    }

    @Override
    public boolean isHeld() {
        return muted;
    }

    @Override
    public boolean isRinging() {
        return confirmed;
    }

    @Override
    public boolean isMuted() {
        return ready;
    }

    public long getStartTime2() {
        return startTime;
    }
    
    
    /**
     * Returns the connect time, which is 0 if the leg never reached state 4; the creation time
     * comes from getStartTime2.
     */
    @Override
    public long getStartTime() {
        return connectTime;
    }
    
    /**
     * Whole seconds from connect to end, or to now while the call has not ended; 0 if it never
     * connected. Example: connectTime 10000 and endTime 75500 give 65500 ms, and integer division
     * by 1000 truncates this to 65.
     */
    public int getDuration2() {
        if (connectTime != 0) {
            if (endTime != 0)
                return (int) (((endTime) - connectTime) / 1000L);
            return (int) (((Calendar.getInstance().getTimeInMillis()) - connectTime) / 1000L);
        }
        return 0;
    }

    /**
     * True only while the state number is 4.
     */
    @Override
    public boolean isVideoEnabled() {
        return state == 4;
    }

    @Override
    public boolean isFinished() {
        return state == 5;
    }

    @Override
    public SipUri getUri() {
        return remoteUri;
    }

    /**
     * callType selects one of three predicates here: 1 for isEncrypted, 0 for isEstablishing and 2
     * for isConference.
     */
    @Override
    public boolean isEncrypted() {
        return callType == 1;
    }

    @Override
    public boolean isEstablishing() {
        return callType == 0;
    }

    @Override
    public boolean isConference() {
        return callType == 2;
    }

    /**
     * Set call event and state change listener.
     * 
     * @param listener
     */
    protected void setListener(CallEventListener listener) {
        this.listener = listener;
    }

    /**
     * Change call state. If state changes, fire onCallRateChanged().
     * 
     * @param newState
     */
    protected void setState(int newState) {
        // A call with the current value does nothing, so timestamps and history are written once
        // per entry into a state.
        int oldState = state;
        if (oldState != newState) {
            this.state = newState;
            // Entering 4 a second time after leaving it overwrites connectTime with the later
            // time.
            if (state == 4) {
                this.connectTime = Calendar.getInstance().getTimeInMillis();
                this.confirmed = true;
            } else if (state == 5) {
                // endTime must be set before getDuration2 runs, so the duration stops at the end
                // time rather than following the clock. The history type reads confirmed, which
                // only an earlier entry into state 4 can have set.
                this.endTime = Calendar.getInstance().getTimeInMillis();
                int type = getHistoryType();
                VippieApplication.getCallHistory().addCall(getUri(), type, getDuration2(), new Date(getStartTime2()));
                updateRecent(type, this.getUri());
            }

            // Listeners are notified only after timestamps and history are updated, so they see
            // the final times.
            fireStateChanged(oldState, state);
        }
    }

    private void updateRecent(int type, SipUri uri) {
        // type 2 marks a missed call
        if (type == 2) {
            String number = uri.getDisplayName();
            ContactUtils.addMissedCall(VippieApplication.getAppContext(), number);
        }
    }

    /**
     * Derives the history type from the call type and whether state 4 was ever reached. Call type
     * 0 gives 2 if the leg was never confirmed and 0 if it was; any other call type gives 1 if
     * confirmed and 3 if not. Example: callType 2 ending without reaching state 4 gives 3.
     */
    private int getHistoryType() {
        boolean isIncomingCall = getCallType() == 0;

        int type = 0;
        if (isIncomingCall) {
            if (!isRinging()) {
                type = 2;
            }
        } else {
            type = isRinging() ? 1 : 3;
        }

        return type;
    }

    /**
     * Change muted state.
     * 
     * @param muted
     */

    public void setMuted(boolean muted) throws CallException {
        // Fires the hold callback, passing the unchanged holdState, only when the flag actually
        // flips.
        if (this.muted != muted) {
            this.muted = muted;
            fireHoldChanged(holdState);
        }
    }

    /**
     * isVideo returns false in this class, so unless a subclass overrides it, this always requests
     * media state 0.
     */
    public void toggleVideo() throws CallException {
        setMediaState(isVideo() ? 0 : 1);
    }

    /**
     * Update media indicator
     * 
     * @param mediaState is the new state value to set.
     */
    protected void setMediaState(int mediaState) {
        if (this.mediaState != mediaState) {
            this.mediaState = mediaState;
            fireMediaChanged(mediaState);
        }
    }

    /**
     * Update hold state info.
     * 
     * @param holdState is the location for hold state flags.
     */
    protected void setHoldState(int holdState) {
        // When the hold value changes and the ready flag (read through isMuted) is set, accept()
        // is tried first. A CallException from it is only logged, so the hold event still fires.
        if (this.holdState != holdState) {
            this.holdState = holdState;
            if (isMuted()) {
                try {
                    accept();
                } catch (CallException ex) {
                    Logger.errorThrowable(ex);
                }
            }
            fireHoldChanged(holdState);
        }
    }

    /**
     * Fire onCallStateChanged() on listener.
     */
    protected void refresh() {
        fireUpdated();
    }

    /**
     * Change remote address.
     * 
     * @param url
     */
    protected void setRemoteUri(SipUri url) {
        remoteUri = url;
    }

    public void sendInfo(String info) throws CallException {
        fireInfo(info);
    }

    /**
     * Change ready status; media is stopped when the call leg is not ready.
     * 
     * @param ready true to indicate that messaging is ready.
     * @throws CallException
     */
    protected void setReady(boolean ready) throws CallException {
        // The ready callback fires only on a change, but stopMedia runs on every call with false,
        // even when the leg was already not ready. A CallException from stopMedia propagates after
        // the flag and event are updated.
        if (this.ready != ready) {
            this.ready = ready;
            fireReadyChanged(ready);
        }

        if (!ready) {
            stopMedia();
        }
    }

    /**
     * @return the parent of this SIP call leg.
     */
    protected AbstractSipCall getParent() {
        return this.parent;
    }

    /**
     * Set the parent of this SIP call leg.
     * 
     * @param parent
     */
    protected void addAudioListener(AbstractSipCall parent) {
        this.parent = parent;
    }

    /**
     * Fire call state changed event.
     * 
     * @param oldRate
     * @param newRate
     */
    protected void fireStateChanged(int oldRate, int newRate) {
        // Logged at warn level for every state change, using the names from stateName.
        Logger.warn(String.format("AbstractSipCall onStateChanged %s->%s", stateName(oldRate), stateName(newRate)));

        if (listener != null) {
            listener.onCallRateChanged(this, oldRate, newRate);
        }
    }

    /**
     * Fire call media changed event.
     * 
     * @param media
     */
    protected void fireMediaChanged(int media) {
        if (listener != null) {
            listener.onCallProgress(this, media);
        }
    }

    /**
     * Fire call hold event.
     * 
     * @param holdFlags
     */
    protected void fireHoldChanged(int holdFlags) {
        if (listener != null) {
            listener.onCallEvent(this, holdFlags);
        }
    }

    /**
     * Fire call update event.
     */
    protected void fireUpdated() {
        if (listener != null) {
            listener.onCallStateChanged(this);
        }
    }

    /**
     * Fire call message event.
     */
    protected void fireInfo(String msg) {
        if (listener != null) {
            listener.onCallMessage(this, msg);
        }
    }

    protected void fireReadyChanged(boolean newState) {
        if (listener != null) {
            listener.onCallHoldChanged(this, newState);
        }
    }

    @Override
    public String toString() {
        return "SipCall(number=" + remoteUri + " state=" + stateName(state) + ")";
    }

    /**
     * Convert a SIP call state into a string.
     * 
     * @param state
     * @return a string representing the given state.
     */
    public static String stateName(int state) {
        String result = null;
        // Values outside 0 to 5 map to INVALID!!! instead of throwing, so toString can still print
        // a bad state.
        switch (state) {
            case 0:
                result = "IDLE";
                break;
            case 1:
                result = "INCOMING";
                break;
            case 2:
                result = "DIALING";
                break;
            case 3:
                result = "RINGING";
                break;
            case 4:
                result = "CONFIRMED";
                break;
            case 5:
                result = "ENDED";
                break;
            default:
                result = "INVALID!!!";
                break;
        }
        return result;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Returns the onHold flag set by setOnHold.
     */
    @Override
    public boolean isConnected() {
        return onHold;
    }

    protected void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    @Override
    public int getState() {
        return cause;
    }

    protected void setCause(int cause) {
        this.cause = cause;
    }

    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    public boolean isIncoming() {
        // True for every leg unless a subclass overrides it.
        return true;
    }
}
