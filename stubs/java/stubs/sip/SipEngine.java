/*
 * Stand-in for the native PJSIP stack: the Java engine behind libpjsipjni (stubs/native/pjsipjni.c), whose
 * JNI functions for PJSIPWrapper's and SipRTCClient's natives forward to the static methods of the same name
 * here. It runs one SipUserAgent for the account and reports back through PJSIPWrapper's private static
 * callbacks, reached by name as the native stack reaches them. Media settings (ICE, TURN, codecs, tunnel,
 * TLS) are taken and ignored: the stand-in carries signalling only, over UDP. Calls are not carried.
 */
package stubs.sip;

import java.lang.reflect.Method;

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

	public static synchronized int release() {
		if (sAgent != null) {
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
	 * Sends an INFO request. Inside a call when callId >= 0 (calls are not carried, so that fails); otherwise
	 * out of dialog to the address given as id.
	 */
	public static synchronized int sendInfo(int callId, String contentType, String content, String methodName,
			String id, String cseq) {
		if (sAgent == null || callId >= 0 || id == null) {
			return -1;
		}
		try {
			sAgent.sendInfo(id, contentType, content);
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

	// Calls: not carried by this stand-in yet; every call operation fails.

	public static void addToConference(int callId) {
	}

	public static void removeFromConference(int callId) {
	}

	public static int[] getCalls() {
		return new int[0];
	}

	public static int getCurrentCall() {
		return -1;
	}

	public static int makeCall(int aid, String dest, boolean withVideo, boolean secure) {
		return -1;
	}

	public static int makeCallToParking(int aid, String uri, boolean withVideo, String accessCode) {
		return -1;
	}

	public static int answerCall(int callId, int code, boolean withVideo) {
		return -1;
	}

	public static int hangupCall(int callId) {
		return -1;
	}

	public static int transferCall(int callId, String destination) {
		return -1;
	}

	public static int transferCalls(int callId1, int callId2) {
		return -1;
	}

	public static String getCallInfo(int callId) {
		return null;
	}

	public static String getCallLocalSDP(int callId) {
		return null;
	}

	public static String getCallRemoteSDP(int callId) {
		return null;
	}

	public static int dialDTMF(int callId, String digits, int duration) {
		return -1;
	}

	public static int setCallHold(int callId, boolean hold) {
		return -1;
	}

	public static int setCallVideo(int callId, boolean video) {
		return -1;
	}

	public static boolean isCallAllowed(int callId) {
		return false;
	}

	public static String onIncomingUiConnected(int callId) {
		return null;
	}

	public static void onLocalAnswerReady(int callId) {
	}
}
