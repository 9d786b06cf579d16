/*
 * Talks to a SIPLINK service through text commands. Each request builds a "SIPLINK_COMMAND : ..."
 * line and sends it as a text/plain message to the stored SIP address, through the session's
 * messaging controller. Replies are turned into a numbered StatusLine by parseCommand and routed
 * by dispatchCommand to AuthListener callbacks, the session's contact history, or offline-message
 * handling. attach and setSipAddress must be called before any send. sendCommand wraps every
 * failure, including a missing session, in SipException.
 */
package com.jalvatra.sip;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.jalvatra.util.Logger;

/**
 * AbstractSiplinkManager sends SIPLINK commands as <tt>text/plain</tt>
 * instant messages and dispatches the parsed responses to its listeners.
 * 
 */
public abstract class AbstractSiplinkManager implements SipRegistration {

    private SipSession sipManager;
    private String sipAddress = null;
    /**
     * Plain LinkedList kept in insertion order; addListener's contains check adds each listener at
     * most once.
     */
    private List listeners;

    @SuppressWarnings("unchecked")
    protected AbstractSiplinkManager() {
        this.listeners = new LinkedList();
    }

    @Override
    public void addListener(AuthListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(AuthListener l) {
        listeners.remove(l);
    }

    protected void attach(SipSession m) {
        sipManager = m;
    }

    protected void detach() {
        sipManager = null;
    }

    protected void setSipAddress(String sipAddress) {
        this.sipAddress = sipAddress;
    }

    /*
     * AuthInfo methods
     */

    /**
     * Request rate info for the given plus number
     * 
     * @param plusNumber : plus number to check info with siplink
     * @throws SipException
     */
    @Override
    public void setUsername(String plusNumber) throws SipException {
        // The given number fills both fields of the Check rate command.
        sendCommand(String.format("SIPLINK_COMMAND : Check rate : %s;%s\r\n", plusNumber, plusNumber));
    }

    /*
     * SMS integration specific methods
     */

    public void requestSmsMessages() throws SipException {
        sendCommand("SIPLINK_COMMAND : Get SMS messages\r\n");
    }

    /*
     * VoiceMail integration specific methods
     */

    @Override
    public void connect() throws SipException {
        // Requests voicemail messages; dispatchCommand only logs the code 4 replies.
        sendCommand("SIPLINK_COMMAND : Get VoiceMail messages\r\n");
    }

    @Override
    public void disconnect() throws SipException {
        // force message to obtain account state
        Logger.warn("AbstractSiplinkManager force message to obtain account state");
        sendCommand("SIPLINK_COMMAND : Get account\r\n");
    }

    @Override
    public void setRetry(int id, int type) throws SipException {
        Logger.warn("AbstractSiplinkManager set voicemail message type, eg unheared");
        // id and type are sent inside id and message_type tags.
        sendCommand(String.format("SIPLINK_COMMAND : Set VoiceMail message type : <id>%d</id>" +
                "<message_type>%d</message_type>\r\n", id, type));
    }

    @Override
    public void setTimeout(int id) throws SipException {
        Logger.warn("AbstractSiplinkManager delete voicemail message ");
        // Asks for the message with this id to be deleted.
        sendCommand(String.format("SIPLINK_COMMAND : Delete VoiceMail message : <id>%d</id>\r\n", id));
    }

    /**
     * Parse a SIPLINK command: 1 account state, 2 last call cost, 3 rate,
     * 4 voicemail messages, 5 sms messages, 6 contacts add, 7 contacts del,
     * 0 unknown.
     */
    public static StatusLine parseCommand(String msg) {
        String msg_info = null;
        int msg_id = 0;

        // Example: "SIPLINK_COMMAND : Rate : 0.05" splits into three parts. Part 1, trimmed and
        // lower-cased, gives "rate" and code 3, and part 2 trimmed gives "0.05". Text with no
        // colon keeps code 0 and a null payload.
        String[] tmp = msg.split(":");

        if (tmp.length > 1) {
            String type = tmp[1].trim().toLowerCase();
            
            Logger.warn("Abstract siplink manager commandtype: " + type);

            // Type matching ignores case. An unknown type stays code 0 but still gets a payload
            // below.
            if (type.equals("account state")) {
                msg_id = 1;
            } else if (type.equals("last call cost")) {
                msg_id = 2;
            } else if (type.equals("rate")) {
                msg_id = 3;
            } else if (type.equals("voicemail messages")) {
                msg_id = 4;
            } else if (type.equals("sms messages")) {
                msg_id = 5;
            } else if (type.equals("contacts add")) {
                msg_id = 6;
            } else if (type.equals("contacts del")) {
                msg_id = 7;
            }
            
            Logger.warn("AbstractSiplinkManager: parsed as type: "+msg_id + " | add is 6 and del is 7 number of parts: "+tmp.length);

            if (tmp.length > 2) {
                // For codes 5, 6 and 7 the payload may itself contain colons, so parts 2 onward
                // are trimmed and rejoined with ":". Example: "X : contacts add : {\"a\": 1}"
                // yields {"a":1}, losing the space next to the colon.
                if (msg_id == 5 || msg_id == 6 || msg_id == 7) {
                    msg_info = "";
                    for (int i = 2; i < tmp.length; i++) {
                        msg_info += tmp[i].trim();
                        if (i < tmp.length - 1) {
                            msg_info += ":";
                        }
                    }
                } else {
                    // Other codes keep only part 2; anything after a further colon is dropped.
                    msg_info = tmp[2].trim();
                }
            }
        }

        return new StatusLine(msg_id, msg_info);
    }

    /**
     * The cast expects the messaging controller to be an AbstractSipMessageManager; any other type
     * also ends as a SipException. The boolean result of sendMessage is not checked, so only
     * thrown exceptions reach the caller.
     */
    protected void sendCommand(String message) throws SipException {
        try {
            AbstractSipMessageManager m = (AbstractSipMessageManager) sipManager.getMessagingController();
            m.sendMessage(sipAddress, "text/plain", message, new SipUri("jalvatra", ""));
        } catch (Exception e) {
            throw new SipException(e);
        }

    }

    /*
     * SIPLINK Messages and events
     */

    protected void dispatchCommand(StatusLine statusLine) {

        // Code 0 and any value not listed fall through with no action.
        switch (statusLine.getCode()) {
            case 1: {
                notifyAccountState(statusLine.getReason());
            }
                break;

            case 2: {
                notifyLastCallCost(statusLine.getReason());
            }
                break;
            case 3: {
                notifyRateInfo(statusLine.getReason());
            }
                break;
            case 5: {
                // parseXmlMessages returns null after a parse error, so a bad payload is logged
                // and skipped.
                List msgs = parseXmlMessages(statusLine.getReason());

                if (msgs != null) {
                    handleOfflineMessages(msgs);
                }
            }
                break;

            case 6: {
                Logger.warn("Abstract sipling manager got json contacts to add: "+statusLine.getReason());
                onContactsAdded(statusLine.getReason());
            }
                break;
            
            case 7: {
                Logger.warn("Abstract sipling manager got json contacts to del: "+statusLine.getReason());
                onContactsDeleted(statusLine.getReason());
            }
                break;
            
            case 4: {
                Logger.debug("SIPLINK_COMMAND + voicemail messages NOT IMPLEMENTED!");
            }
                break;
        }
    }

    private void onContactsDeleted(String reason) {
        Logger.warn("AbstractSipLinkManager: onConstactsDel");
        // The raw payload text is handed to the session history unparsed.
        this.sipManager.getHistory().deleteContacts(reason);
    }

    private void onContactsAdded(String reason) {
        Logger.warn("AbstractSipLinkManager: onConstactsAdd");
        this.sipManager.getHistory().addContacts(reason);
    }

    protected void notifyAccountState(String err) {
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            AuthListener cb = (AuthListener) p.next();
            // Account state text is delivered to each listener through onFailure.
            cb.onFailure(this, err);
        }
    }

