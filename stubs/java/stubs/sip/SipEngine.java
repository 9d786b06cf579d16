/*
 * Stand-in for the native PJSIP stack: the Java engine behind libpjsipjni (stubs/native/pjsipjni.c), whose
 * JNI functions for PJSIPWrapper's and SipRTCClient's natives forward to the static methods of the same name
 * here. It runs one SipUserAgent for the account and reports back through PJSIPWrapper's private static
 * callbacks, reached by name as the native stack reaches them. Media settings (ICE, TURN, codecs, tunnel,
 * TLS) are taken and ignored: the stand-in carries signalling only, over UDP; a call's SDP is fetched from and
 * handed to the app's SipRTCClient as the native stack does.
 */
package stubs.sip;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.webrtc.SessionDescriptionParser;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipEngine {

	private static final int ACCOUNT_ID = 0;

	private static AppAgent sAgent;

	private SipEngine() {
	}

	/** The account's agent: its events go up to PJSIPWrapper's callbacks. */
	private static class AppAgent extends SipUserAgent {

		AppAgent(String user, String password, String domain) throws Exception {
			super(user, password, domain);
		}

		@Override
		protected void onRegistration(int code, String reason) {
			up("regstateCallback", ACCOUNT_ID, code, reason);
		}

		@Override
		protected void onMessageStatus(Request message, Response response) {
			up("messageSendStatusReceivedCallback", getAddress(), message.getRequestURI().toString(),
					response.getStatusCode(), ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId(),
					String.valueOf(((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getSeqNumber()));
		}

		@Override
		protected void onMessage(Request r, String from, String contentType, String body) {
			String id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
			if (contentType.startsWith("text/")) {
				up("messageReceivedCallback", from, getAddress(), body, id);
			} else {
				up("messageBytesReceivedCallback", from, getAddress(), r.getRawContent(), id);
			}
		}

		@Override
		protected void onInfo(Request r) {
			// The whole request, headers included, as the stack logs it.
			up("infoCallback", r.toString());
		}

		@Override
		protected void onMwi(String from, String body) {
			up("mwiCallback", ACCOUNT_ID, from, body);
		}

		@Override
		protected void onPresence(String uri, int status, String note) {
			up("presenceCallback", uri, status, note);
		}

		@Override
		protected void onIncomingCall(SipUserAgent.Call c) {
			up("callIncomingCallback", c.id, c.remote, hasVideo(c.remoteSdp));
		}

		@Override
		protected void onCallState(SipUserAgent.Call c) {
			up("callstateCallback", ACCOUNT_ID, c.id, c.state, mDomain);
		}

		@Override
		protected void onRemoteSdp(SipUserAgent.Call c, String sdp, int type) {
			remoteSdp(c.id, sdp, type);
		}

		@Override
		protected String localAnswer(SipUserAgent.Call c) {
			String sdp = localSdp();
			return sdp == null ? c.localSdp : sdp;
		}
	}

	private static void up(String callback, Object... args) {
		try {
			Class<?> wrapper = Class.forName("com.jalvatra.pjsipwrapper.PJSIPWrapper", true,
					SipEngine.class.getClassLoader());
			for (Method m : wrapper.getDeclaredMethods()) {
				if (m.getName().equals(callback)) {
					m.setAccessible(true);
					m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int ok(boolean done) {
		return done ? 0 : -1;
	}

	public static int main() {
		return 0;
	}

	public static int init(Object context, int logLevel, String userAgent, boolean enablePfm, boolean enableIce,
			boolean enableStun) {
		return 0;
	}

	public static int create() {
		return 0;
	}

	/** Unregisters the account (waiting up to a second for the server) and stops its agent. */
	public static synchronized int release() {
		if (sAgent != null) {
			try {
				sAgent.responses.clear();
				sAgent.register(0);
				sAgent.responses.poll(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sAgent.close();
			sAgent = null;
		}
		return 0;
	}

	/** Replaces the account and registers it; the result comes through regstateCallback. */
	public static synchronized int registerAccount(String domain, String username, String password,
			String authusername, String displayName, String proxy, boolean useSrtp, boolean useTls, boolean useIce,
			String instanceId) {
		release();
		try {
			sAgent = new AppAgent(username, password, domain);
			// the caller ID: the From of the calls and messages the account sends shows it
			sAgent.displayName = displayName;
			sAgent.register(3600);
			return ACCOUNT_ID;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static synchronized int[] getAccounts() {
		return sAgent == null ? new int[0] : new int[] { ACCOUNT_ID };
	}

	public static synchronized int removeAccount(int aid) {
		if (sAgent == null || aid != ACCOUNT_ID) {
			return -1;
		}
		try {
			sAgent.register(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static synchronized int subscribeForPresence(String uri, boolean keepInList) {
		try {
			sAgent.subscribe(uri, keepInList);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static synchronized int publishMyPresence(int status, int mood, String note) {
		try {
			sAgent.publish(status, note);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Sends a request (INFO unless methodName names another) inside the call when callId >= 0; otherwise an INFO
	 * outside any call, to the address given as id.
	 */
	public static synchronized int sendInfo(int callId, String contentType, String content, String methodName,
			String id, String cseq) {
		if (sAgent == null || (callId < 0 ? id == null : call(callId) == null)) {
			return -1;
		}
		try {
			if (callId >= 0) {
				sAgent.inDialog(call(callId), methodName == null ? Request.INFO : methodName, contentType, content);
			} else {
				sAgent.sendInfo(id, contentType, content);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Sends a MESSAGE from the account; the delivery result comes through messageSendStatusReceivedCallback. */
	public static synchronized int sendSMS(int slot, String to, String from, String content, String contentType,
			String id, String port) {
		if (sAgent == null) {
			return -1;
		}
		try {
			sAgent.sendMessage(to, contentType == null ? "text/plain" : contentType, content);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int sendPresenceSubscribeRequestResponse(int aid, String uri, boolean accept) {
		// The server's presence agent authorizes subscriptions; there is nothing to answer here.
		return 0;
	}

	public static int setPresencePublish(boolean enable) {
		return 0;
	}

	public static void setIceEnabled(boolean enable) {
	}

	public static void setTurnServer(boolean enabled, String server, String username, String password, String realm) {
	}

	public static void setStunServer(String server) {
	}

	public static void setOutboundProxy(String proxy) {
	}

	public static void setUserAgent(String ua) {
	}

	public static void setTransportSecurity(int transport, int disableTrustVerification, String caRootFilePath) {
	}

	public static void setCodecPriority(String codecName, int samplingRate, int priority) {
	}

	public static void setTunnelIP(String tunnelIP) {
	}

	public static void setTunnelPort(int port) {
	}

	public static void setTunnelAddresses(String imsTunnelIP, int imsTunnelPort, String inviteTunnelIP,
			int inviteTunnelPort, String registerTunnelIP, int regsiterTunnelPort) {
	}

	public static int rlmiSubscribeToList(int accountId, String uri) {
		return -1;
	}

	public static int rlmiUnsubscribeFromList(int accountId, String uri) {
		return -1;
	}

	// Calls. Their SDP comes from the app's SipRTCClient, as the native stack fetches it.

	private static SipUserAgent.Call call(int callId) {
		return sAgent == null ? null : sAgent.getCall(callId);
	}

	private static Object rtcClient() throws Exception {
		Class<?> c = Class.forName("com.jalvatra.calling.SipRTCClient", true, SipEngine.class.getClassLoader());
		Method getClient = c.getDeclaredMethod("getClient");
		getClient.setAccessible(true);
		return getClient.invoke(null);
	}

	/** The app's local SDP (SipRTCClient.getLocalSdp() waits for a newer one up to 3 s); null without one. */
	private static String localSdp() {
		try {
			Object client = rtcClient();
			if (client == null) {
				return null;
			}
			Method m = client.getClass().getDeclaredMethod("getLocalSdp");
			m.setAccessible(true);
			SessionDescriptionParser sdp = (SessionDescriptionParser) m.invoke(client);
			return sdp == null ? null : sdp.getModifiedDescription().description;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void remoteSdp(int callId, String sdp, int type) {
		try {
			Object client = rtcClient();
			if (client != null) {
				Method m = client.getClass().getDeclaredMethod("setRemoteSdp", int.class, String.class, int.class);
				m.setAccessible(true);
				m.invoke(client, callId, sdp, type);
			}
		} catch (ClassNotFoundException e) {
			// No call screen in the build: nobody takes the SDP.
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean hasVideo(String sdp) {
		return sdp != null && sdp.matches("(?s).*m=video [1-9].*");
	}

	public static void addToConference(int callId) {
		// Media is not carried, so there is no audio to mix.
	}

	public static void removeFromConference(int callId) {
	}

	public static synchronized int[] getCalls() {
		if (sAgent == null) {
			return new int[0];
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (SipUserAgent.Call c : sAgent.getCalls()) {
			if (c.state != 6) {
				ids.add(c.id);
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	/** The last connected call still going on, or -1. */
	public static synchronized int getCurrentCall() {
		int current = -1;
		for (int id : getCalls()) {
			if (call(id).state == 5) {
				current = id;
			}
		}
		return current;
	}

	public static synchronized int makeCall(int aid, String dest, boolean withVideo, boolean secure) {
		if (sAgent == null) {
			return -1;
		}
		try {
			return sAgent.invite(dest, localSdp()).id;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Calls the parking user with the Replaces header that names the parked call it takes over. */
	public static synchronized int makeCallToParking(int aid, String uri, boolean withVideo, String accessCode) {
		if (sAgent == null) {
			return -1;
		}
		try {
			return sAgent.invite(uri, localSdp(), accessCode).id;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static synchronized int answerCall(int callId, int code, boolean withVideo) {
		SipUserAgent.Call c = call(callId);
		if (c == null || !c.incoming) {
			return -1;
		}
		try {
			sAgent.answer(c, code, code / 100 == 2 ? localSdp() : null);
			return callId;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static synchronized int hangupCall(int callId) {
		SipUserAgent.Call c = call(callId);
		if (c == null) {
			return -1;
		}
		try {
			sAgent.hangup(c);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Asks the other party to call the destination instead (REFER). */
	public static synchronized int transferCall(int callId, String destination) {
		SipUserAgent.Call c = call(callId);
		if (c == null) {
			return -1;
		}
		try {
			sAgent.refer(c, destination);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Asks the other party of the first call to call the other party of the second. */
	public static synchronized int transferCalls(int callId1, int callId2) {
		SipUserAgent.Call second = call(callId2);
		return second == null ? -1 : transferCall(callId1, second.remote);
	}

	public static synchronized String getCallInfo(int callId) {
		SipUserAgent.Call c = call(callId);
		return c == null ? null : c.remote + " state " + c.state + " code " + c.lastCode;
	}

	public static synchronized String getCallLocalSDP(int callId) {
		SipUserAgent.Call c = call(callId);
		return c == null ? null : c.localSdp;
	}

	public static synchronized String getCallRemoteSDP(int callId) {
		SipUserAgent.Call c = call(callId);
		return c == null ? null : c.remoteSdp;
	}

	/** Sends the digits inside the call as INFO (application/dtmf-relay). */
	public static synchronized int dialDTMF(int callId, String digits, int duration) {
		SipUserAgent.Call c = call(callId);
		if (c == null) {
			return -1;
		}
		try {
			for (char digit : digits.toCharArray()) {
				sAgent.inDialog(c, Request.INFO, "application/dtmf-relay", "Signal=" + digit + "\r\nDuration=" + duration + "\r\n");
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Offers the app's new local SDP (its hold or video change) in a re-INVITE. */
	public static synchronized int setCallHold(int callId, boolean hold) {
		SipUserAgent.Call c = call(callId);
		if (c == null) {
			return -1;
		}
		try {
			sAgent.reinvite(c, localSdp());
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static synchronized int setCallVideo(int callId, boolean video) {
		return setCallHold(callId, false);
	}

	public static boolean isCallAllowed(int callId) {
		SipUserAgent.Call c = call(callId);
		return c != null && c.state != 6;
	}

	/** The offer of the incoming call, for the answer the app is about to make. */
	public static String onIncomingUiConnected(int callId) {
		SipUserAgent.Call c = call(callId);
		return c == null ? null : c.remoteSdp;
	}

	public static void onLocalAnswerReady(int callId) {
		// answerCall fetches the answer itself.
	}
}
