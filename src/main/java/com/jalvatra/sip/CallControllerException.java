/*
 * Checked exception thrown by CallController operations, carrying an optional message or cause.
 */
package com.jalvatra.sip;

public class CallControllerException extends Exception 
{

	public CallControllerException() 
	{
		super();
	}


	public CallControllerException(String detailMessage) 
	{
		super(detailMessage);
	}


	public CallControllerException(Throwable throwable) 
	{
		super(throwable);
	}

}
