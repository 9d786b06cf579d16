// Part of the web API replacement (see WebApiServer): the message history kept across devices.
// The SIP server replacement tells it of each MESSAGE it takes (message(from, to, body)): a body
// "~[ID:x]..." is a new message (a record for the sender, "out", and one for the addressee, "in",
// both with state "s"); "~[CONF:x]" and "~[READ:x]" receipts move both records of message x to
// delivered "d" and read "r". Answers /ch.ashx (cm getList with a Range and If-Modified-Since,
// setRead, setDownloaded, delRecord), v2/history/events/flags (delete, star, unstar by id, archive
// and unarchive threads), v2/history/events/flags/threads (the archive flags changed since a date)
// and /history (cm getMessageInfo: when a message was sent, delivered and read). The SIP server
// replacement also tells it of each call that ended (call(from, to, seconds): a record "c" for each
// side, 0 seconds = not answered) and voicemail(owner, from, seconds) leaves a new voicemail "v" (hasVoicemail
// tells the SIP server's voicemail box whether the owner has it); command(owner,
// body) is a command "s" to the owner's app (the block list tells of a block). Written for this
// project from the app's requests and the replies it parses.
package stubs.webapi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.webapi.WebApiServer.Account;
import stubs.webapi.WebApiServer.HttpError;
import stubs.webapi.WebApiServer.Request;

public class HistoryApi {

	private static final Pattern RECEIPT = Pattern.compile("~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\]", Pattern.DOTALL);

	/** One event of one user's history. */
	static class Record {
		int id;
		String owner;
		String peer;
		boolean in;
		String mid;
		String body;
		String state = "s";
		/** "m" message, "c" call, "v" voicemail, "s" the provider's command to the app */
		String kind = "m";
		int seconds;
		boolean starred;
		boolean deleted;
		String sent;
		String delivered = "";
		String read = "";
		/** change counter of the last change: what If-Modified-Since compares */
		long modified;
	}

	private final WebApiServer mServer;
	private final List<Record> mRecords = new ArrayList<Record>();
	/** owner -> thread (login or group chat id) -> archived, with the change counter of each */
	private final Map<String, Map<String, Long>> mArchived = new HashMap<String, Map<String, Long>>();
	private final Map<String, Map<String, Boolean>> mArchivedFlags = new HashMap<String, Map<String, Boolean>>();
	private long mClock;
	private int mNextId = 1;

	HistoryApi(WebApiServer server) {
		mServer = server;
	}

	/** A MESSAGE the SIP server took from one user to another. */
	public void message(String from, String to, String body) {
		synchronized (mServer) {
			Matcher m = RECEIPT.matcher(body);
			if (!m.lookingAt()) {
				return;
			}
			String kind = m.group(1);
			String mid = m.group(2);
			if ("ID".equals(kind)) {
				String now = utc(new Date());
				// kept as the app's history parsers read "mb": without the prefix, whose id is "mid"
				body = body.substring(m.end());
				mRecords.add(record(from, to, false, mid, body, now));
				mRecords.add(record(to, from, true, mid, body, now));
				return;
			}
			for (Record r : mRecords) {
				if (mid.equals(r.mid) && (from.equals(r.owner) || to.equals(r.owner))) {
					boolean read = "READ".equals(kind);
					if (read) {
						r.read = utc(new Date());
					} else if (r.delivered.isEmpty()) {
						r.delivered = utc(new Date());
					}
					if (read || !"r".equals(r.state)) {
						r.state = read ? "r" : "d";
					}
					r.modified = ++mClock;
				}
			}
		}
	}

	/** A call that ended: answered for the given seconds, or 0 when it was not answered; one with a phone number is paid. */
	public void call(String from, String to, int seconds) {
		synchronized (mServer) {
			String now = utc(new Date());
			for (Record r : new Record[] { record(from, to, false, null, null, now), record(to, from, true, null, null, now) }) {
				r.kind = "c";
				r.seconds = seconds;
				mRecords.add(r);
			}
		}
	}

	/** A new voicemail of the given length left for the owner by a caller; its id is the record's. */
	public void voicemail(String owner, String from, int seconds) {
		synchronized (mServer) {
			Record r = record(owner, from, true, null, null, utc(new Date()));
			r.kind = "v";
			r.seconds = seconds;
			r.mid = String.valueOf(r.id);
			mRecords.add(r);
		}
	}

	/** Whether the owner has the voicemail of this id (not deleted): what the SIP server's voicemail box plays. */
	public boolean hasVoicemail(String owner, String id) {
		synchronized (mServer) {
			for (Record r : mRecords) {
				if ("v".equals(r.kind) && owner.equals(r.owner) && id.equals(r.mid) && !r.deleted) {
					return true;
				}
			}
			return false;
		}
	}

	/** A command for the owner's app, e.g. siplink:{"blocked":login} when that user blocked the owner. */
	public void command(String owner, String body) {
		synchronized (mServer) {
			Record r = record(owner, "siplink", true, null, body, utc(new Date()));
			r.kind = "s";
			mRecords.add(r);
		}
	}

	private Record record(String owner, String peer, boolean in, String mid, String body, String now) {
		Record r = new Record();
		r.id = mNextId++;
		r.owner = owner;
		r.peer = peer;
		r.in = in;
		r.mid = mid;
		r.body = body;
		r.sent = now;
		r.modified = ++mClock;
		return r;
	}

