/*
 * Top-level handle for one SIP account session. It connects and disconnects, tracks whether the
 * session is registered or running, and exposes the call, messaging, video, presence and codec
 * controllers, along with account data, history and attachments. Listeners observe the session
 * lifecycle, and send queues a PendingOperation, which may fail with SipSessionException.
 */
package com.jalvatra.sip;

import com.jalvatra.vippie2.features.attachment.Attachments;
import com.jalvatra.vippie2.features.call.CallFeatures;
import com.jalvatra.vippie2.sip.Account;
import com.jalvatra.vippie2.sip.History;

public interface SipSession {
	
	public void connect();
	
    public void disconnect() throws SipSessionException;
    
    public void addListener(SessionListener listener);

    public void removeListener(SessionListener listener);
    
    public boolean isStarted();
    
    public boolean isRegistered();
    
    public SipClient getRoster();
    
    public CallController getCallController();
    
    public MessagingController getMessagingController();
    
    public void setActive(boolean activate);
    
    public void setRegistered(boolean registered);

    public ObservableSource getPresenceService();
    
    public void send(PendingOperation operation) throws SipSessionException;

    public boolean isRunning();

	public Account getAccount();

	public History getHistory();
	
	CallFeatures getCallFeatures();
	
	/**
	 * Return Attachments feature.
	 * @return Attachments feature.
	 */
	Attachments getAttachments();

	public PendingOperation getCurrentOperation();
	
	public boolean isSecure();
	
	public VideoController getVideoController();
	
	public CodecsProvider getCodecsProvider();
	
	/**
	 * ContentTypeHandler casts this result to AbstractSiplinkManager when it handles
	 * SIPLINK_COMMAND bodies.
	 */
	SipRegistration getSessionManager();
}
