/*
 * Replacement for the provider's web API (the *.ashx endpoints and the provisioning path): a small
 * HTTP server on 127.0.0.1 with real logic, written from the requests the app sends and the replies
 * it parses. It keeps accounts, pending SMS codes and the messages it "sends" (SMS, calls, e-mails)
 * in an outbox that a run can read, as a user reads a phone or a mailbox. The app reaches it through
 * its settings (web_server_url, provisioning_server_url).
 *
 * One handler method per path; later parts of the API add theirs in the constructor.
 * Start: WebApiServer server = WebApiServer.start(); ... server.url() ... server.stop();
 */
package stubs.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WebApiServer {

	/** An account of the service. */
	public static class Account {
		public String login;
		public String password;
		/** the phone number with its country code, digits only */
		public String number = "";
		public String countryCode = "";
		public String countryIso = "";
		public String udid = "";
		/** the user id chosen at a username sign-up */
		public String username = "";
		public String email = "";
		public boolean activated = true;
		String activationToken;
		/** devices logged in by user name and password */
		public int devices;
		public String pushToken = "";
		/** personal details: fn, ln, co, ci, tz, bd, sx, sp */
		public final Map<String, String> details = new HashMap<String, String>();
		/** the numbers of the friends who joined by this account's referral link */
		public final List<String> referees = new ArrayList<String>();
	}

	/** A message the service sent: an SMS, a call or an e-mail. */
	public static class Message {
		public final String to;
		public final String text;

		Message(String to, String text) {
			this.to = to;
			this.text = text;
		}
	}

	/** A request as the handlers see it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final Map<String, String> headers = new HashMap<String, String>();
		/** headers of the reply a handler adds */
		public final Map<String, String> replyHeaders = new HashMap<String, String>();
		public final String body;
		/** the body as it came (an upload's bytes) */
		public byte[] raw;

		Request(String method, String path, Map<String, String> params, String body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	/** Ends a request with an HTTP status other than 200. */
	public static class HttpError extends RuntimeException {
		final int status;

		public HttpError(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}

	public interface Handler {
		String handle(Request request) throws Exception;
	}

	/** A handler whose reply is bytes (a picture). */
	public interface BinaryHandler extends Handler {
		byte[] handleBytes(Request request) throws Exception;

		default String handle(Request request) {
			throw new UnsupportedOperationException();
		}
	}

	private static class Pending {
		String code;
		String udid;
		int attempts;
	}

	static final int MAX_DEVICES = 3;
	static final int MAX_CODES_PER_DEVICE = 5;
	static final int MAX_CODE_ATTEMPTS = 3;

	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final List<Message> outbox = new ArrayList<Message>();
	public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	/** the app versions /hello.ashx answers: below the minimum the app must update, below the current it may */
	public String minimumVersion = "0";
	public String currentVersion = "0";
	public String releaseNotes = "";
	/** web portal sessions by the code their QR shows: the login that confirmed it, "" while none has */
	public final Map<String, String> webSessions = new HashMap<String, String>();
	/** balances, plans and numbers of the accounts */
	public final MoneyApi money = new MoneyApi(this);
	/** phone book matching, user search, block lists */
	public final ContactsApi contacts = new ContactsApi(this);
	/** the message history across devices; the SIP server replacement tells it of each MESSAGE */
	public final HistoryApi history = new HistoryApi(this);
	/** the files sent in messages (pictures, videos, voice messages, documents) */
	public final AttachmentApi attachments = new AttachmentApi(this);
	/** voicemail settings and greetings */
	public final VoicemailApi voicemail = new VoicemailApi(this);
	/** group chats; connect(sip) lets them reach the members */
	public final GroupChatApi groupChats = new GroupChatApi(this);
	private final Map<String, Pending> mPendingCodes = new HashMap<String, Pending>();
	private final Map<String, Integer> mCodesPerDevice = new HashMap<String, Integer>();
	private final Map<String, Account> mProvisioningCodes = new HashMap<String, Account>();
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();
	private final SecureRandom mRandom = new SecureRandom();
	private final HttpServer mServer;
	/** the profile and presence part */
	public final ProfileApi profile;
	private int mNextLogin = 1000001;

	private WebApiServer() throws IOException {
		mHandlers.put("/register.ashx", this::register);
		mHandlers.put("/spn.ashx", this::setPhoneNumber);
		mHandlers.put("/ds.ashx", this::deliveryStatus);
		mHandlers.put("/nc.ashx", this::neverGotCode);
		mHandlers.put("/activate.ashx", this::activate);
		mHandlers.put("/authorize.ashx", this::authorize);
		mHandlers.put("/profile.ashx", this::profile);
		mHandlers.put("/remove.ashx", this::remove);
		mHandlers.put("/pn.ashx", this::pushToken);
		mHandlers.put("/ps/get/p1/", this::provisioning);
		profile = new ProfileApi(this);
		mHandlers.put("/pd.ashx", profile::personalDetails);
		mHandlers.put("/un.ashx", profile::userName);
		mHandlers.put("/up.ashx", profile::userPassword);
		mHandlers.put("/presence", profile::presence);
		mHandlers.put("/avatar", (BinaryHandler) profile::avatar);
		mHandlers.put("/avatar/", (BinaryHandler) profile::avatar);
		mHandlers.put("/balance.ashx", money::balance);
		mHandlers.put("/pl.ashx", money::plans);
		mHandlers.put("/did.ashx", money::dids);
		mHandlers.put("/rates.ashx", money::rates);
		mHandlers.put("/contacts.ashx", contacts::contacts);
		mHandlers.put("/search.ashx", contacts::search);
		mHandlers.put("/block.ashx", contacts::block);
		mHandlers.put("/cs.ashx", contacts::directory);
		mHandlers.put("/ch.ashx", history::changes);
		mHandlers.put("/v2/history/events/flags", history::flags);
		mHandlers.put("/v2/history/events/flags/threads", history::threads);
		mHandlers.put("/history", history::messageInfo);
		mHandlers.put("/gch.ashx", groupChats::request);
		mHandlers.put("/osand/wsOnlineShop.asmx", money::soap);
		mHandlers.put("/access_ani.xml", money::accessNumbers);
		mHandlers.put("/hello.ashx", this::hello);
		mHandlers.put("/api/Qr/send", this::qrSend);
		mHandlers.put("/attachment-chunk", (BinaryHandler) attachments::upload);
		mHandlers.put("/attachment-chunk/", (BinaryHandler) attachments::upload);
		mHandlers.put("/attachment/", (BinaryHandler) attachments::attachment);
		mHandlers.put("/vm.ashx", voicemail::settings);
		mHandlers.put("/voicemail/greeting", (BinaryHandler) voicemail::greeting);
		// the transfer and referral calls' URL is empty: they reach the provisioning base
		mHandlers.put("/", r -> r.body.startsWith("sm=referral&") ? referral(r) : money.jsonRpc(r));

		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	/** starts a server with no accounts on a free port of 127.0.0.1 */
	public static WebApiServer start() {
		try {
			return new WebApiServer();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** adds or replaces the handler of a path (a path ending in "/" takes everything below it) */
	public void handle(String path, Handler handler) {
		mHandlers.put(path, handler);
	}

	/** the text of the last message sent to the address, or null */
	public synchronized String lastMessageTo(String to) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i).to.equals(to)) {
				return outbox.get(i).text;
			}
		}
		return null;
	}

	/** creates an active account with a phone number, as an operator would */
	public synchronized Account createAccount(String countryCode, String number, String password) {
		Account account = newAccount(password);
		account.countryCode = countryCode;
		account.number = number;
		return account;
	}

	/** an operator hands out a one-time code for this account, sent to its number by SMS */
	public synchronized String issueProvisioningCode(Account account) {
		String code = String.valueOf(100000 + mRandom.nextInt(900000));
		mProvisioningCodes.put(code, account);
		send("+" + account.number, "Your provisioning code: " + code);
		return code;
	}

	public synchronized Account findAccount(String idOrLogin) {
		for (Account account : accounts.values()) {
			if (idOrLogin.equals(account.login) || (!account.username.isEmpty() && idOrLogin.equalsIgnoreCase(account.username))
					|| (!account.email.isEmpty() && idOrLogin.equalsIgnoreCase(account.email))) {
				return account;
			}
		}
		return null;
	}

	private Account findByNumber(String number) {
		for (Account account : accounts.values()) {
			if (number.equals(account.number)) {
				return account;
			}
		}
		return null;
	}

	private Account newAccount(String password) {
		Account account = new Account();
		account.login = "u" + mNextLogin++;
		account.password = password;
		account.details.put("bd", "1900-01-01");
		accounts.put(account.login, account);
		return account;
	}

	private void send(String to, String text) {
		outbox.add(new Message(to, text));
	}

	/** the account of the l/p form fields, or null */
	Account credentials(Request r) {
		Account account = accounts.get(r.param("l"));
		return account != null && account.password.equals(r.param("p")) ? account : null;
	}

	/** the account of the HTTP Basic header; 401 without one */
	public Account basicAuth(Request r) {
		String header = r.headers.get("authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			Account account = accounts.get(pair[0]);
			if (account != null && pair.length == 2 && account.password.equals(pair[1])) {
				return account;
			}
		}
		throw new HttpError(401);
	}

	/** a web portal page opens: its new session's code, shown there as a QR */
	public synchronized String newWebSession() {
		String code = Long.toHexString(mRandom.nextLong());
		webSessions.put(code, "");
		return code;
	}

	// ---- handlers ----

	/** the app scanned a portal page's QR: {"data":code} signs that page in as the caller */
	synchronized String qrSend(Request r) throws JSONException {
		Account account = basicAuth(r);
		String code = new JSONObject(r.body).optString("data");
		JSONObject reply = new JSONObject();
		if ("".equals(webSessions.get(code))) {
			webSessions.put(code, account.login);
			return reply.put("result", true).toString();
		}
		return reply.put("result", false).put("error", new JSONObject().put("message", "Unknown code")).toString();
	}

	/** sign-up: by number in two steps (code -1 SMS, -2 call, -4 existing number; then the code) or by user id (-3) */
	String register(Request r) {
		String code = r.param("code");
		if ("-3".equals(code)) {
			return registerUsername(r);
		}
		if (code.startsWith("-") || "0".equals(code)) {
			return sendCode(r, true);
		}
		String result = checkCode(r);
		if (result != null) {
			return result;
		}
		Account account = findByNumber(r.param("pn"));
		if (account == null) {
			account = newAccount(r.param("p"));
			account.number = r.param("pn");
		} else {
			account.password = r.param("p");
		}
		account.countryCode = r.param("cc");
		account.countryIso = r.param("cn");
		account.udid = r.param("udid");
		return account.login;
	}

	/** adds or changes the number of the signed-in account, in the same two steps */
	String setPhoneNumber(Request r) {
		Account account = basicAuth(r);
		if (r.param("code").startsWith("-")) {
			return sendCode(r, false);
		}
		String result = checkCode(r);
		if (result != null) {
			return result;
		}
		Account owner = findByNumber(r.param("pn"));
		if (owner != null && owner != account) {
			return "436";
		}
		account.number = r.param("pn");
		account.countryCode = r.param("cc");
		account.countryIso = r.param("cn");
		return "200";
	}

	/** step one: checks the number and sends a new code by SMS (or reads it out in a call) */
	private String sendCode(Request r, boolean newUser) {
		String number = r.param("pn");
		String cc = r.param("cc");
		// E.164: at most 15 digits, of which the national number has at least 6
		if (!number.matches("[0-9]{1,15}") || cc.isEmpty() || !number.startsWith(cc) || number.length() - cc.length() < 6) {
			return "421";
		}
		Account existing = findByNumber(number);
		if (newUser && "-4".equals(r.param("code")) && existing == null) {
			return "427";
		}
		if (newUser && existing != null && !existing.udid.isEmpty() && existing.udid.equals(r.param("udid"))) {
			return "{\"l\":" + JSONObject.quote(existing.login) + ",\"p\":" + JSONObject.quote(existing.password) + "}";
		}
		String udid = r.param("udid");
		Integer sent = mCodesPerDevice.get(udid);
		if (sent != null && sent >= MAX_CODES_PER_DEVICE) {
			return "403";
		}
		mCodesPerDevice.put(udid, sent == null ? 1 : sent + 1);
		Pending pending = new Pending();
		pending.code = String.valueOf(1000 + mRandom.nextInt(9000));
		pending.udid = udid;
		mPendingCodes.put(number, pending);
		if ("-2".equals(r.param("code"))) {
			send("+" + number, "Call: your activation code is " + pending.code);
			return "202";
		}
		send("+" + number, "Your activation code: " + pending.code);
		return "201";
	}

	/** step two: null when the code is right (it is used up), else the reply code */
	private String checkCode(Request r) {
		Pending pending = mPendingCodes.get(r.param("pn"));
		if (pending == null) {
			return "405";
		}
		if (pending.attempts >= MAX_CODE_ATTEMPTS) {
			return "412";
		}
		if (!pending.code.equals(r.param("code"))) {
			pending.attempts++;
			return "405";
		}
		mPendingCodes.remove(r.param("pn"));
		return null;
	}

	private String registerUsername(Request r) {
		String email = r.param("em");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "410";
		}
		String username = r.param("un");
		if (username.isEmpty() || r.param("up").isEmpty()) {
			return "400";
		}
		for (Account account : accounts.values()) {
			if (username.equalsIgnoreCase(account.username)) {
				return "408";
			}
			if (email.equalsIgnoreCase(account.email)) {
				return "409";
			}
		}
		Account account = newAccount(r.param("up"));
		account.username = username;
		account.email = email;
		account.activated = false;
		account.activationToken = Long.toHexString(mRandom.nextLong());
		send(email, "Activate your account: " + url() + "/activate.ashx?t=" + account.activationToken);
		return "201";
	}

	/** the link of the activation e-mail */
	String activate(Request r) {
		for (Account account : accounts.values()) {
			if (account.activationToken != null && account.activationToken.equals(r.param("t"))) {
				account.activated = true;
				account.activationToken = null;
				return "200";
			}
		}
		throw new HttpError(404);
	}

	/** JSON {"c":code,"s":text} about the last code sent to the device: 0 = delivered */
	String deliveryStatus(Request r) {
		for (Pending pending : mPendingCodes.values()) {
			if (pending.udid.equals(r.param("udid"))) {
				return "{\"c\":0,\"s\":\"delivered\"}";
			}
		}
		return "{\"c\":2,\"s\":\"no message\"}";
	}

	/** "never got the code": kept for the support team */
	String neverGotCode(Request r) {
		if (r.param("pn").isEmpty()) {
			return "400";
		}
		feedback.add(new HashMap<String, String>(r.params));
		return "200";
	}

	/** log in with user id (or e-mail, or login) and password: the account's login and password */
	String authorize(Request r) {
		Account account = findAccount(r.param("un"));
		if (account == null || !account.password.equals(r.param("up"))) {
			return "406";
		}
		if (!account.activated) {
			return "445";
		}
		if (account.devices >= MAX_DEVICES) {
			return "451";
		}
		account.devices++;
		return "{\"l\":" + JSONObject.quote(account.login) + ",\"p\":" + JSONObject.quote(account.password) + "}";
	}

	/** the profile of the l/p account */
	String profile(Request r) throws JSONException {
		Account account = credentials(r);
		if (account == null) {
			throw new HttpError(403);
		}
		JSONObject json = new JSONObject(account.details);
		json.put("un", account.username);
		json.put("em", account.email);
		json.put("pn", account.number);
		json.put("cc", account.countryCode);
		if (!json.has("co")) {
			json.put("co", account.countryIso);
		}
		return json.toString();
	}

	/** deactivates (deletes) the l/p account */
	String remove(Request r) {
		Account account = credentials(r);
		if (account == null) {
			return "406";
		}
		accounts.remove(account.login);
		return "200";
	}

	/** the device's push token ("NULL" takes it away) */
	String pushToken(Request r) {
		Account account = credentials(r);
		if (account == null) {
			return "406";
		}
		account.pushToken = "NULL".equals(r.param("dt")) ? "" : r.param("dt");
		return "200";
	}

	/** the version check: the minimum and the current version of the app for the platform */
	String hello(Request r) throws JSONException {
		if (!"and".equals(r.param("os"))) {
			throw new HttpError(404);
		}
		return new JSONObject().put("mv", minimumVersion).put("cv", currentVersion).put("rn", releaseNotes).toString();
	}

	/** a new user names the friend who invited them (pm: JSON); the friend is credited; the reply lists who was */
	String referral(Request r) throws IOException, JSONException {
		Map<String, String> form = new HashMap<String, String>();
		parseForm(r.body, form);
		JSONObject pm = new JSONObject(form.get("pm"));
		Account friend = findAccount(pm.optString("referralUserName"));
		JSONArray credited = new JSONArray();
		String number = pm.optString("refereePhoneNumber");
		if (friend != null && !friend.number.equals(number) && !friend.referees.contains(number)) {
			friend.referees.add(number);
			credited.put(friend.login);
		}
		return credited.toString();
	}

	/** /ps/get/p1/<code>.xml: the account of a provisioning code, once */
	String provisioning(Request r) throws JSONException {
		String code = r.path.substring("/ps/get/p1/".length()).replace(".xml", "");
		Account account = mProvisioningCodes.remove(code);
		if (account == null) {
			throw new HttpError(404);
		}
		JSONObject json = new JSONObject();
		json.put("account", new JSONObject().put("username", account.login).put("password", account.password).put("emcd", url()));
		return json.toString();
	}

	// ---- HTTP ----

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] bytes;
		Request request = null;
		try {
			request = read(exchange);
			Handler handler = mHandlers.get(request.path);
			if (handler == null) {
				for (Map.Entry<String, Handler> entry : mHandlers.entrySet()) {
					if (entry.getKey().endsWith("/") && entry.getKey().length() > 1 && request.path.startsWith(entry.getKey())) {
						handler = entry.getValue();
					}
				}
			}
			if (handler == null) {
				throw new HttpError(404);
			}
			synchronized (this) {
				bytes = handler instanceof BinaryHandler ? ((BinaryHandler) handler).handleBytes(request)
						: handler.handle(request).getBytes(StandardCharsets.UTF_8);
			}
		} catch (HttpError e) {
			status = e.status;
			bytes = new byte[0];
		} catch (Exception e) {
			status = 500;
			bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if (request != null) {
			for (Map.Entry<String, String> header : request.replyHeaders.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Request read(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(body, params);
		}
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
		request.raw = buffer.toByteArray();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}
}
