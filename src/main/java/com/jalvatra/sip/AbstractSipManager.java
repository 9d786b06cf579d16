/*
 * Broadcasts session events to a set of SessionListeners and tracks registration through two flags
 * guarded by the object's monitor. send stores the pending operation, resets the remembered result
 * code and tells every listener onSessionDisconnected. onRegistrationResult clears the pending
 * flag, marks the session registered only for code 200, and passes each listener both the new code
 * and the code from the previous result. The activation and connect methods are empty here, for
 * subclasses to fill.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.VippieApplication;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractSipManager implements SipSession {

    /**
     * A copy-on-write set, so duplicates are ignored and iteration runs over a snapshot; listeners
     * may add or remove themselves during a callback.
     */
    private CopyOnWriteArraySet listeners;

    private PendingOperation account;
    
    private boolean registered;

    private boolean pending;

    protected AbstractSipManager() {
        this.listeners = new CopyOnWriteArraySet();
    }

    @Override
    public void addListener(SessionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SessionListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void connect() {
    }

    @Override
    public synchronized boolean isRunning() {
        return registered;
    }

    protected synchronized void setRegistered2(boolean running) {
        this.registered = running;
    }

    @Override
    public synchronized boolean isStarted() {
        return pending;
    }

    protected synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Send a SIP account.
     * 
     * @param p
     */
    @Override
    public void send(PendingOperation p) throws SipSessionException {
        this.account = p;

        // clear last result code
        lastResultCode = 0;

        // Listeners are told onSessionDisconnected only after the new operation is stored and the
        // last code is cleared.
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            SessionListener l = (SessionListener) iter.next();
            l.onSessionDisconnected(this);
        }

    }

    /**
     * Clear the current SIP account.
     */
    @Override
    public void disconnect() throws SipSessionException {
        this.account = null;
    }

    @Override
    public PendingOperation getCurrentOperation() {
        return account;
    }

    /**
     * Code from the previous registration result, reset to 0 by send; listeners receive it next to
     * each new code.
     */
    private int lastResultCode;

    /**
     * Invoke registration callbacks according to given SIP results structure.
     * 
     * @param code
     * @param extraInfo
     */
    public void onRegistrationResult(int code, String extraInfo) {

        Logger.warn(String.format("SipManager - onRegistrationResult: %d |Extra info: %s", code, extraInfo));
        // fire respective event
        synchronized (this) {
            // Both flags change under the same lock, so isRunning and isStarted never see a
            // half-applied result.
            setPending(false);
            setRegistered2(code == 200);
        }

        // Only a 200 result also sets the stored application setting; a failing code leaves that
        // setting as it was.
        if (registered) {
            VippieApplication.getSettings().setRegistered(true);
        }

        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            SessionListener l = (SessionListener) iter.next();
            // Example: results 401 and then 200 reach listeners as (401, 0) and then (200, 401).
            // The field is updated only after every listener has returned.
            l.onSessionError(this, code, lastResultCode, extraInfo);
        }
        lastResultCode = code;
    }

    /**
     * Invoke registration callback according to given SIP status code.
     * 
     * @param code
     */
    protected void onRegistrationCode(int code) {
        onRegistrationResult(code, null);
    }

    /**
     * Notify listeners that the session was created.
     */
    protected void notifyRegistering() {

        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            SessionListener l = (SessionListener) iter.next();
            l.onSessionCreated(this);
        }
    }

    /**
     * Invoke registration callback.
     */
    public void notifyRegistered() {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            SessionListener l = (SessionListener) iter.next();
            l.onSessionClosed(this);
        }
    }

    /**
     * Invoke SIP unregistered event.
     */
    protected void notifyUnregistered() {

        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            SessionListener l = (SessionListener) iter.next();
            l.onSessionConnected(this);
        }
    }

}
