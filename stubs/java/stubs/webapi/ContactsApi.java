// Part of the web API replacement (see WebApiServer): finding app users and the block lists.
// Answers /contacts.ashx (a phone book upload answered with a token; polling the token gives which
// numbers belong to app users, or 454 while the upload is still being matched), /search.ashx (users
// by user id, e-mail, number or any of them), /block.ashx (block, unblock, the user's list) and
// /cs.ashx (the company directory: every account in one group). Written for this project from the
// app's requests and the replies it parses.
package stubs.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.webapi.WebApiServer.Account;
import stubs.webapi.WebApiServer.HttpError;
import stubs.webapi.WebApiServer.Request;

public class ContactsApi {

	private static final String TOKEN_EXPIRED = "453";
	private static final String TOKEN_PENDING = "454";

	private final WebApiServer mServer;
	/** upload token -> the delta reply, null while it is being matched */
	private final Map<String, String> mUploads = new HashMap<String, String>();
	/** login -> the logins that user blocked */
	private final Map<String, Set<String>> mBlocked = new HashMap<String, Set<String>>();
	private final ExecutorService mMatcher = Executors.newSingleThreadExecutor();

	ContactsApi(WebApiServer server) {
		mServer = server;
	}

	private Account signedIn(Request r) {
		Account account = mServer.accounts.get(r.param("l"));
		if (account == null || !account.password.equals(r.param("p"))) {
			throw new HttpError(403);
		}
		return account;
	}

	private Account byNumber(String number) {
		synchronized (mServer) {
			for (Account account : mServer.accounts.values()) {
				if (!account.number.isEmpty() && account.number.equals(number)) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * /contacts.ashx: sm=full|update|remove with cl = [{id, name, numbers:[{number, mark, os}]}] gives
	 * a token; sm=check with cl = token gives {"add":{"phones":[{id,n,l}]},"del":{"phones":[...]}}:
	 * numbers of app users not yet marked (mark 0) are added, marked ones that are no app user's any
	 * more are deleted.
	 */
	String contacts(Request r) throws JSONException {
		final Account account = signedIn(r);
		if ("check".equals(r.param("sm"))) {
			synchronized (mUploads) {
				if (!mUploads.containsKey(r.param("cl"))) {
					return TOKEN_EXPIRED;
				}
				String reply = mUploads.get(r.param("cl"));
				return reply == null ? TOKEN_PENDING : reply;
			}
		}
		final JSONArray list = new JSONArray(r.param("cl"));
		final String token = UUID.randomUUID().toString();
		synchronized (mUploads) {
			mUploads.put(token, null);
		}
		mMatcher.execute(new Runnable() {
			@Override
			public void run() {
				String reply;
				try {
					reply = match(account, list);
				} catch (JSONException e) {
					reply = "{}";
				}
				synchronized (mUploads) {
					mUploads.put(token, reply);
				}
			}
		});
		return token;
	}

	private String match(Account account, JSONArray list) throws JSONException {
		JSONArray add = new JSONArray();
		JSONArray del = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject contact = list.getJSONObject(i);
			JSONArray numbers = contact.getJSONArray("numbers");
			for (int j = 0; j < numbers.length(); j++) {
				JSONObject number = numbers.getJSONObject(j);
				String digits = String.valueOf(number.getLong("number"));
				Account user = byNumber(digits);
				boolean isUser = user != null && user != account;
				JSONObject phone = new JSONObject().put("id", contact.getInt("id")).put("n", digits);
				if (isUser && number.optInt("mark") == 0) {
					add.put(phone.put("l", user.login));
				} else if (!isUser && number.optInt("mark") == 1) {
					del.put(phone);
				}
			}
		}
		JSONObject reply = new JSONObject();
		if (add.length() > 0) {
			reply.put("add", new JSONObject().put("phones", add));
		}
		if (del.length() > 0) {
			reply.put("del", new JSONObject().put("phones", del));
		}
		return reply.toString();
	}

	/** /search.ashx: un (user id or login), em (e-mail), pn (number) or q (any); "nf" when nobody matches */
	String search(Request r) throws JSONException {
		JSONArray found = new JSONArray();
		synchronized (mServer) {
			for (Account account : mServer.accounts.values()) {
				if (matches(account, r)) {
					found.put(new JSONObject().put("l", account.login).put("fn", detail(account, "fn"))
							.put("ln", detail(account, "ln")).put("em", account.email).put("pn", account.number)
							.put("un", account.username).put("os", "and").put("co", account.countryIso).put("fe", "0"));
				}
			}
		}
		return found.length() == 0 ? "nf" : found.toString();
	}

	private static String detail(Account account, String key) {
		String value = account.details.get(key);
		return value == null ? "" : value;
	}

	private static boolean matches(Account account, Request r) {
		String term = r.param("un") + r.param("em") + r.param("pn") + r.param("q");
		if (term.isEmpty()) {
			return false;
		}
		boolean id = term.equalsIgnoreCase(account.username) || term.equals(account.login);
		boolean email = !account.email.isEmpty() && term.equalsIgnoreCase(account.email);
		boolean number = !account.number.isEmpty() && term.equals(account.number);
		if (!r.param("un").isEmpty()) {
			return id;
		} else if (!r.param("em").isEmpty()) {
			return email;
		} else if (!r.param("pn").isEmpty()) {
			return number;
		}
		return id || email || number
				|| (detail(account, "fn") + " " + detail(account, "ln")).toLowerCase().contains(term.toLowerCase());
	}

	/**
	 * /block.ashx (Basic auth): b blocks, u unblocks a login, whose history gets the command telling
	 * its app; the reply is the user's list {"in":[...]}
	 */
	synchronized String block(Request r) throws JSONException {
		Account account = mServer.basicAuth(r);
		Set<String> blocked = mBlocked.get(account.login);
		if (blocked == null) {
			blocked = new LinkedHashSet<String>();
			mBlocked.put(account.login, blocked);
		}
		if (!r.param("b").isEmpty()) {
			if (!mServer.accounts.containsKey(r.param("b"))) {
				return "404";
			}
			blocked.add(r.param("b"));
			mServer.history.command(r.param("b"), "siplink:" + new JSONObject().put("blocked", account.login));
		} else if (!r.param("u").isEmpty()) {
			blocked.remove(r.param("u"));
			mServer.history.command(r.param("u"), "siplink:" + new JSONObject().put("unblocked", account.login));
		}
		return new JSONObject().put("in", new JSONArray(new ArrayList<String>(blocked))).toString();
	}

	/** whether the user blocked the other login */
	public synchronized boolean isBlocked(String login, String other) {
		Set<String> blocked = mBlocked.get(login);
		return blocked != null && blocked.contains(other);
	}

	/** /cs.ashx (Basic auth): the company directory, every account in one group */
	String directory(Request r) throws JSONException {
		mServer.basicAuth(r);
		JSONArray people = new JSONArray();
		synchronized (mServer) {
			for (Account account : mServer.accounts.values()) {
				List<String> numbers = new ArrayList<String>();
				if (!account.number.isEmpty()) {
					numbers.add(account.number);
				}
				people.put(new JSONObject().put("lg", account.login).put("fn", detail(account, "fn"))
						.put("ln", detail(account, "ln")).put("em", account.email).put("co", account.countryIso)
						.put("ci", detail(account, "ci")).put("fe", "0").put("pn", new JSONArray(numbers)));
			}
		}
		return new JSONArray().put(new JSONObject().put("bid", 1).put("pid", 0).put("brn", "Company").put("pro", people))
				.toString();
	}
}
