/*
 * Receives call-level events from a call controller. These cover the call lifecycle, status codes,
 * video and hold changes, conference creation and merging, replacement and transfer, and received
 * DTMF.
 */
package com.jalvatra.sip;

public interface CallListener
{
	//call status
	public void onCallIncoming(Call call);
	public void onCallEnded(Call cal);
	public void onCallStarted(Call cal);
	public void onCallStatusChanged(Call call, int status);

	//video
	public void onCallVideoChanged(Call call);

	//holding
	public void onCallHeld(Call call);
	public void onCallResumed(Call call);

	//multiparty
	public void onConferenceCreated(Conference conference);
	public void onCallsMerged(Call[] calls, Call conference);
	public void onConferenceEnded(Conference cal);

	//transfer + replace
	public void onCallReplaced(Call call, Call call2);
	public void onCallTransferred(Call call, SipUri uri);

	public void onDtmfReceived(Call call, String value);

	public void onCallConnected(Call call);
}
