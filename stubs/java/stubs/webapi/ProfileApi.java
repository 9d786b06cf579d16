// Part of the web API replacement (see WebApiServer): the accounts' profiles and presence. Answers
// /pd.ashx (personal details and e-mail), /un.ashx (the user id), /up.ashx (the user's own password),
// /presence (status, status text, last seen and who may see them) and avatar/... (the users' and the
// group chats' pictures: upload, delete, download). Written for this project from the app's requests
// and the replies it parses.
package stubs.webapi;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.webapi.WebApiServer.Account;
import stubs.webapi.WebApiServer.HttpError;
import stubs.webapi.WebApiServer.Request;

public class ProfileApi {

	/** personal-details fields kept as they come ("NULL" clears one) */
	private static final String[] DETAILS = { "fn", "ln", "co", "ci", "sx", "tz", "bd", "sp" };
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	/** what the privacy settings say about one piece of presence */
	private static final String EVERYONE = "everyone";
	private static final String NOBODY = "nobody";

	/** the presence of one user */
	static class Presence {
		String status = "offline";
		String text = "";
		Date textDate;
		Date lastActive;
		JSONObject privacy = new JSONObject();
	}

	private final WebApiServer mServer;
	private final Map<String, String> mUserPasswords = new HashMap<String, String>();
	private final Map<String, Presence> mPresences = new HashMap<String, Presence>();
	private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
	private final Map<String, Date> mAvatarDates = new HashMap<String, Date>();

	ProfileApi(WebApiServer server) {
		mServer = server;
	}

	/** the account of the l/p form fields, or null */
	private Account signedIn(Request r) {
		Account account = mServer.accounts.get(r.param("l"));
		return account != null && account.password.equals(r.param("p")) ? account : null;
	}

	/** /pd.ashx: stores the fields sent; em must be a free, well-formed address (410 bad, 409 used) */
	String personalDetails(Request r) {
		Account account = signedIn(r);
		if (account == null) {
			return "406";
		}
		if (r.params.containsKey("em")) {
			String email = r.param("em");
			if ("NULL".equals(email)) {
				email = "";
			}
			if (!email.isEmpty() && !email.matches(EMAIL)) {
				return "410";
			}
			for (Account other : mServer.accounts.values()) {
				if (other != account && !email.isEmpty() && email.equalsIgnoreCase(other.email)) {
					return "409";
				}
			}
			account.email = email;
		}
		for (String field : DETAILS) {
			if (r.params.containsKey(field)) {
				String value = r.param(field);
				if ("NULL".equals(value)) {
					value = "bd".equals(field) ? "1900-01-01" : "";
				}
				account.details.put(field, value);
			}
		}
		return "200";
	}

	/** /un.ashx: sets the user id once; 408 when another account has it */
	String userName(Request r) {
		Account account = signedIn(r);
		if (account == null) {
			return "406";
		}
		String username = r.param("un");
		if (username.isEmpty()) {
			return "400";
		}
		if (!account.username.isEmpty()) {
			return "405";
		}
		if (mServer.findAccount(username) != null) {
			return "408";
		}
		account.username = username;
		return "200";
	}

	/** /up.ashx: without up "1"/"0" (a password is set or not); with up sets it, op must match the old one (406) */
	String userPassword(Request r) {
		Account account = signedIn(r);
		if (account == null) {
			return "406";
		}
		String current = mUserPasswords.get(account.login);
		if (!r.params.containsKey("up")) {
			return current == null ? "0" : "1";
		}
		if (current != null && !current.equals(r.param("op"))) {
			return "406";
		}
		if (r.param("up").isEmpty()) {
			return "400";
		}
		mUserPasswords.put(account.login, r.param("up"));
		return "200";
	}

	private Presence presence(String login) {
		Presence presence = mPresences.get(login);
		if (presence == null) {
			presence = new Presence();
			mPresences.put(login, presence);
		}
		return presence;
	}

	/** the status and status text of a user, e.g. "away: at lunch" (as far as the user lets others see them) */
	public String presenceOf(String login) {
		synchronized (mServer) {
			Presence presence = presence(login);
			return (shows(presence, "ss") ? presence.status : "offline") + ": " + (shows(presence, "sts") ? presence.text : "");
		}
	}

	/** may the user's presence part (ss, sts, sls, sai) be seen by others */
	private static boolean shows(Presence presence, String part) {
		return !NOBODY.equals(presence.privacy.optString(part, EVERYONE));
	}

