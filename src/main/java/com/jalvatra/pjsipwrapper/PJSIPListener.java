/*
 * Receives the events that PJSIPWrapper's private callbacks forward: registration, call and media
 * state, incoming calls, video offers, messages and send status, message-waiting bodies, presence,
 * subscription requests, list notifications and info bodies.
 */
package com.jalvatra.pjsipwrapper;

public interface PJSIPListener {
	public void onRegState(int aid, int code, String reason);
	public void onCallState(int aid, int callId, int state, String hostname);
	public void onIncomingCall(int callId, String from, boolean video);
	public void onMessageReceived(String sender, String recepient, String message, String id);
	public void onMessageSendStatus(String sender, String recepient, int code);
	public void onAudioMediaState(int callId, int state);
	public void onVideoMediaState(int callId, int state);
	public void onRemoteVideoOffer(int callId);
	public void onMwi(int aid, String body);
	public void onPresence(String uri, int status, String note);
	public void onPresenceSubscriptionRequest(String uri);
	public void onRlmiNotify(String uri, String body);
	public void onInfo(String body);
}
