/*
 * Replacement for the provider's SIP server, on JAIN-SIP over UDP on 127.0.0.1: a registrar that checks
 * digest credentials against the accounts it is given, a stateful proxy that relays requests (MESSAGE, INFO,
 * calls, whose callers it challenges for the same credentials) to the registered contact of the addressee, a presence agent (PUBLISH, SUBSCRIBE, NOTIFY) and the
 * voicemail box that tells a user of new messages (MWI NOTIFY, RFC 3842). MESSAGEs to a group chat go to the
 * rooms it is given (the web API replacement's group chats), which send the members theirs through sendMessage.
 * It tells its call log (the web API replacement's history) of each call that ended: its length once
 * answered and BYE'd (it record-routes calls, so the BYE comes its way), 0 when it got no answer.
 * A user's call to the voicemail box (950msg<id>) is answered for a voicemail the user has (one its Voicemails,
 * the web API replacement's history, holds, or one depositVoicemail left, numbered from 1), else 404.
 */
package stubs.sip;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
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
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class LoopbackSipServer implements SipListener {

	/** Looks up the password of an account; null when there is no such account. */
	public interface Accounts {
		String password(String user);
	}

	/** Told of each MESSAGE the server takes, delivered or not (the web API replacement's history). */
	public interface MessageLog {
		void message(String from, String to, String body);
	}

	/**
	 * Takes a MESSAGE addressed to a group chat, and the calls to its conference room (INVITE to join,
	 * BYE to leave); false when the addressee is no group or room.
	 */
	public interface Rooms {
		boolean message(String from, String to, String body);

		boolean call(String from, String room, boolean join);
	}

	/** Tells whether the user has the voicemail of this id (the web API replacement's history). */
	public interface Voicemails {
		boolean has(String user, String id);
	}

	/** the user part of a call to the voicemail box, before the voicemail's id */
	private static final String VOICEMAIL_BOX = "950msg";

	/** what a conference room or the voicemail box answers to an offer: audio (no media flows here) */
	private static final String ROOM_SDP = "v=0\r\no=room 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40002 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";

	/** Told of each call that ended: how long it was answered (0: not answered). */
	public interface CallLog {
		void call(String from, String to, int seconds);
	}

	private static final AtomicInteger sStacks = new AtomicInteger();

	private final Accounts mAccounts;
	private final SipStack mStack;
	private final SipProvider mProvider;
	private final int mPort;
	private final AddressFactory mAddresses;
	private final HeaderFactory mHeaders;
	private final MessageFactory mMessages;
	private final Map<String, Binding> mBindings = new ConcurrentHashMap<String, Binding>();
	private final Set<String> mNonces = ConcurrentHashMap.newKeySet();
	private final Map<String, String> mPresence = new ConcurrentHashMap<String, String>();
	private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<Subscription>();
	private final Map<String, ClientTransaction> mInvites = new ConcurrentHashMap<String, ClientTransaction>();
	private final Map<String, Integer> mVoicemails = new ConcurrentHashMap<String, Integer>();
	private volatile MessageLog mMessageLog;
	private volatile Rooms mRooms;
	private volatile CallLog mCallLog;
	private volatile Voicemails mVoicemailBox;
	/** Call-ID -> caller, callee and the time it was answered (0 while it rings) */
	private final Map<String, Object[]> mCalls = new ConcurrentHashMap<String, Object[]>();

	private static class Binding {
		URI contact;
		long expires;
	}

	private static class Subscription {
		String presentity;
		URI contact;
		String callId;
		Address subscriber;
		String subscriberTag;
		Address notifier;
		String tag;
		long cseq = 1;
	}

	public LoopbackSipServer(Accounts accounts) throws Exception {
		mAccounts = accounts;
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "server-" + sStacks.incrementAndGet());
		p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		mStack = factory.createSipStack(p);
		mPort = SipUserAgent.freePort();
		ListeningPoint lp = mStack.createListeningPoint("127.0.0.1", mPort, ListeningPoint.UDP);
		mProvider = mStack.createSipProvider(lp);
		mProvider.addSipListener(this);
		mAddresses = factory.createAddressFactory();
		mHeaders = factory.createHeaderFactory();
		mMessages = factory.createMessageFactory();
	}

	public void setMessageLog(MessageLog log) {
		mMessageLog = log;
	}

	public void setRooms(Rooms rooms) {
		mRooms = rooms;
	}

	/** Sends the user's registered agent a MESSAGE from another user; false when it is not registered. */
	public boolean sendMessage(String from, String to, String body) throws Exception {
		Binding b = binding(to);
		if (b == null) {
			return false;
		}
		Request m = request(b.contact, Request.MESSAGE, mProvider.getNewCallId(), 1,
				mAddresses.createAddress("sip:" + from + "@" + getDomain()), tag(),
				mAddresses.createAddress("sip:" + to + "@" + getDomain()), null);
		m.setContent(body, mHeaders.createContentTypeHeader("text", "plain"));
		mProvider.getNewClientTransaction(m).sendRequest();
		return true;
	}

	public void setCallLog(CallLog log) {
		mCallLog = log;
	}

	public void setVoicemails(Voicemails voicemails) {
		mVoicemailBox = voicemails;
	}

	/** host:port of this server; the SIP domain of its users. */
	public String getDomain() {
		return "127.0.0.1:" + mPort;
	}

	public void close() {
		mStack.stop();
	}

	/** Leaves a new voicemail for the user and tells the user's registered agent the new count. */
	public void depositVoicemail(String user) throws Exception {
		Integer count = mVoicemails.get(user);
		count = count == null ? 1 : count + 1;
		mVoicemails.put(user, count);
		Binding b = binding(user);
		if (b == null) {
			return;
		}
		Request n = request(b.contact, Request.NOTIFY, mProvider.getNewCallId(), 1,
				mAddresses.createAddress("sip:voicemail@" + getDomain()), tag(),
				mAddresses.createAddress("sip:" + user + "@" + getDomain()), null);
		n.addHeader(mHeaders.createEventHeader("message-summary"));
		n.addHeader(mHeaders.createSubscriptionStateHeader("active"));
		n.setContent("Messages-Waiting: yes\r\nVoice-Message: " + count + "/0\r\n",
				mHeaders.createContentTypeHeader("application", "simple-message-summary"));
		mProvider.getNewClientTransaction(n).sendRequest();
	}

	@Override
	public void processRequest(RequestEvent evt) {
		Request r = evt.getRequest();
		try {
			ServerTransaction st = evt.getServerTransaction();
			if (st == null && !Request.ACK.equals(r.getMethod())) {
				st = mProvider.getNewServerTransaction(r);
			}
			String method = r.getMethod();
			if (Request.REGISTER.equals(method)) {
				register(st, r);
			} else if (Request.PUBLISH.equals(method)) {
				publish(st, r);
			} else if (Request.SUBSCRIBE.equals(method)) {
				subscribe(st, r);
			} else if (Request.ACK.equals(method)) {
				forwardStateless(r);
			} else if (Request.CANCEL.equals(method)) {
				cancel(st, r);
			} else {
				forward(st, r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void register(ServerTransaction st, Request r) throws Exception {
		String user = user(((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI());
		String password = user == null ? null : mAccounts.password(user);
		AuthorizationHeader auth = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
		if (password == null) {
			st.sendResponse(mMessages.createResponse(Response.NOT_FOUND, r));
			return;
		}
		if (auth == null) {
			challenge(st, r, false);
			return;
		}
		if (!authorized(r, auth, user, password)) {
			st.sendResponse(mMessages.createResponse(Response.FORBIDDEN, r));
			return;
		}
		ExpiresHeader expiresHeader = r.getExpires();
		int expires = expiresHeader == null ? 3600 : expiresHeader.getExpires();
		ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
		if (expires == 0) {
			mBindings.remove(user);
		} else if (contact != null) {
			Binding b = new Binding();
			b.contact = contact.getAddress().getURI();
			b.expires = System.currentTimeMillis() + expires * 1000L;
			mBindings.put(user, b);
		}
		Response ok = mMessages.createResponse(Response.OK, r);
		if (contact != null && expires > 0) {
			ok.addHeader(contact);
		}
		ok.addHeader(mHeaders.createExpiresHeader(expires));
		st.sendResponse(ok);
	}

	/** Asks for digest credentials: the registrar's 401, or a proxy's 407 to a new call. */
	private void challenge(ServerTransaction st, Request r, boolean proxy) throws Exception {
		Response challenge = mMessages.createResponse(proxy ? Response.PROXY_AUTHENTICATION_REQUIRED : Response.UNAUTHORIZED, r);
		String nonce = UUID.randomUUID().toString().replace("-", "");
		mNonces.add(nonce);
		WWWAuthenticateHeader h = proxy ? mHeaders.createProxyAuthenticateHeader("Digest") : mHeaders.createWWWAuthenticateHeader("Digest");
		h.setRealm(getDomain());
		h.setNonce(nonce);
		h.setAlgorithm("MD5");
		challenge.addHeader(h);
		st.sendResponse(challenge);
	}

	/** A new call's caller must prove who he is (RFC 3261 22.3): 407 asks for credentials, 403 refuses wrong ones. */
	private boolean callerAuthorized(ServerTransaction st, Request r) throws Exception {
		String user = user(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI());
		String password = user == null ? null : mAccounts.password(user);
		AuthorizationHeader auth = (AuthorizationHeader) r.getHeader(ProxyAuthorizationHeader.NAME);
		if (auth == null) {
			challenge(st, r, true);
		} else if (password == null || !authorized(r, auth, user, password)) {
			st.sendResponse(mMessages.createResponse(Response.FORBIDDEN, r));
		} else {
			return true;
		}
		return false;
	}

	private boolean authorized(Request r, AuthorizationHeader a, String user, String password) throws Exception {
		if (!user.equals(a.getUsername()) || !mNonces.contains(a.getNonce())) {
			return false;
		}
		String ha1 = SipUserAgent.md5(a.getUsername() + ":" + a.getRealm() + ":" + password);
		String ha2 = SipUserAgent.md5(r.getMethod() + ":" + a.getURI());
		String expected = SipUserAgent.md5(ha1 + ":" + a.getNonce() + ":" + ha2);
		return expected.equalsIgnoreCase(a.getResponse());
	}

	private void publish(ServerTransaction st, Request r) throws Exception {
		String user = user(r.getRequestURI());
		ExpiresHeader expires = r.getExpires();
		if (expires != null && expires.getExpires() == 0) {
			mPresence.remove(user);
		} else if (r.getRawContent() != null) {
			mPresence.put(user, SipUserAgent.text(r));
		}
		Response ok = mMessages.createResponse(Response.OK, r);
		ok.addHeader(mHeaders.createHeader("SIP-ETag", tag()));
		st.sendResponse(ok);
		for (Subscription s : mSubscriptions) {
			if (s.presentity.equals(user)) {
				notify(s, true);
			}
		}
	}

	private void subscribe(ServerTransaction st, Request r) throws Exception {
		String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		Subscription s = null;
		for (Subscription x : mSubscriptions) {
			if (x.callId.equals(callId)) {
				s = x;
			}
		}
		if (s == null) {
			s = new Subscription();
			FromHeader from = (FromHeader) r.getHeader(FromHeader.NAME);
			s.presentity = user(r.getRequestURI());
			s.callId = callId;
			s.subscriber = from.getAddress();
			s.subscriberTag = from.getTag();
			s.notifier = ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress();
			s.tag = tag();
		}
		ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
		if (contact != null) {
			s.contact = contact.getAddress().getURI();
		}
		ExpiresHeader expiresHeader = r.getExpires();
		int expires = expiresHeader == null ? 3600 : expiresHeader.getExpires();
		Response ok = mMessages.createResponse(Response.OK, r);
		((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(s.tag);
		ok.addHeader(mHeaders.createExpiresHeader(expires));
		st.sendResponse(ok);
		if (expires == 0) {
			mSubscriptions.remove(s);
		} else if (!mSubscriptions.contains(s)) {
			mSubscriptions.add(s);
		}
		notify(s, expires > 0);
	}

	private void notify(Subscription s, boolean active) throws Exception {
		Request n = request(s.contact, Request.NOTIFY, mHeaders.createCallIdHeader(s.callId), s.cseq++,
				s.notifier, s.tag, s.subscriber, s.subscriberTag);
		n.addHeader(mHeaders.createEventHeader("presence"));
		n.addHeader(mHeaders.createSubscriptionStateHeader(active ? "active" : "terminated"));
		String pidf = mPresence.get(s.presentity);
		if (pidf == null) {
			pidf = Pidf.build(s.notifier.getURI().toString(), 3, "");
		}
		n.setContent(pidf, mHeaders.createContentTypeHeader("application", "pidf+xml"));
		mProvider.getNewClientTransaction(n).sendRequest();
	}

	private Request request(URI target, String method, CallIdHeader callId, long cseq, Address from, String fromTag,
			Address to, String toTag) throws Exception {
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, null));
		Request n = mMessages.createRequest(target, method, callId, mHeaders.createCSeqHeader(cseq, method),
				mHeaders.createFromHeader(from, fromTag), mHeaders.createToHeader(to, toTag), via,
				mHeaders.createMaxForwardsHeader(70));
		n.addHeader(mHeaders.createContactHeader(mAddresses.createAddress("sip:" + getDomain())));
		return n;
	}

	/** Relays the request to the addressee's registered contact and its final response back. */
	private void forward(ServerTransaction st, Request r) throws Exception {
		MessageLog log = mMessageLog;
		if (log != null && Request.MESSAGE.equals(r.getMethod()) && r.getRawContent() != null) {
			log.message(user(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()), user(r.getRequestURI()),
					new String(r.getRawContent(), StandardCharsets.UTF_8));
		}
		Rooms rooms = mRooms;
		boolean invite = Request.INVITE.equals(r.getMethod());
		if (invite && ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() == null && !callerAuthorized(st, r)) {
			return;
		}
		String caller = user(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI());
		String callee = user(r.getRequestURI());
		boolean box = (invite || Request.BYE.equals(r.getMethod())) && callee != null && callee.startsWith(VOICEMAIL_BOX);
		if (box && invite && !hasVoicemail(caller, callee.substring(VOICEMAIL_BOX.length()))) {
			st.sendResponse(mMessages.createResponse(Response.NOT_FOUND, r));
			return;
		}
		if (box || rooms != null && (invite || Request.BYE.equals(r.getMethod())) && rooms.call(caller, callee, invite)) {
			Response ok = mMessages.createResponse(Response.OK, r);
			if (invite) {
				if (((ToHeader) r.getHeader(ToHeader.NAME)).getTag() == null) {
					((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(tag());
				}
				ok.addHeader(mHeaders.createContactHeader(mAddresses.createAddress("sip:" + callee + "@" + getDomain())));
				// each answer of the call is a new version of the room's session description
				ok.setContent(ROOM_SDP.replace("o=room 1 1", "o=room 1 " + ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()),
						mHeaders.createContentTypeHeader("application", "sdp"));
			}
			st.sendResponse(ok);
			return;
		}
		if (rooms != null && Request.MESSAGE.equals(r.getMethod()) && r.getRawContent() != null
				&& rooms.message(user(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()),
						user(r.getRequestURI()), new String(r.getRawContent(), StandardCharsets.UTF_8))) {
			st.sendResponse(mMessages.createResponse(Response.OK, r));
			return;
		}
		Request f = retarget(r);
		if (f == null) {
			String user = user(r.getRequestURI());
			int code = user != null && mAccounts.password(user) != null ? Response.TEMPORARILY_UNAVAILABLE
					: Response.NOT_FOUND;
			st.sendResponse(mMessages.createResponse(code, r));
			return;
		}
		f.addFirst(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, "z9hG4bK" + tag()));
		f.removeFirst(RouteHeader.NAME);
		if (Request.INVITE.equals(r.getMethod()) && ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() == null) {
			// the call's later requests (ACK, BYE) come this way too, so the server sees its end
			f.addFirst(mHeaders.createRecordRouteHeader(mAddresses.createAddress("<sip:" + getDomain() + ";lr>")));
		}
		ClientTransaction ct = mProvider.getNewClientTransaction(f);
		ct.setApplicationData(st);
		String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		if (Request.INVITE.equals(r.getMethod())) {
			mInvites.put(callId, ct);
			mCalls.putIfAbsent(callId, new Object[] {user(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()),
					user(r.getRequestURI()), 0L});
		} else if (Request.BYE.equals(r.getMethod())) {
			endCall(callId, true);
		}
		ct.sendRequest();
	}

	/** Answers the CANCEL and cancels the INVITE relayed for it; the callee's 487 then goes back. */
	private void cancel(ServerTransaction st, Request r) throws Exception {
		st.sendResponse(mMessages.createResponse(Response.OK, r));
		ClientTransaction invite = mInvites.remove(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
		if (invite != null) {
			mProvider.getNewClientTransaction(invite.createCancel()).sendRequest();
		}
	}

	private void endCall(String callId, boolean hungUp) {
		Object[] call = mCalls.remove(callId);
		CallLog log = mCallLog;
		if (call != null && log != null) {
			long answered = (Long) call[2];
			log.call((String) call[0], (String) call[1],
					hungUp && answered > 0 ? (int) Math.max(1, (System.currentTimeMillis() - answered) / 1000) : 0);
		}
	}

	/** whether the user has the voicemail of this id: one of its voicemails, or one of those depositVoicemail left (1, 2...) */
	private boolean hasVoicemail(String user, String id) {
		Voicemails voicemails = mVoicemailBox;
		Integer left = mVoicemails.get(user);
		return voicemails != null && voicemails.has(user, id)
				|| left != null && id.matches("[1-9]\\d{0,8}") && Integer.parseInt(id) <= left;
	}

	private void forwardStateless(Request r) throws Exception {
		Request f = retarget(r);
		if (f != null) {
			f.addFirst(mHeaders.createViaHeader("127.0.0.1", mPort, ListeningPoint.UDP, "z9hG4bK" + tag()));
			f.removeFirst(RouteHeader.NAME);
			mProvider.sendRequest(f);
		}
	}

	/** A copy of the request addressed to the registered contact of its user, or null when there is none. */
	private Request retarget(Request r) throws Exception {
		Binding b = binding(user(r.getRequestURI()));
		if (b == null) {
			return null;
		}
		Request f = (Request) r.clone();
		f.setRequestURI(b.contact);
		MaxForwardsHeader mf = (MaxForwardsHeader) f.getHeader(MaxForwardsHeader.NAME);
		if (mf != null) {
			mf.decrementMaxForwards();
		}
		return f;
	}

	private Binding binding(String user) {
		Binding b = user == null ? null : mBindings.get(user);
		if (b != null && b.expires < System.currentTimeMillis()) {
			mBindings.remove(user);
			return null;
		}
		return b;
	}

	private static String user(URI uri) {
		return uri instanceof SipURI ? ((SipURI) uri).getUser() : null;
	}

	private static String tag() {
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	@Override
	public void processResponse(ResponseEvent evt) {
		ClientTransaction ct = evt.getClientTransaction();
		if (ct == null || !(ct.getApplicationData() instanceof ServerTransaction)) {
			return;
		}
		int code = evt.getResponse().getStatusCode();
		if (code >= 200) {
			mInvites.values().remove(ct);
		}
		String callId = ((CallIdHeader) evt.getResponse().getHeader(CallIdHeader.NAME)).getCallId();
		Object[] call = mCalls.get(callId);
		if (call != null && Request.INVITE.equals(ct.getRequest().getMethod())) {
			if (code >= 300) {
				endCall(callId, false);
			} else if (code >= 200 && (Long) call[2] == 0L) {
				call[2] = System.currentTimeMillis();
			}
		}
		try {
			Response response = (Response) evt.getResponse().clone();
			response.removeFirst(ViaHeader.NAME);
			((ServerTransaction) ct.getApplicationData()).sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void processTimeout(TimeoutEvent evt) {
		if (evt.isServerTransaction() || !(evt.getClientTransaction().getApplicationData() instanceof ServerTransaction)) {
			return;
		}
		ServerTransaction st = (ServerTransaction) evt.getClientTransaction().getApplicationData();
		try {
			st.sendResponse(mMessages.createResponse(Response.REQUEST_TIMEOUT, st.getRequest()));
		} catch (Exception e) {
			e.printStackTrace();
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
}
