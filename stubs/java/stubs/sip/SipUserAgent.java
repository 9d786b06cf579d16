/*
 * Stand-in part of the native PJSIP stack: a SIP user agent on JAIN-SIP over UDP on 127.0.0.1. It registers
 * with digest authentication and sends and receives MESSAGE, INFO, PUBLISH, SUBSCRIBE and NOTIFY through its
 * server. SipEngine drives one for the app; a test can run a second one as the other party. Events reach the
 * protected on* methods, which a subclass overrides; the default keeps the received requests in a queue.
 */
package stubs.sip;

import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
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
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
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
		FromHeader fromHeader = mHeaders.createFromHeader(mAddresses.createAddress(from), Long.toHexString(System.nanoTime()));
		Address toAddress = mAddresses.createAddress(to);
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, null));
		CallIdHeader id = callId == null ? mProvider.getNewCallId() : mHeaders.createCallIdHeader(callId);
		CSeqHeader cseq = mHeaders.createCSeqHeader((long) mCSeq.getAndIncrement(), method);
		Request r = mMessages.createRequest(mAddresses.createURI(requestUri), method, id, cseq, fromHeader,
				mHeaders.createToHeader(toAddress, null), via, mHeaders.createMaxForwardsHeader(70));
		SipURI contact = mAddresses.createSipURI(mUser, "127.0.0.1:" + mPort);
		r.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(contact)));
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
		if (code < 200) {
			return;
		}
		ClientTransaction ct = evt.getClientTransaction();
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
		try {
			ServerTransaction st = evt.getServerTransaction();
			if (st == null) {
				st = mProvider.getNewServerTransaction(r);
			}
			st.sendResponse(mMessages.createResponse(Response.OK, r));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String method = r.getMethod();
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

	static String text(Request r) {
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

	/** The challenged request again, with a new CSeq and branch and the digest answer (RFC 2617, no qop). */
	private Request authorized(Request challenged, Response challenge) throws Exception {
		WWWAuthenticateHeader c = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
		Request r = (Request) challenged.clone();
		r.removeHeader(ViaHeader.NAME);
		r.addHeader(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, null));
		r.setHeader(mHeaders.createCSeqHeader((long) mCSeq.getAndIncrement(), r.getMethod()));
		String uri = r.getRequestURI().toString();
		String ha1 = md5(mUser + ":" + c.getRealm() + ":" + mPassword);
		String ha2 = md5(r.getMethod() + ":" + uri);
		AuthorizationHeader a = mHeaders.createAuthorizationHeader("Digest");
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