    protected void notifyRateInfo(String err1) {
        // Parsed once; the same AuthInfo instance is handed to every listener.
        AuthInfo info = AuthInfo.parse(err1);
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            AuthListener cb = (AuthListener) p.next();
            cb.onCredentials(this, info);
        }
    }

    protected void notifyLastCallCost(String callCost) {
        Iterator p = listeners.iterator();
        while (p.hasNext()) {
            AuthListener cb = (AuthListener) p.next();
            // The call cost text is delivered through onSuccess.
            cb.onSuccess(this, callCost);
        }
    }

    /**
     * Handle offline messages
     * 
     * @param list
     */
    protected void handleOfflineMessages(List list) {
        // The cast happens once, before the loop; a wrong controller type throws
        // ClassCastException here, and it is not wrapped.
        AbstractSipMessageManager m = (AbstractSipMessageManager) sipManager.getMessagingController();
        Iterator p = list.iterator();
        while (p.hasNext()) {
            SiplinkOfflineMessage o = (SiplinkOfflineMessage) p.next();
            // A body containing SIPLINK_COMMAND is parsed and dispatched again, so a stored
            // message can carry any command code, including another code 5 list. Other bodies go
            // to the message listeners as a SipMessage whose first argument is null.
            if (!o.body.contains("SIPLINK_COMMAND")) {
                SipMessage msg = new SipMessage(null, o.from, o.to, o.body, o.timestamp);
                m.notifyMessage(msg);
            } else {
                Logger.warn("AbstractSiplinkManager: SiplinkMessage covered in offline sms found");
                StatusLine in_sl = parseCommand(o.body);
                dispatchCommand(in_sl);
            }
        }
    }

    private List parseXmlMessages(String text) {
        List msgs = null;

        try {
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            try {
                // External general and parameter entity resolution are switched off when the
                // parser supports these features; a parser that rejects them continues with its
                // defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }

            SmsXmlParser xmlParser = new SmsXmlParser();
            xr.setContentHandler(xmlParser);
            // The text is encoded as UTF-8 bytes, so the parser decodes a known encoding.
            xr.parse(new InputSource(new ByteArrayInputStream(text.getBytes("UTF-8"))));
            msgs = xmlParser.getMessages();
        } catch (Exception ex) {
            Logger.errorThrowable(ex);
        }
        // null after any failure; otherwise whatever list SmsXmlParser collected.
        return msgs;
    }
}
