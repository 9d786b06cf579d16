/*
 * Static bridge to native code: the native methods carry commands such as account registration,
 * calls, messaging and presence, and the private static callbacks pass events on to the one
 * PJSIPListener held in a static field. Each callback forwards its arguments to that listener and
 * does nothing while none is set, except presenceNoteCallback, which returns a note built from the
 * app settings. setListener replaces the listener for all later events, and the class has no
 * instances.
 */
package com.jalvatra.pjsipwrapper;

import com.jalvatra.settings.AppSettings;
import com.jalvatra.util.Logger;
import com.jalvatra.vippie2.VippieApplication;
import com.jalvatra.vippie2.features.profile.PresenceNoteFormatter;

public class PJSIPWrapper {
	/**
	 * One process-wide listener; each setListener call replaces it, and passing null silences
	 * every forwarding callback.
	 */
	private static PJSIPListener sListener;
	
	/**
	 * Private so the class is used only through its static members.
	 */
	private PJSIPWrapper() {}
	
	public static void setListener(PJSIPListener listener) {
		sListener = listener;
	}
	
	/**
	 * These native methods are bound at run time through JNI, so the library that implements them
	 * must be loaded before any call, or UnsatisfiedLinkError is thrown.
	 */
	public static native int main();
	public static native int init(Object context, int logLevel, String userAgent, boolean enablePfm, boolean enableIce, boolean enableStun);
	public static native int create();
	public static native int release();
	public static native int registerAccount(String domain, String username, String password, String authusername, String displayName, String proxy, boolean useSrtp, boolean useTls, boolean useIce, String instanceId);
	public static native int[] getAccounts();
	public static native int removeAccount(int aid);
	public static native int subscribeForPresence(String uri, boolean keep_in_list);
	public static native int publishMyPresence(int status, int mood, String note);
	public static native void setIceEnabled(boolean enable);
	public static native void setTurnServer(boolean enabled, String server, String username, String password, String realm);
	public static native void setStunServer(String server);
	public static native void setOutboundProxy(String proxy);
	public static native void setUserAgent(String ua);
	public static native void setTransportSecurity(int transport, int disable_trust_verification, String ca_root_file_path);
	public static native void setCodecPriority(String codecName, int samplingRate, int priority);
	public static native int setPresencePublish(boolean enable);
	public static native void setTunnelIP(String tunnelIP);
	public static native void setTunnelPort(int port);
	public static native void setTunnelAddresses(String imsTunnelIP, int imsTunnelPort, String inviteTunnelIP, int inviteTunnelPort, String registerTunnelIP, int regsiterTunnelPort);
	public static native void addToConference(int callId);
	public static native void removeFromConference(int callId);
	public static native int[] getCalls();
	public static native int getCurrentCall();
	public static native int makeCall(int aid, String dest, boolean withVideo, boolean secure);
	public static native int makeCallToParking(int aid, String uri, boolean withVideo, String accessCode);
	public static native int answerCall(int callId, int code, boolean withVideo);
	public static native int hangupCall(int callId);
	public static native int transferCall(int callId, String destination);
	public static native int transferCalls(int callId1, int callId2);
	public static native String getCallInfo(int callId);
	public static native String getCallLocalSDP(int callId);
	public static native String getCallRemoteSDP(int callId);
	public static native int dialDTMF(int callId, String digits, int duration);
	public static native int setCallHold(int callId, boolean hold);
	public static native int setCallVideo(int callId, boolean video);
	public static native int sendInfo(int callId, String contentType, String content, String methodName, String id, String cseq);
	public static native int sendSMS(int slot, String to, String from, String content, String contentType, String id, String port);
	public static native int sendPresenceSubscribeRequestResponse(int aid, String uri, boolean accept);
	public static native int rlmiSubscribeToList(int accountId, String uri);
	public static native int rlmiUnsubscribeFromList(int accountId, String uri);
	
	private static void regstateCallback(int aid, int code, String reason) {
		// Every forwarding callback checks the listener first, so events arriving before
		// setListener, or after it is cleared, are dropped.
		if (sListener != null) {
			sListener.onRegState(aid, code, reason);
		}
	}
	
	private static void callstateCallback(int aid, int callId, int state, String hostname) {
		if (sListener != null) {
			sListener.onCallState(aid, callId, state, hostname);
		}
	}
	
	private static void callIncomingCallback(int callId, String from, boolean video) {
		if (sListener != null) {
			sListener.onIncomingCall(callId, from, video);
		}
	}

	private static void messageReceivedCallback(String sender, String recepient, String message, String id) {
		if (sListener != null) {
			sListener.onMessageReceived(sender, recepient, message, id);
		}
	}
	
	/**
	 * Decodes the raw bytes as UTF-8 and forwards them as messageReceivedCallback does; if
	 * decoding throws, including a NullPointerException for a null array, the message is dropped
	 * without notice.
	 */
	private static void messageBytesReceivedCallback(String sender, String recepient, byte[] message, String id) {
		String messageString;
		
		try {
			messageString = new String(message, "UTF-8");
		} catch (Exception e) {
			return;
		}
		
		if (sListener != null) {
			sListener.onMessageReceived(sender, recepient, messageString, id);
		}
	}
	
	/**
	 * callId and cseq are not forwarded; the listener sees only sender, recipient and status code.
	 */
	private static void messageSendStatusReceivedCallback(String sender, String recepient, int code, String callId, String cseq) {
		if (sListener != null) {
			sListener.onMessageSendStatus(sender, recepient, code);
		}
	}
	
	private static void audioMediaStateCallback(int callId, int state) {
		if (sListener != null) {
			sListener.onAudioMediaState(callId, state);
		}
	}
	
	private static void videoMediaStateCallback(int callId, int state) {
		if (sListener != null) {
			sListener.onVideoMediaState(callId, state);
		}
	}
	
	private static void callRemoteVideoOfferCallback(int callId) {
		if (sListener != null) {
			sListener.onRemoteVideoOffer(callId);
		}
	}
	
	/**
	 * The from argument is dropped; only the account id and body reach the listener.
	 */
	private static void mwiCallback(int aid, String from, String body) {
		if (sListener != null) {
			sListener.onMwi(aid, body);
		}
	}
	
	private static void presenceCallback(String uri, int status, String note) {
		if (sListener != null) {
			sListener.onPresence(uri, status, note);
		}
	}
	
	/**
	 * Needs no listener: it reads the current presence status and note from the settings on every
	 * call and returns them formatted, so a settings change shows in the next note returned.
	 */
	private static String presenceNoteCallback() {
		AppSettings settings = VippieApplication.getSettings();
		String note = PresenceNoteFormatter.format(settings.getPresenceStatus(), settings.getPresenceNote());
		Logger.warn("PJSIPWrapper.presenceNoteCallback(): note: " + note);
		return note;
	}
	

	private static void presenceSubscriptionRequestCallback(String uri) {
		if (sListener != null) {
			sListener.onPresenceSubscriptionRequest(uri);
		}
	}

	
	private static void rlmiNotifyCallback(String uri, String body) {
		if (sListener != null) {
			sListener.onRlmiNotify(uri, body);
		}
	}
	
	private static void infoCallback(String body){
		// The body is logged before the listener check, so it is logged even when no listener is
		// set.
		Logger.warn("INfo body: callback! " + body);
		if (sListener != null) {
			sListener.onInfo(body);
		}
	}
}
