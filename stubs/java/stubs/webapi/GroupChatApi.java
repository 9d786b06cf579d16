// Part of the web API replacement (see WebApiServer): group chats. /gch.ashx (Basic auth, form fields
// gm = method, pm = JSON params with the group "id") keeps the groups (subject, owner, photo flag,
// members with their status j/w/l/d and admin flag) and answers "create" (gs, gmem) {"mid","gid"},
// "status" {gs,go,ts,at,ae,gm,gg}, "confstatus" {gm,gg}, "messageinfo" (mid) [{l,cf,rd}], "joinconf",
// and the changes the members send: "send" (mb), "subject_change" (gs), "photo_change" (ae),
// "add_member" (gmem), "del_member", "add_admins", "del_admins" (l), "leave_group", "join_group",
// each {"mid"}; an unknown group answers 444. Each event gets its id (mid) here and goes to the
// members over the SIP server replacement as "~[GC M:'XX' GID:<id> MID:<mid>( MB:[..])?]{json}?text",
// from the member who made it. MESSAGEs addressed to a group: receipts ~[CONF:mid] / ~[READ:mid]
// (kept for messageinfo) and ~[ID:x]text (handed on as a group message). The group's conference room
// is the SIP user 88881<id>: a member's call to it is answered (audio, no media) and shows in confstatus.
// Written for this project from the app's requests and the replies it parses.
package stubs.webapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sip.LoopbackSipServer;
import stubs.webapi.WebApiServer.Account;
import stubs.webapi.WebApiServer.Request;

public class GroupChatApi implements LoopbackSipServer.Rooms {

	/** A member of a group: status j(oined), w(aiting), l(eft) or d(eleted). */
	public static class Member {
		public final String login;
		public String displayName;
		public String status;
		public boolean admin;
		/** on the group's conference call */
		public boolean inConference;
		final long since = System.currentTimeMillis();

		Member(String login, String displayName, String status) {
			this.login = login;
			this.displayName = displayName;
			this.status = status;
		}
	}

	public static class Group {
		public final String id;
		public String subject;
		public final String owner;
		public long photoTime;
		public boolean photo;
		final long created = System.currentTimeMillis();
		public final Map<String, Member> members = new LinkedHashMap<String, Member>();
		/** delivery (cf) and read (rd) times of each member, by message id */
		final Map<String, Map<String, JSONObject>> receipts = new LinkedHashMap<String, Map<String, JSONObject>>();

		Group(String id, String subject, String owner) {
			this.id = id;
			this.subject = subject;
			this.owner = owner;
		}
	}

	private static final Pattern RECEIPT = Pattern.compile("~\\[(CONF|READ):(\\w+)\\]");
	private static final Pattern ID = Pattern.compile("~\\[ID:\\w+\\](.*)", Pattern.DOTALL);

	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final WebApiServer mServer;
	private LoopbackSipServer mSip;
	private long mNextGroup = 5001;
	private long mNextMessage = 70001;

	GroupChatApi(WebApiServer server) {
		mServer = server;
	}

	/** the SIP server that carries the group events to the members and the receipts back */
	public void connect(LoopbackSipServer sip) {
		mSip = sip;
		sip.setRooms(this);
	}

	/** /gch.ashx */
	String request(Request r) throws Exception {
		return post(mServer.basicAuth(r).login, r.param("gm"), new JSONObject(r.param("pm")));
	}

	/** a method of /gch.ashx called by the member with this login (as that member's app does) */
	public synchronized String post(String login, String method, JSONObject pm) throws Exception {
		if ("create".equals(method)) {
			JSONArray members = new JSONArray(pm.optString("gmem", "[]"));
			if (members.length() < 2) {
				// no one to chat with but the creator
				return "400";
			}
			Group g = new Group(Long.toString(mNextGroup++), pm.optString("gs"), login);
			groups.put(g.id, g);
			g.members.put(login, new Member(login, displayName(login), "j"));
			g.members.get(login).admin = true;
			addMembers(g, members);
			String mid = fanOut(g, login, "NG", null, new JSONObject().put("gs", g.subject), "");
			return new JSONObject().put("mid", mid).put("gid", g.id).toString();
		}
		Group g = groups.get(pm.optString("id"));
		if (g == null) {
			return "444";
		}
		Member me = g.members.get(login);
		switch (method) {
		case "status":
			return status(g).toString();
		case "confstatus":
			JSONArray calls = new JSONArray();
			for (Member m : g.members.values()) {
				calls.put(new JSONObject().put("l", m.login).put("a", m.inConference ? 1 : 0).put("v", 0));
			}
			return new JSONObject().put("gm", calls).put("gg", new JSONArray()).toString();
		case "messageinfo":
			JSONArray info = new JSONArray();
			Map<String, JSONObject> receipts = g.receipts.get(pm.optString("mid"));
			for (JSONObject receipt : receipts == null ? new java.util.ArrayList<JSONObject>() : receipts.values()) {
				info.put(receipt);
			}
			return info.toString();
		case "joinconf":
			// the caller, on the group's call, asks the others to it: they see it in confstatus
			return me != null && me.inConference ? "200" : "403";
		}
		if (me == null || !"j".equals(me.status) && !"join_group".equals(method)) {
			return "403";
		}
		String mid;
		switch (method) {
		case "send":
			mid = fanOut(g, login, "MG", null, null, pm.optString("mb"));
			break;
		case "subject_change":
			JSONObject change = new JSONObject().put("old", g.subject).put("new", pm.optString("gs"));
			g.subject = pm.optString("gs");
			mid = fanOut(g, login, "EG", null, new JSONObject().put("gs", change), "");
			break;
		case "photo_change":
			g.photo = pm.optInt("ae") == 1;
			g.photoTime = System.currentTimeMillis();
			mid = fanOut(g, login, "EG", null, new JSONObject().put("at", new JSONObject().put("new", date(g.photoTime)))
					.put("ae", new JSONObject().put("new", g.photo ? "1" : "0")), "");
			break;
		case "add_member":
			JSONArray added = addMembers(g, new JSONArray(pm.optString("gmem", "[]")));
			mid = fanOut(g, login, "NM", added, null, "");
			break;
		case "del_member":
			String removed = pm.optString("l");
			mid = fanOut(g, login, "DM", new JSONArray().put(removed), null, "");
			if (g.members.containsKey(removed)) {
				g.members.get(removed).status = "d";
			}
			break;
		case "add_admins":
		case "del_admins":
			Member member = g.members.get(pm.optString("l"));
			if (member == null || !me.admin) {
				return "403";
			}
			member.admin = "add_admins".equals(method);
			mid = fanOut(g, login, "EG", null, new JSONObject().put("gm", new JSONArray().put(new JSONObject()
					.put("l", member.login).put("a", new JSONObject().put("new", member.admin)))), "");
			break;
		case "leave_group":
			mid = fanOut(g, login, "LG", null, null, "");
			me.status = "l";
			break;
		case "join_group":
			me.status = "j";
			mid = fanOut(g, login, "JG", null, null, "");
			break;
		default:
			return "400";
		}
		return new JSONObject().put("mid", mid).toString();
	}

