/*
 * Sends and handles SIP text messages and manages the listeners that observe messaging.
 */
package com.jalvatra.sip;

import com.jalvatra.vippie2.sip.MessagingListener;

public interface MessagingController
{
	public void sendTo(SipUri to, String message);
    public void addMessageListener(MessagingListener listener);	
    public void removeMessageListener(MessagingListener listener);
    
	/**
	 * Returns a boolean that reports the outcome of handling the message in the given direction.
	 */
	public boolean handleMessage(SipMessage mes, String direction);

    public boolean sendMessage(String id, String contentType, String body, SipUri from);
    
}