	/** /ch.ashx: cm names the method, pm holds its JSON parameters. */
	String changes(Request request) throws JSONException {
		Account account = mServer.basicAuth(request);
		String cm = request.param("cm");
		if ("getList".equals(cm)) {
			return list(request, account);
		}
		JSONObject pm = new JSONObject(request.param("pm").isEmpty() ? "{}" : request.param("pm"));
		JSONArray ids = pm.optJSONArray("id");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			Record r = find(account, ids.optInt(i));
			if (r == null) {
				continue;
			}
			if ("delRecord".equals(cm)) {
				r.deleted = true;
			} else if ("setRead".equals(cm)) {
				r.state = "r";
			} else if ("setDownloaded".equals(cm)) {
				r.state = "r".equals(r.state) ? "r" : "d";
			} else {
				throw new HttpError(400);
			}
			r.modified = ++mClock;
		}
		return "200";
	}

	/** The user's records changed after If-Modified-Since, oldest first, the Range "records=a-b" of them. */
	private String list(Request request, Account account) throws JSONException {
		long since = parseLong(request.headers.get("if-modified-since"));
		List<Record> changed = new ArrayList<Record>();
		for (Record r : mRecords) {
			if (r.owner.equals(account.login) && r.modified > since) {
				changed.add(r);
			}
		}
		int from = 0;
		int to = changed.size();
		String range = request.headers.get("range");
		if (range != null && range.startsWith("records=")) {
			String[] bounds = range.substring(8).split("-");
			from = Math.min(changed.size(), Integer.parseInt(bounds[0]));
			to = Math.max(from, Math.min(changed.size(), Integer.parseInt(bounds[1])));
		}
		JSONArray array = new JSONArray();
		for (Record r : changed.subList(from, to)) {
			Account peer = mServer.accounts.get(r.peer);
			JSONObject event = new JSONObject().put("id", r.id).put("s", r.kind).put("rs", r.peer).put("sb", r.in ? "in" : "out")
					.put("sn", r.kind.equals("c") && peer == null ? "off" : "on").put("sdt", r.sent).put("fs", r.starred ? 1 : 0).put("fd", r.deleted ? 1 : 0)
					.put("mid", r.mid).put("mb", r.body).put("ms", r.state)
					.put("dn", peer == null || peer.username.isEmpty() ? r.peer : peer.username);
			if (!"m".equals(r.kind)) {
				// a voicemail or a missed call is new until read
				boolean missed = r.in && ("v".equals(r.kind) || r.seconds == 0);
				event.put("cd", r.seconds).put("new", missed && !"r".equals(r.state) ? 1 : 0);
			}
			array.put(event);
		}
		request.replyHeaders.put("Content-Range", "records " + from + "-" + to + "/" + changed.size());
		request.replyHeaders.put("Last-Modified", String.valueOf(mClock));
		request.replyHeaders.put("X-Threads-Last-Modified", String.valueOf(mClock));
		return array.toString();
	}

	/** v2/history/events/flags: d/s/us {ids}, a/ua {thl, thg}. */
	String flags(Request request) throws JSONException {
		Account account = mServer.basicAuth(request);
		JSONObject flags = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
		String[] keys = { "d", "s", "us" };
		for (String key : keys) {
			JSONArray ids = flags.has(key) ? flags.getJSONObject(key).optJSONArray("ids") : null;
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Record r = find(account, ids.optInt(i));
				if (r != null) {
					if ("d".equals(key)) {
						r.deleted = true;
					} else {
						r.starred = "s".equals(key);
					}
					r.modified = ++mClock;
				}
			}
		}
		archive(account, flags.optJSONObject("a"), true);
		archive(account, flags.optJSONObject("ua"), false);
		return "";
	}

	private void archive(Account account, JSONObject threads, boolean archived) throws JSONException {
		if (threads == null) {
			return;
		}
		Map<String, Long> changed = mArchived.computeIfAbsent(account.login, k -> new HashMap<String, Long>());
		Map<String, Boolean> values = mArchivedFlags.computeIfAbsent(account.login, k -> new HashMap<String, Boolean>());
		for (String kind : new String[] { "thl", "thg" }) {
			JSONArray list = threads.optJSONArray(kind);
			for (int i = 0; list != null && i < list.length(); i++) {
				String thread = kind + ":" + list.getString(i);
				changed.put(thread, ++mClock);
				values.put(thread, archived);
			}
		}
	}

	/** v2/history/events/flags/threads: the threads whose archive flag changed after If-Modified-Since. */
	String threads(Request request) throws JSONException {
		Account account = mServer.basicAuth(request);
		long since = parseLong(request.headers.get("if-modified-since"));
		JSONArray array = new JSONArray();
		Map<String, Long> changed = mArchived.get(account.login);
		if (changed != null) {
			for (Map.Entry<String, Long> e : changed.entrySet()) {
				if (e.getValue() > since) {
					String[] thread = e.getKey().split(":", 2);
					boolean archived = mArchivedFlags.get(account.login).get(e.getKey());
					array.put(new JSONObject().put(thread[0], thread[1]).put("fa", archived ? 1 : 0));
				}
			}
		}
		return array.toString();
	}

	/** /history, cm getMessageInfo: pm {mid, rs} of a message the user sent. */
	String messageInfo(Request request) throws JSONException {
		Account account = mServer.basicAuth(request);
		if (!"getMessageInfo".equals(request.param("cm"))) {
			throw new HttpError(400);
		}
		JSONObject pm = new JSONObject(request.param("pm"));
		for (Record r : mRecords) {
			if (r.owner.equals(account.login) && !r.in && pm.optString("mid").equals(r.mid)
					&& r.peer.equals(pm.optString("rs"))) {
				return new JSONObject().put("st", r.sent).put("cf", r.delivered).put("rd", r.read).toString();
			}
		}
		throw new HttpError(404);
	}

	private Record find(Account account, int id) {
		for (Record r : mRecords) {
			if (r.id == id && r.owner.equals(account.login)) {
				return r;
			}
		}
		return null;
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String utc(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
