/*
 * Checked exception thrown by call-level operations, such as Conference muting, sending and
 * connecting.
 */
package com.jalvatra.sip;

public class CallException extends Exception
{
    public CallException() {
        super();
    }
    
    public CallException(String detailMessage) {
        super(detailMessage);
    }

    public CallException(Throwable cause) {
    	super(cause);
    }
}
