// Part of the web API replacement (see WebApiServer): voicemail. /vm.ashx (form fields l, p) answers
// {"vm": mode, "em": e-mail} and, given "vm" and "em", keeps them and answers 200 ("NULL" = no e-mail).
// /voicemail/greeting (Basic auth): POST a multipart "datafile" keeps the account's greeting and
// answers 200; GET gives it back (404 when none); DELETE drops it (404 when none).
// Written for this project from the app's requests and the replies it parses.
package stubs.webapi;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.webapi.WebApiServer.Account;
import stubs.webapi.WebApiServer.HttpError;
import stubs.webapi.WebApiServer.Request;

public class VoicemailApi {

	/** mode ("-1" off, "0" audio, "1" video) and e-mail of each login */
	public final Map<String, String[]> settings = new HashMap<String, String[]>();
	/** the greeting of each login */
	public final Map<String, byte[]> greetings = new HashMap<String, byte[]>();
	private final WebApiServer mServer;

	VoicemailApi(WebApiServer server) {
		mServer = server;
	}

	/** /vm.ashx */
	String settings(Request r) throws JSONException {
		Account account = mServer.credentials(r);
		if (account == null) {
			throw new HttpError(401);
		}
		if (r.params.containsKey("vm")) {
			settings.put(account.login, new String[] {r.param("vm"), r.param("em")});
			return "200";
		}
		String[] values = settings.containsKey(account.login) ? settings.get(account.login) : new String[] {"-1", "NULL"};
		return new JSONObject().put("vm", values[0]).put("em", values[1]).toString();
	}

	/** /voicemail/greeting */
	byte[] greeting(Request r) {
		Account account = mServer.basicAuth(r);
		if ("POST".equals(r.method)) {
			greetings.put(account.login, ProfileApi.filePart(r, "datafile"));
			return "200".getBytes(StandardCharsets.UTF_8);
		}
		byte[] greeting = "DELETE".equals(r.method) ? greetings.remove(account.login) : greetings.get(account.login);
		if (greeting == null) {
			throw new HttpError(404);
		}
		return "DELETE".equals(r.method) ? "200".getBytes(StandardCharsets.UTF_8) : greeting;
	}
}
