/*
 * Checked exception for session failures; it always wraps an underlying cause.
 */
package com.jalvatra.sip;

public class SipSessionException extends Exception 
{    
    public SipSessionException(Throwable throwable) {
        super(throwable);
    }
}