	/** /presence, signed in by HTTP Basic: m = the method, pm = its JSON parameters */
	String presence(Request r) throws JSONException {
		Account account = mServer.basicAuth(r);
		Presence mine = presence(account.login);
		JSONObject pm = new JSONObject(r.param("pm").isEmpty() ? "{}" : r.param("pm"));
		String method = r.param("m");
		if ("setLastActive".equals(method)) {
			mine.lastActive = new Date();
		} else if ("setStatus".equals(method)) {
			mine.status = "logged out".equals(pm.getString("s")) ? "offline" : pm.getString("s");
			mine.lastActive = new Date();
		} else if ("setTextStatus".equals(method)) {
			mine.text = pm.getString("ts");
			mine.textDate = new Date();
		} else if ("setSettings".equals(method)) {
			mine.privacy = pm;
		} else if ("getSettings".equals(method)) {
			JSONObject settings = new JSONObject();
			for (String part : new String[] { "ss", "sts", "sls", "sav", "sai" }) {
				settings.put(part, mine.privacy.optString(part, EVERYONE));
			}
			return settings.toString();
		} else if ("getLastActive".equals(method)) {
			Presence other = presence(pm.getString("l"));
			return new JSONObject().put("s", shows(other, "ss") ? other.status : "offline")
					.put("ls", other.lastActive == null || !shows(other, "sls") ? "" : format("yyyy-MM-dd'T'HH:mm:ss", other.lastActive))
					.toString();
		} else if ("getCompanyBuddyStatus".equals(method)) {
			JSONArray buddies = new JSONArray();
			for (Account buddy : mServer.accounts.values()) {
				Presence other = presence(buddy.login);
				boolean avatar = mAvatars.containsKey(buddy.login) && shows(other, "sai");
				buddies.put(new JSONObject().put("id", buddies.length() + 1).put("l", buddy.login).put("av", avatar ? "1" : "0")
						.put("avdt", dateOrEmpty(mAvatarDates.get(buddy.login))).put("pv", "0").put("pvdt", "")
						.put("ts", shows(other, "sts") ? other.text : "").put("tsdt", dateOrEmpty(other.textDate)));
			}
			return buddies.toString();
		} else {
			return "400";
		}
		return "200";
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** a date as the replies give them, e.g. "2016-02-14T09:20:30+0000" */
	private static String dateOrEmpty(Date date) {
		return date == null ? "" : format("yyyy-MM-dd'T'HH:mm:ssZ", date);
	}

	/**
	 * avatar/...: POST avatar (multipart field "datafile") and DELETE avatar change the signed-in
	 * user's picture and answer its new timestamp (POST avatar/gc/&lt;id&gt;, by a member, the group's);
	 * GET avatar/&lt;login&gt;, avatar/thumbnail/&lt;login&gt; and avatar/gc/&lt;id&gt; give the picture, 404 when
	 * there is none.
	 */
	byte[] avatar(Request r) {
		Account account = mServer.basicAuth(r);
		String path = r.path.replaceFirst("^/avatar/?", "");
		if ("POST".equals(r.method) || "DELETE".equals(r.method)) {
			String owner = path.startsWith("gc/") ? path : account.login;
			GroupChatApi.Group group = mServer.groupChats.groups.get(path.replaceFirst("^gc/", ""));
			if (!owner.equals(account.login) && (group == null || !group.members.containsKey(account.login))) {
				throw new HttpError(403);
			}
			if ("POST".equals(r.method)) {
				mAvatars.put(owner, filePart(r, "datafile"));
			} else {
				mAvatars.remove(owner);
			}
			Date now = new Date();
			mAvatarDates.put(owner, now);
			return format("yyyy-MM-dd'T'HH:mm:ss", now).getBytes(StandardCharsets.UTF_8);
		}
		byte[] picture = mAvatars.get(path.replaceFirst("^thumbnail/", ""));
		if (picture == null) {
			throw new HttpError(404);
		}
		return picture;
	}

	/** the bytes of a file field of a multipart/form-data body */
	static byte[] filePart(Request r, String field) {
		String type = r.headers.get("content-type");
		if (type == null || !type.contains("boundary=")) {
			throw new HttpError(400);
		}
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = r.raw;
		int start = indexOf(body, ("name=\"" + field + "\"").getBytes(StandardCharsets.ISO_8859_1), 0);
		if (start < 0) {
			throw new HttpError(400);
		}
		start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
		int end = indexOf(body, boundary, start) - 2;
		return Arrays.copyOfRange(body, start, end);
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}
}