	/** a member joins or leaves the call of the group's conference room, user 88881<group id> */
	@Override
	public synchronized boolean call(String from, String room, boolean join) {
		Group g = room != null && room.startsWith("88881") ? groups.get(room.substring(5)) : null;
		Member m = g == null ? null : g.members.get(from);
		if (m == null || !"j".equals(m.status)) {
			return false;
		}
		m.inConference = join;
		return true;
	}

	/** a MESSAGE to a group: false when the addressee is no group */
	@Override
	public synchronized boolean message(String from, String to, String body) {
		Group g = groups.get(to);
		if (g == null) {
			return false;
		}
		Matcher receipt = RECEIPT.matcher(body);
		Matcher text = ID.matcher(body);
		try {
			if (receipt.lookingAt()) {
				Map<String, JSONObject> receipts = g.receipts.get(receipt.group(2));
				if (receipts != null && receipts.containsKey(from)) {
					// UTC "yyyy-MM-ddTHH:mm:ss", as the app reads these
					receipts.get(from).put("CONF".equals(receipt.group(1)) ? "cf" : "rd", date(System.currentTimeMillis()).substring(0, 19));
				}
			} else if (text.matches() && g.members.containsKey(from)) {
				fanOut(g, from, "MG", null, null, text.group(1));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private JSONArray addMembers(Group g, JSONArray members) throws JSONException {
		JSONArray added = new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.getJSONObject(i);
			Member old = g.members.get(m.getString("l"));
			if (old == null || !"j".equals(old.status)) {
				g.members.put(m.getString("l"), new Member(m.getString("l"), m.optString("dn"), "w"));
				added.put(m.getString("l"));
			}
		}
		return added;
	}

	/** a new event of the group, sent to its members but the author (and to those just removed); its id */
	private String fanOut(Group g, String from, String type, JSONArray members, JSONObject json, String text) throws Exception {
		String mid = Long.toString(mNextMessage++);
		StringBuilder body = new StringBuilder("~[GC M:'").append(type).append("' GID:").append(g.id).append(" MID:").append(mid);
		if (members != null) {
			body.append(" MB:[");
			for (int i = 0; i < members.length(); i++) {
				body.append(i > 0 ? "," : "").append('\'').append(members.getString(i)).append('\'');
			}
			body.append(']');
		}
		body.append(']').append(json == null ? "" : json.toString()).append(text);
		Map<String, JSONObject> receipts = new LinkedHashMap<String, JSONObject>();
		for (Member m : g.members.values()) {
			if (m.login.equals(from) || "l".equals(m.status) || "d".equals(m.status)) {
				continue;
			}
			receipts.put(m.login, new JSONObject().put("l", m.login));
			// A member who just got the group hears of it as a new group, the others of the change.
			boolean isNew = "NM".equals(type) && members.toString().contains("\"" + m.login + "\"");
			if (mSip != null) {
				mSip.sendMessage(from, m.login, isNew ? "~[GC M:'NG' GID:" + g.id + " MID:" + mid + "]"
						+ new JSONObject().put("gs", g.subject) : body.toString());
			}
		}
		g.receipts.put(mid, receipts);
		return mid;
	}

	private JSONObject status(Group g) throws JSONException {
		JSONArray members = new JSONArray();
		for (Member m : g.members.values()) {
			members.put(new JSONObject().put("l", m.login).put("dn", m.displayName).put("ts", date(m.since))
					.put("s", m.status).put("a", m.admin));
		}
		return new JSONObject().put("gs", g.subject).put("go", g.owner).put("ts", date(g.created))
				.put("at", g.photoTime == 0 ? "" : date(g.photoTime)).put("ae", g.photo ? 1 : 0).put("gm", members)
				.put("gg", new JSONArray());
	}

	private String displayName(String login) {
		Account account = mServer.findAccount(login);
		String name = account == null ? null : account.details.get("fn");
		return name == null ? login : name;
	}

	private static String date(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}
