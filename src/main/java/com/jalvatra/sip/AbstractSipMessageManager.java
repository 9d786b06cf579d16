package com.jalvatra.sip;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic SIP messaging controller implementation provides SIP manager access to
 * the currently associated backend instance and dispatches messages to the
 * registered message listeners.
 */
public abstract class AbstractSipMessageManager implements MessagingController {

    protected List listeners;

    private SipSession sipManager;

    protected AbstractSipMessageManager() {
        this.listeners = new LinkedList();
    }

    @Override
    public boolean sendMessage(String channel, String format, String data, SipUri user) {
        return false;
    }

    /**
     * Handle incoming message.
     * 
     * @param msg
     */
    @Override
    public boolean handleMessage(SipMessage msg, String ft) {
        notifyMessageWithText(msg, ft);

        return true;
    }

    /**
     * Attach this state to the given manager.
     * 
     * @param m
     */
    protected void attach(SipSession m) {
        this.sipManager = m;
    }

    /**
     * Detach from sip manager.
     */
    protected void detach() {
        this.sipManager = null;
    }

    /**
     * Getter for backend
     * 
     * @return : the backend
     */
    protected SipSession getSipManager() {
        return sipManager;
    }

    // Observable and message dispatching logic

    protected void notifyMessage(SipMessage msg) {
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            MessageListener cb = (MessageListener) p.next();
            cb.onMessage(this, msg);
        }
    }

    protected void notifyMessageWithText(SipMessage msg, String ft) {
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            MessageListener cb = (MessageListener) p.next();
            cb.onMessageFailed(this, msg, ft);
        }
    }
}
