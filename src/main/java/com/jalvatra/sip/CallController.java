/*
 * Public entry point for controlling calls: placing, answering or rejecting, hanging up, holding,
 * transferring, DTMF, video and conferences. It also manages the CallListener instances that
 * receive the resulting events. Operations report failure through CallControllerException, and
 * acceptCall uses its reject flag to choose between answering and refusing.
 */
package com.jalvatra.sip;

public interface CallController 
{
	public void attachListener(CallListener listener) throws CallControllerException;
	public void removeCall(Call call);
	public void removeListener(CallListener listener);
	public void hangUp(Call call) throws CallControllerException;
	public void acceptCall(Call call, boolean reject) throws CallControllerException;
	public void makeCall(SipUri destination, boolean ignoreOfferAnswerExchange) throws CallControllerException;
	public void transferCall(Call call, SipUri destination) throws CallControllerException;
	public void addConference(Conference conference) throws CallControllerException;
	public void setCallHold(Call call, boolean hold) throws CallControllerException;
	public void sendDTMF(Call call, String event) throws CallControllerException;
	public void toggleVideoStream(Call call) throws CallControllerException;
	public void joinConference(AbstractSipCall call) throws CallControllerException;
	public void addListener(CallListener listener);
	public void start() throws CallControllerException;
	public String getCallInfo(Call call);
	
	
}
