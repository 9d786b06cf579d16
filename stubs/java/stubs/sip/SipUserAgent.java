/*
 * Stand-in part of the native PJSIP stack: a SIP user agent on JAIN-SIP over UDP on 127.0.0.1. It registers
 * with digest authentication (and answers its proxy's challenge to a call the same way) and sends and receives
 * MESSAGE, INFO, PUBLISH, SUBSCRIBE and NOTIFY through its server. SipEngine drives one for the app; a test can
 * run a second one as the other party. Events reach the protected on* methods, which a subclass overrides; the
 * default keeps the received requests in a queue.
 */
package stubs.sip;

import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipUserAgent implements SipListener {

	private static final AtomicInteger sStacks = new AtomicInteger();

	protected final String mUser;
	protected final String mDomain;
	private final String mPassword;
	private final SipStack mStack;
	private final SipProvider mProvider;
	private final int mPort;
	protected final AddressFactory mAddresses;
	protected final HeaderFactory mHeaders;
	protected final MessageFactory mMessages;
	private final AtomicInteger mCSeq = new AtomicInteger(1);
	private final String mRegisterCallId;
	/** Requests that reached the default on* methods, for a test playing the other party. */
	public final BlockingQueue<Request> received = new LinkedBlockingQueue<Request>();
	/** Final responses to this agent's requests, in arrival order. */
	public final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
	/** The name in the From header of this agent's requests, as a phone's account gives it; none unless set. */
	public volatile String displayName;

	/**
	 * @param domain host[:port] of the server, which is also the domain of the addresses.
	 */
	public SipUserAgent(String user, String password, String domain) throws Exception {
		mUser = user;
		mPassword = password;
		mDomain = domain;
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "ua-" + user + "-" + sStacks.incrementAndGet());
		p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		mStack = factory.createSipStack(p);
		mPort = freePort();
		ListeningPoint lp = mStack.createListeningPoint("127.0.0.1", mPort, ListeningPoint.UDP);
		mProvider = mStack.createSipProvider(lp);
		mProvider.addSipListener(this);
		mAddresses = factory.createAddressFactory();
		mHeaders = factory.createHeaderFactory();
		mMessages = factory.createMessageFactory();
		mRegisterCallId = mProvider.getNewCallId().getCallId();
	}

	static int freePort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public String getAddress() {
		return "sip:" + mUser + "@" + mDomain;
	}

	public void close() {
		mStack.stop();
	}

	/** Sends REGISTER; expires 0 removes the binding. The result reaches onRegistration. */
	public void register(int expires) throws Exception {
		Request r = request(Request.REGISTER, "sip:" + mDomain, getAddress(), mRegisterCallId);
		r.addHeader(mHeaders.createExpiresHeader(expires));
		send(r);
	}

	public void sendMessage(String to, String contentType, String body) throws Exception {
		send(withBody(request(Request.MESSAGE, to, to, null), contentType, body));
	}

	public void sendInfo(String to, String contentType, String body) throws Exception {
		send(withBody(request(Request.INFO, to, to, null), contentType, body));
	}

	/** Publishes this agent's presence: status as in Pidf, with a note. */
	public void publish(int status, String note) throws Exception {
		Request r = request(Request.PUBLISH, getAddress(), getAddress(), null);
		r.addHeader(mHeaders.createEventHeader("presence"));
		r.addHeader(mHeaders.createExpiresHeader(3600));
		send(withBody(r, "application/pidf+xml", Pidf.build(getAddress(), status, note)));
	}

	/** Subscribes to the presence of the given address; unsubscribes when keep is false. */
	public void subscribe(String to, boolean keep) throws Exception {
		Request r = request(Request.SUBSCRIBE, to, to, null);
		r.addHeader(mHeaders.createEventHeader("presence"));
		r.addHeader(mHeaders.createExpiresHeader(keep ? 3600 : 0));
		send(r);
	}

	protected Request request(String method, String requestUri, String to, String callId) throws Exception {
		SipURI from = (SipURI) mAddresses.createURI(getAddress());
		Address fromAddress = mAddresses.createAddress(from);
		if (displayName != null) {
			fromAddress.setDisplayName(displayName);
		}
		FromHeader fromHeader = mHeaders.createFromHeader(fromAddress, Long.toHexString(System.nanoTime()));
		Address toAddress = mAddresses.createAddress(to);
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, null));
		CallIdHeader id = callId == null ? mProvider.getNewCallId() : mHeaders.createCallIdHeader(callId);
		CSeqHeader cseq = mHeaders.createCSeqHeader((long) mCSeq.getAndIncrement(), method);
		Request r = mMessages.createRequest(mAddresses.createURI(requestUri), method, id, cseq, fromHeader,
				mHeaders.createToHeader(toAddress, null), via, mHeaders.createMaxForwardsHeader(70));
		r.addHeader(contact());
		return r;
	}

	protected Request withBody(Request r, String contentType, String body) throws Exception {
		String[] type = contentType.split("/", 2);
		r.setContent(body.getBytes("UTF-8"), mHeaders.createContentTypeHeader(type[0], type[1]));
		return r;
	}

	protected void send(Request r) throws Exception {
		// The addresses are in the server's domain, so every request goes to the server.
		ClientTransaction ct = mProvider.getNewClientTransaction(r);
		ct.sendRequest();
	}

	@Override
	public void processResponse(ResponseEvent evt) {
		Response response = evt.getResponse();
		int code = response.getStatusCode();
		ClientTransaction ct = evt.getClientTransaction();
		if (ct != null && ct.getApplicationData() instanceof Call) {
			inviteResponse((Call) ct.getApplicationData(), response);
			return;
		}
		if (code < 200) {
			return;
		}
		try {
			if (code == 401 && ct != null && ct.getRequest().getHeader(AuthorizationHeader.NAME) == null) {
				// Answers the challenge once; a second challenge or a 403 is the final result.
				mProvider.getNewClientTransaction(authorized(ct.getRequest(), response)).sendRequest();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
		if (Request.REGISTER.equals(method)) {
			onRegistration(code, response.getReasonPhrase());
		} else if (Request.MESSAGE.equals(method) && ct != null) {
			onMessageStatus(ct.getRequest(), response);
		}
		responses.add(response);
	}

	@Override
	public void processRequest(RequestEvent evt) {
		Request r = evt.getRequest();
		String method = r.getMethod();
		try {
			ServerTransaction st = evt.getServerTransaction();
			if (st == null && !Request.ACK.equals(method)) {
				st = mProvider.getNewServerTransaction(r);
			}
			if (callRequest(r, st)) {
				return;
			}
			st.sendResponse(mMessages.createResponse(Response.OK, r));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI().toString();
		String body = text(r);
		if (Request.MESSAGE.equals(method)) {
			ContentTypeHeader type = (ContentTypeHeader) r.getHeader(ContentTypeHeader.NAME);
			onMessage(r, from, type == null ? "text/plain" : type.getContentType() + "/" + type.getContentSubType(), body);
		} else if (Request.INFO.equals(method)) {
			onInfo(r);
		} else if (Request.NOTIFY.equals(method)) {
			EventHeader event = (EventHeader) r.getHeader(EventHeader.NAME);
			if (event != null && "message-summary".equals(event.getEventType())) {
				onMwi(from, body);
			} else if (event != null && "presence".equals(event.getEventType()) && body.length() > 0) {
				Pidf pidf = Pidf.parse(body);
				onPresence(pidf.entity != null ? pidf.entity : from, pidf.status, pidf.note);
			}
		} else {
			received.add(r);
		}
	}

	static String text(javax.sip.message.Message r) {
		byte[] raw = r.getRawContent();
		try {
			return raw == null ? "" : new String(raw, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	protected void onRegistration(int code, String reason) {
	}

	protected void onMessageStatus(Request message, Response response) {
	}

	protected void onMessage(Request r, String from, String contentType, String body) {
		received.add(r);
	}

	protected void onInfo(Request r) {
		received.add(r);
	}

	protected void onMwi(String from, String body) {
	}

	protected void onPresence(String uri, int status, String note) {
	}

	/** Waits for the next received request of the given method. */
	public Request awaitRequest(String method, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Request r;
		while ((r = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (r.getMethod().equals(method)) {
				return r;
			}
		}
		return null;
	}


	// Calls. States as the native stack numbers them: 1 calling, 2 incoming, 3 early, 4 connecting,
	// 5 confirmed, 6 disconnected. SDP types: 0 offer, 1 provisional answer, 2 answer.

	/** One call of this agent. */
	public static class Call {
		public final int id;
		public final boolean incoming;
		public final String remote;
		public volatile int state;
		public volatile int lastCode;
		public volatile String localSdp;
		public volatile String remoteSdp;
		Dialog dialog;
		ClientTransaction invite;
		ServerTransaction incomingInvite;
		String tag;

		Call(int id, boolean incoming, String remote) {
			this.id = id;
			this.incoming = incoming;
			this.remote = remote;
		}
	}

	private final AtomicInteger mCallIds = new AtomicInteger();
	private final Map<Integer, Call> mCalls = new ConcurrentHashMap<Integer, Call>();
	/** Incoming calls, for a test playing the other party. */
	public final BlockingQueue<Call> incomingCalls = new LinkedBlockingQueue<Call>();

	public Call getCall(int id) {
		return mCalls.get(id);
	}

	public Collection<Call> getCalls() {
		return mCalls.values();
	}

	/** Calls the address with the SDP offer (none when null). */
	public Call invite(String to, String sdp) throws Exception {
		return invite(to, sdp, null);
	}

	/** As invite(to, sdp), taking over the call the Replaces header value (RFC 3891) names. */
	public Call invite(String to, String sdp, String replaces) throws Exception {
		Request r = request(Request.INVITE, to, to, null);
		if (replaces != null && replaces.length() > 0) {
			r.addHeader(mHeaders.createHeader("Replaces", replaces));
		}
		if (sdp != null) {
			withBody(r, "application/sdp", sdp);
		}
		Call c = new Call(mCallIds.getAndIncrement(), false, to);
		c.localSdp = sdp;
		c.invite = mProvider.getNewClientTransaction(r);
		c.invite.setApplicationData(c);
		c.dialog = mProvider.getNewDialog(c.invite);
		mCalls.put(c.id, c);
		setState(c, 1, 0);
		c.invite.sendRequest();
		return c;
	}

	/** Answers an incoming call: 180 rings, 2xx accepts with the SDP answer, other codes refuse. */
	public void answer(Call c, int code, String sdp) throws Exception {
		Response response = mMessages.createResponse(code, c.incomingInvite.getRequest());
		((ToHeader) response.getHeader(ToHeader.NAME)).setTag(c.tag);
		response.addHeader(contact());
		if (code / 100 == 2 && sdp != null) {
			c.localSdp = sdp;
			response.setContent(sdp, mHeaders.createContentTypeHeader("application", "sdp"));
		}
		c.incomingInvite.sendResponse(response);
		setState(c, code < 200 ? 2 : code < 300 ? 4 : 6, code);
	}

	/** Ends the call: BYE once answered, CANCEL while an outgoing call rings, 603 for an unanswered incoming one. */
	public void hangup(Call c) throws Exception {
		if (c.state == 6) {
			return;
		}
		if (c.state >= 4) {
			inDialog(c, Request.BYE, null, null);
		} else if (!c.incoming) {
			mProvider.getNewClientTransaction(c.invite.createCancel()).sendRequest();
		} else {
			answer(c, Response.DECLINE, null);
			return;
		}
		setState(c, 6, 0);
	}

	/** Offers new SDP in the call (hold, video on or off). */
	public void reinvite(Call c, String sdp) throws Exception {
		c.localSdp = sdp;
		inDialog(c, Request.INVITE, "application/sdp", sdp);
	}

	/** Asks the other party to call the target instead (REFER). */
	public void refer(Call c, String target) throws Exception {
		Request r = c.dialog.createRequest(Request.REFER);
		r.addHeader(mHeaders.createReferToHeader(mAddresses.createAddress(target)));
		// a target refresh: the other party's later requests (its BYE) go to this contact, which names the user
		r.setHeader(contact());
		c.dialog.sendRequest(mProvider.getNewClientTransaction(r));
	}

	/** Sends a request inside the call: INFO, REFER... */
	public void inDialog(Call c, String method, String contentType, String body) throws Exception {
		Request r = c.dialog.createRequest(method);
		if (body != null) {
			withBody(r, contentType, body);
		}
		if (Request.INVITE.equals(method)) {
			r.setHeader(contact());
		}
		ClientTransaction ct = mProvider.getNewClientTransaction(r);
		if (Request.INVITE.equals(method)) {
			ct.setApplicationData(c);
		}
		c.dialog.sendRequest(ct);
	}

	private ContactHeader contact() throws Exception {
		return mHeaders.createContactHeader(mAddresses.createAddress(mAddresses.createSipURI(mUser, "127.0.0.1:" + mPort)));
	}

	private void setState(Call c, int state, int code) {
		c.state = state;
		c.lastCode = code;
		onCallState(c);
	}

	private void inviteResponse(Call c, Response response) {
		int code = response.getStatusCode();
		String sdp = response.getRawContent() == null ? null : text(response);
		try {
			if (code == Response.PROXY_AUTHENTICATION_REQUIRED && c.invite.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
				// Answers the proxy's challenge once, as the same call; a 403 then ends it.
				c.invite = mProvider.getNewClientTransaction(authorized(c.invite.getRequest(), response));
				c.invite.setApplicationData(c);
				c.dialog = mProvider.getNewDialog(c.invite);
				c.invite.sendRequest();
				return;
			}
			if (code < 200) {
				if (code > 100 && c.state < 3) {
					if (sdp != null) {
						c.remoteSdp = sdp;
						onRemoteSdp(c, sdp, 1);
					}
					setState(c, 3, code);
				}
			} else if (code < 300) {
				Dialog d = c.dialog;
				d.sendAck(d.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
				if (sdp != null) {
					c.remoteSdp = sdp;
					onRemoteSdp(c, sdp, 2);
				}
				if (c.state < 5) {
					setState(c, 5, code);
				}
			} else if (c.state < 5) {
				setState(c, 6, code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Handles the requests of calls; false for any other request. */
	private boolean callRequest(Request r, ServerTransaction st) throws Exception {
		String method = r.getMethod();
		Call c = null;
		for (Call x : mCalls.values()) {
			if (x.dialog != null && x.dialog.getCallId().getCallId().equals(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId())) {
				c = x;
			}
		}
		if (Request.INVITE.equals(method) && c == null) {
			String from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI().toString();
			c = new Call(mCallIds.getAndIncrement(), true, from);
			c.incomingInvite = st;
			c.dialog = mProvider.getNewDialog(st);
			c.tag = Long.toHexString(System.nanoTime());
			c.remoteSdp = r.getRawContent() == null ? null : text(r);
			mCalls.put(c.id, c);
			answer(c, Response.RINGING, null);
			onIncomingCall(c);
		} else if (Request.INVITE.equals(method)) {
			c.remoteSdp = text(r);
			onRemoteSdp(c, c.remoteSdp, 0);
			Response ok = mMessages.createResponse(Response.OK, r);
			ok.addHeader(contact());
			String answer = localAnswer(c);
			if (answer != null) {
				c.localSdp = answer;
				ok.setContent(answer, mHeaders.createContentTypeHeader("application", "sdp"));
			}
			st.sendResponse(ok);
		} else if (Request.ACK.equals(method)) {
			if (c != null && c.state == 4) {
				setState(c, 5, 0);
			}
		} else if (Request.BYE.equals(method) && c != null) {
			st.sendResponse(mMessages.createResponse(Response.OK, r));
			setState(c, 6, 0);
		} else if (Request.REFER.equals(method) && c != null) {
			st.sendResponse(mMessages.createResponse(Response.ACCEPTED, r));
			received.add(r);
		} else if (Request.CANCEL.equals(method)) {
			st.sendResponse(mMessages.createResponse(Response.OK, r));
			if (c != null && c.state < 4) {
				c.incomingInvite.sendResponse(mMessages.createResponse(Response.REQUEST_TERMINATED, c.incomingInvite.getRequest()));
				setState(c, 6, Response.REQUEST_TERMINATED);
			}
		} else {
			return false;
		}
		return true;
	}

	protected void onIncomingCall(Call c) {
		incomingCalls.add(c);
	}

	protected void onCallState(Call c) {
	}

	protected void onRemoteSdp(Call c, String sdp, int type) {
	}

	/**
	 * The SDP answering a new offer in the call; by default the last local SDP, as a new version
	 * (o= version + 1) whose direction mirrors the offer's (sendonly is answered recvonly...).
	 */
	protected String localAnswer(Call c) {
		if (c.localSdp == null) {
			return null;
		}
		String offer = c.remoteSdp;
		String direction = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=recvonly") ? "sendonly"
				: offer.contains("a=inactive") ? "inactive" : "sendrecv";
		Matcher origin = Pattern.compile("(?m)^(o=\\S+ \\S+ )(\\d+)").matcher(c.localSdp);
		String sdp = origin.find() ? origin.replaceFirst("$1" + (Long.parseLong(origin.group(2)) + 1)) : c.localSdp;
		return sdp.replaceAll("a=(sendrecv|sendonly|recvonly|inactive)", "a=" + direction);
	}

	@Override
	public void processTimeout(TimeoutEvent evt) {
		if (!evt.isServerTransaction()) {
			Request r = evt.getClientTransaction().getRequest();
			if (Request.REGISTER.equals(r.getMethod())) {
				onRegistration(Response.REQUEST_TIMEOUT, "Request Timeout");
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent evt) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent evt) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent evt) {
	}

	/** The challenged request again, with a new CSeq and branch and the digest answer (RFC 2617, no qop); a 407 is a proxy's. */
	private Request authorized(Request challenged, Response challenge) throws Exception {
		boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
		WWWAuthenticateHeader c = (WWWAuthenticateHeader) challenge.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
		Request r = (Request) challenged.clone();
		r.removeHeader(ViaHeader.NAME);
		r.addHeader(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, null));
		r.setHeader(mHeaders.createCSeqHeader((long) mCSeq.getAndIncrement(), r.getMethod()));
		String uri = r.getRequestURI().toString();
		String ha1 = md5(mUser + ":" + c.getRealm() + ":" + mPassword);
		String ha2 = md5(r.getMethod() + ":" + uri);
		AuthorizationHeader a = proxy ? mHeaders.createProxyAuthorizationHeader("Digest") : mHeaders.createAuthorizationHeader("Digest");
		a.setUsername(mUser);
		a.setRealm(c.getRealm());
		a.setNonce(c.getNonce());
		a.setURI(r.getRequestURI());
		a.setAlgorithm("MD5");
		a.setResponse(md5(ha1 + ":" + c.getNonce() + ":" + ha2));
		r.addHeader(a);
		return r;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder b = new StringBuilder();
		for (byte x : d) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}
}
