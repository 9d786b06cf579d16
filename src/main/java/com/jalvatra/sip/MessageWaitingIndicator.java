/*
 * Tracks voicemail counts parsed from message-waiting notification bodies and reports them to a
 * list of Observers. update parses the body line by line. When the count of new messages differs
 * from the stored one, it calls onProgress on every observer with the new and old counts and
 * returns the new count. addObserver replays the current state through onSourceChanged if there
 * are new messages. notifyDetached sends onUpdate to all observers and then resets every count and
 * flag.
 */
package com.jalvatra.sip;

import com.jalvatra.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic MessageWaitingIndicator implementation that provides stubs for
 * the Observable interface and class container for voice mail indicator
 * values.
 * 
 */
public class MessageWaitingIndicator implements ObservableSource{
    
    private boolean messagesWaiting;
    private int newVoiceMessages;
    private int oldVoiceMessages;
    private boolean changed;
    private boolean notified;
    private List listeners;

    @SuppressWarnings("unchecked")
    public MessageWaitingIndicator() {
        this.listeners = new LinkedList();
    }

    // Observable support

    @Override
    @SuppressWarnings("unchecked")
    public void addObserver(Observer o) {
        listeners.add(o);
        // A late observer gets onSourceChanged at once only when there are new messages; with zero
        // it waits for the next change.
        if (newVoiceMessages > 0) o.onSourceChanged(this);
    }

    @Override
    public void removeObserver(Observer o) {
        listeners.remove(o);
        // The removed observer still receives one final onUpdate.
        if (o != null) o.onUpdate();  // fire last event
    }

    protected void notifyAttached(SipSession m) {
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            Observer l = (Observer) p.next();
            l.onSourceChanged(this);
        }
    }
    
    protected void notifyDetached() {
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            Observer l = (Observer) p.next();
            l.onUpdate();
        }
        reset();
    }

    protected void reset() {
        //voicemail stuff
        messagesWaiting = false;

        newVoiceMessages = 0;
        oldVoiceMessages = 0;
        changed = false;
        notified = false;
    }

    /**
     * Update MWI state with given message body.
     * 
     * @param body
     * @return the number of new voice messages if message state has changed, otherwise 0
     */
    public int update(String body) {
        
        parseBody(body);
        
        Logger.warn("MWI: mMessagesWaiting="+messagesWaiting+" mVoiceMessagesNew="+newVoiceMessages+" mVoiceMessagesOld="+oldVoiceMessages);
        
        int result = 0;
        
        // changed follows only the new-message count. A body moving from 2/8 to 2/9 updates
        // oldVoiceMessages but notifies nobody and returns 0.
        if (changed) {
            
            Logger.info("MWI: VoiceMessagesChanged");

            notified = false;
            Iterator p = listeners.iterator();
            while (p.hasNext()) {
                Observer l = (Observer) p.next();
                l.onProgress(newVoiceMessages, oldVoiceMessages);
            }
            result = newVoiceMessages;
        }
        
        return result;
    }
    
    private void parseBody(String body) {

        boolean newInfo = false;
        // A null body leaves changed as the previous update set it, so the previous result
        // repeats.
        if (body != null) {
            // Upper-casing makes key matching case-insensitive, and turns "yes" into the "YES"
            // that parseWaitingFlag compares against.
            String b = body.toUpperCase();
            int i = 0;
            // Splits on "\n" only; the trailing "\r" of CRLF lines is removed by the trim in each
            // parser.
            String[] lines = b.split("\n");
            for (; i < lines.length; i++) {
                String l = lines[i];
                int idx = l.indexOf("MESSAGES-WAITING:");
                if (idx >= 0) {
                    messagesWaiting = parseWaitingFlag(idx, l);
                } else {
                    idx = l.indexOf("VOICE-MESSAGE:");
                    if (idx >= 0) {
                        // If several VOICE-MESSAGE lines appear, the last one decides whether
                        // anything changed.
                        newInfo = parseVoiceMessage(idx, l);
                    }
                }
            }
            changed = newInfo;
        }
    }
    
    private boolean parseWaitingFlag(int idx, String l) {
        return (l.substring(idx + "MESSAGES-WAITING:".length()).trim().equals("YES"));
    }

    private boolean parseVoiceMessage(int idx, String l) {
        boolean newInfo;
        // Example: "VOICE-MESSAGE: 2/8 (0/0)" gives rest "2/8 (0/0)" and items[0] "2/8", so the
        // new count is 2 and the old count is 8.
        String rest = l.substring(idx + "VOICE-MESSAGE:".length()).trim();
        String [] items = rest.split(" ");
        try {
            String [] info = items[0].split("/");
            int msgsNew = Integer.parseInt(info[0]);
            // A missing "/" throws here before newVoiceMessages is touched, so the stored new
            // count stays as it was and the error is logged.
            oldVoiceMessages = Integer.parseInt(info[1]);
            if (msgsNew != newVoiceMessages) {
                newInfo = true;
                newVoiceMessages = msgsNew;
            } else {
                newInfo = false;
            }
        } catch (Exception e) {
            newInfo = false;
            Logger.errorThrowable(e);
        }
        return newInfo;
    }

    @Override
    public void start() {}

    @Override
    public void stop() {}
}
