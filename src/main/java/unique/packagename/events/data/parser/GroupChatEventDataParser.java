/*
 * Turns group-chat events into EventData, either from a JSON server record through parse or from a
 * SIP message body through parseBody. parse copies the record's fields, passes the "mb" text to
 * parseBody with no caller, and then works out the delivery state from "ms" and "mid". parseBody
 * uses one regex to split the body into an optional ~[GC ...] header, an optional {...} JSON block
 * and the trailing text. It maps the header's M code to a GcType through a shared static map and
 * calls a prepare method that fills the subtype and data columns. Notification and receipt bodies
 * return null, while plain messages return the JSON block followed by the text.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.VersionManager;

public class GroupChatEventDataParser extends EventDataParser implements ISipMessageEventParser {

	private static final String TAG = "GroupChatEventDataP";
	/**
	 * Groups: 1 is the M code, 2 the group id, 3 the message id, 4 the MB member list without its
	 * optional brackets, 5 a {...} JSON block and 6 the remaining text. Every part is optional,
	 * and with DOTALL the greedy brace group runs to the last closing brace. Example: ~[GC M:'NM'
	 * GID:12 MID:34 MB:['111','222']] yields NM, 12, 34 and '111','222'.
	 */
	private static final String GC_REGEX =
			"(?:~\\[GC M:\\'(\\w*)\\' GID:(\\d+) MID:(\\d+)(?: MB:\\[?([^\\]]*)\\]?)?])?(?:(\\{.*\\}))?(.*)";
	private static final String GC_START_WITH = "~[GC";
	private static final Pattern GC_PATTERN = Pattern.compile(GC_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	protected static final String KEY_GROUP_CHAT_ID = "gid";
	protected static final String JSON_TYPE = "g";

	// filled by the GcType constructor
	static final HashMap<String, GcType> stringToSubtype = new HashMap<>();

	@Override
	public EventData parse(JSONObject object) {

		// Type 4 is fixed for every record handled here. The opt getters return 0 or an empty
		// string for absent keys, so missing fields do not throw.
		EventData eventData = new GroupChatEventData().setSourceId(object.optInt("id"))
				.setChatId(object.optString(KEY_GROUP_CHAT_ID))
				.setConfId(object.optString("mid"))
				.setGcFrom(object.optString("rs"))
				.setType(4)
				.setDirection(translateDirection(object.optString("sb")))
				.setTimestamp(getTimeFromResponse(object.optString("sdt")))
				.setStar(object.optInt("fs")).setDeleted(object.optInt("fd"))
				;

		// Only incoming records take their display name from "dn"; outgoing ones are left
		// untouched.
		if (eventData.isIncoming()) {
			eventData.setAndFormatDisplayName(object.optString("dn"));
		}

		// A null caller gives receipt codes (CM, RM) subtype -1, and the returned body is ignored,
		// since only the fields set on eventData matter here. This call must come before
		// determineMessageState, which reads the subtype it sets.
		parseBody(eventData, object.optString("mb"), null);
		determineMessageState(eventData, object.optString("ms"), object.optString("mid"));

		return eventData;
	}

	/**
	 * With no message id, direction 1 becomes state 2 and direction 0 becomes state 3. With an id,
	 * a direction-1 event whose subtype is a group-chat notification gets state 2; otherwise s, d
	 * and r map to 0, 1 and 2, s and d are marked new, and s is also marked dirty. A direction-0
	 * event changes only from state 0, with s, d and r mapping to 1, 2 and 3. Any other state
	 * string leaves the state unchanged.
	 */
	@Override
	protected void determineMessageState(EventData data, String state, String confId) {
		// set default state
		if (TextUtils.isEmpty(confId)) {
			if (data.getDirection() == 1) {
				data.setState(2);
			} else if (data.getDirection() == 0) {
				data.setState(3);
			}
		} else if (data.getDirection() == 1) {
			if (EventsContract.GroupChatNotification.SubType.fromSubtype(data.getSubtype()) != null) {
				data.setState(2);
			} else {

				switch (state) {
				case "s":
					data.setState(0);
					data.setIsNew(true);
					data.setDirty(true);
					break;
				case "d":
					data.setState(1);
					data.setIsNew(true);

					break;
				case "r":
					data.setState(2);
					data.setIsNew(false);

					break;
				}
			}
		} else if (data.getDirection() == 0 && data.getState() == 0) {
			switch (state) {
			case "s":
				data.setState(1);
				break;
			case "d":
				data.setState(2);
				break;
			case "r":
				data.setState(3);
				break;
			}
		}
	}

	/**
	 * Claims JSON records whose "s" field is exactly "g".
	 */
	@Override
	public boolean matchTo(JSONObject response) {

		return JSON_TYPE.equals(response.optString("s"));
	}

	@Override
	public boolean matchBodyTo(String body) {
		// This is a literal, case-sensitive prefix test, stricter than the case-insensitive
		// GC_PATTERN. A body without the header is not claimed here, even though the pattern would
		// still match it.
		return body.startsWith(GC_START_WITH);
	}

	@Override
	public String parseBody(EventData data, String body, SipUri callerUri) {

		Matcher m = GC_PATTERN.matcher(body);

		if (m.find()) {

			// Caller details apply only to SIP-delivered bodies. JSON records pass null and keep
			// the rs and dn values set in parse.
			if (callerUri != null) {
				data.setAndFormatGcFrom(callerUri.getUser());
				if (!TextUtils.isEmpty(callerUri.getDisplayName())) {
					data.setAndFormatDisplayName(callerUri.getDisplayName());
				}
			}

			if (m.group(2) != null) {
				data.setChatId(m.group(2).trim());
			}

			if (m.group(3) != null) {
				data.setConfId(m.group(3));
			}

			GcType gcType = GcType.MESSAGE;

			// fromString is case-exact and returns null for any code missing from the map,
			// including an empty M:''. Such bodies are therefore treated as plain messages.
			if (m.group(1) != null && GcType.fromString(m.group(1)) != null) {
				gcType = GcType.fromString(m.group(1));
			}

			switch (gcType) {

			// Delivery receipt: with a caller, the event becomes direction 0, state 2 and subtype
			// 0; without one it gets subtype -1. READ_MESSAGE below does the same with state 3.
			case CONFIRM_MESSAGE:
				if (callerUri == null) {
					data.setSubtype(-1);
				} else {
					data.setDirection(0);
					data.setState(2);
					data.setSubtype(gcType.getType());
				}

				body = null;

				break;

			case NOTIFICATION_NEW_GROUP:
				prepareNewGroupData(data, m);
				body = null;

				break;

			case NOTIFICATION_NEW_MEMBER:
				prepareNewMemberData(data, m.group(4));
				body = null;
				break;
			case NOTIFICATION_DELETE_MEMBER:
				prepareDelMemberData(data, m.group(4));
				body = null;
				break;

			case NOTIFICATION_GROUP_CHANGE:

				prepareGroupChangeData(data, m);
				body = null;

				break;

			case READ_MESSAGE:

				if (callerUri == null) {
					data.setSubtype(-1);
				} else {
					data.setDirection(0);
					data.setState(3);
					data.setSubtype(gcType.getType());
				}

				body = null;

				break;

			// Covers MESSAGE and every code without its own case (LG, DG, JG, DATE, empty_fake),
			// each stored with its GcType subtype. Example: ~[GC M:'MG' GID:12 MID:34]{"c":"9"}hi
			// sets data1 to hi and returns {"c":"9"}hi. A body with no header and no braces is
			// returned as it is, with subtype 0.
			default:

				data.setSubtype(gcType.getType());
				// message
				data.setData("data1", m.group(6));
				body = "";

				if (!TextUtils.isEmpty(m.group(5))) {
					body = m.group(5); // CONFIRMATION REPLAY
					String confId = parseConfirmtionReplayJsonInBody(m.group(5));
					if (!TextUtils.isEmpty(confId)) {
						data.setConfIdReplay(confId);
					}
				}
				// Group 6 always takes part in a match, so it is never null here.
				body += m.group(6);
				break;
			}

		} else {
			// message type default
			data.setData("data1", body);
		}
		return body;
	}

	/**
	 * Maps each M code to the event subtype stored for it. RM, CM, MG and EG all map to 0; the
	 * real subtype for EG is chosen later in prepareGroupChangeData.
	 */
	enum GcType {
		READ_MESSAGE("RM", 0),
		CONFIRM_MESSAGE("CM", 0),
		MESSAGE("MG", 0),
		NOTIFICATION_NEW_GROUP("NG", EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype()),
		NOTIFICATION_LEAVE_GROUP("LG", EventsContract.GroupChatNotification.SubType.LEAVE_GROUP.getSubtype()),
		NOTIFICATION_DELETE_MEMBER("DM", EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype()),
		NOTIFICATION_GROUP_CHANGE("EG", 0),
		NOTIFICATION_NEW_MEMBER("NM", EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype()),
		NOTIFICATION_DELETE_GROUP("DG", EventsContract.GroupChatNotification.SubType.DEL_GROUP.getSubtype()),
		NOTIFICATION_JOIN_GROUP("JG", EventsContract.GroupChatNotification.SubType.JOIN_GROUP.getSubtype()),
		DATE("DATE", 50),
		EMPTY_FAKE("empty_fake", 51);

		private int type;

		/**
		 * Each constant registers its code in the outer static map as it is built, so the map is
		 * filled only once GcType is first initialised. fromString is a GcType member, so calling
		 * it triggers that initialisation. A repeated code would overwrite the earlier entry.
		 */
		GcType(final String type, int eventType) {
			this.type = eventType;
			GroupChatEventDataParser.stringToSubtype.put(type, this);
		}

		public final int getType() {
			return type;
		}

		public static GcType fromString(final String type) {
			return GroupChatEventDataParser.stringToSubtype.get(type);
		}
	}

	/**
	 * Copies the group subject gs from the JSON block into both the thread and data2. Bad JSON is
	 * logged and leaves only the NEW_GROUP subtype set.
	 */
	private void prepareNewGroupData(EventData eventData, Matcher matcher) {

		eventData.setSubtype(EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype());

		if (!TextUtils.isEmpty(matcher.group(5))) {
			try {
				JSONObject json = new JSONObject(matcher.group(5));// NEW
																	// GROUP
																	// NOTIFICATION
				eventData.setThread(new ThreadData(eventData, json.optString("gs")));
				eventData.setData("data2", json.optString("gs"));

			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json:" + matcher.group(5));
			}
		}
	}

	/**
	 * Example: '111','222' splits into 111 and 222 once the quotes are removed. Each is looked up
	 * as a phone number and stored with the contact's display name, or with the number itself if
	 * no contact exists. The list is written to data1 as JSON. A null or empty list leaves data1
	 * untouched.
	 */
	private void prepareNewMemberData(EventData eventData, String rawMembers) {

		eventData.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype());

		if (!TextUtils.isEmpty(rawMembers)) {
			List<GroupChatMemberData> users = new ArrayList<>();

			IContactsDAO dao = ContactsDAOProvider.getProvider();

			String[] ids = rawMembers.split(",");

			for (int i = 0; i < ids.length; i++) {

				String user = ids[i].replace("'", "");

				Contact contact = dao.fetchByPhoneNumber(user, false);
				if (contact != null) {
					users.add(GroupChatMemberData.newInstance(user, contact.getDisplayName(), null));
				} else {
					users.add(GroupChatMemberData.newInstance(user, user, null));
				}
			}
			eventData.setData("data1", GroupChatNotificationEventData.buildJSonMembers(users).toString());
		}
	}

	/**
	 * Requires a non-null member string. Removal of the local user, matched against the configured
	 * user name, becomes DEL_YOU with no data. Anyone else becomes DEL_MEMBER, with the number in
	 * data1 and the contact name in data2 when a contact is known.
	 */
	private void prepareDelMemberData(EventData eventData, String rawMembers) {

		String user = rawMembers.replace("'", "");

		if (VippieApplication.getSettings().getUserName().equals(user)) {
			eventData.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_YOU.getSubtype());
		} else {

			eventData.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype());

			if (!TextUtils.isEmpty(user)) {
				eventData.setData("data1", user);
				setDisplayNameIfAny(user, eventData);
			}
		}
	}

	/**
	 * data2 is written only when a contact exists; otherwise any earlier value stays in place.
	 */
	private void setDisplayNameIfAny(String phone, EventData eventData) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(phone, false);

		if (contact != null) {
			eventData.setData("data2", contact.getDisplayName());
		}
	}

	/**
	 * Keys are tried in the order gs, at, ve, gm, and only the first one present is handled. A
	 * missing nested key throws JSONException, which is logged and keeps whatever was already set,
	 * for example PHOTO_CHANGE without data1. Dates go into data1 as epoch milliseconds, parsed
	 * with VersionManager.SDF, and only when the ae or ve flag's new value is "1".
	 */
	private void prepareGroupChangeData(EventData eventData, Matcher matcher) {

		// Without a JSON block there is nothing to describe, so the event gets subtype -1.
		if (TextUtils.isEmpty(matcher.group(5))) {

			eventData.setSubtype(-1);

		} else {
			try {
				JSONObject json = new JSONObject(matcher.group(5));
				if (json.has("gs")) {
					JSONObject groupSubject = json.getJSONObject("gs");
					eventData.setThread(new ThreadData(eventData, groupSubject.getString("new")));
					eventData.setData("data2", groupSubject.getString("new"));
					eventData.setData("data1", groupSubject.getString("old"));
					eventData.setSubtype(EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.getSubtype());

				} else if (json.has("at")) {
					eventData.setSubtype(EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE.getSubtype());
					JSONObject ae = json.getJSONObject("ae");
					if ("1".equals(ae.getString("new"))) {
						JSONObject at = json.getJSONObject("at");
						try {
							Date parsedDate = VersionManager.SDF.parse(at.getString("new"));
							eventData.setData("data1", Long.toString(parsedDate.getTime()));
						} catch (ParseException e) {
							Log.e(TAG, "Cannot parse date", e);
						}
					}
				} else if (json.has("ve")) {
					eventData.setSubtype(EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE.getSubtype());
					JSONObject ae = json.getJSONObject("ve");
					if ("1".equals(ae.getString("new"))) {
						JSONObject at = json.getJSONObject("vt");
						try {
							Date parsedDate = VersionManager.SDF.parse(at.getString("new"));
							eventData.setData("data1", Long.toString(parsedDate.getTime()));
						} catch (ParseException e) {
							Log.e(TAG, "Cannot parse date", e);
						}
					}

				} else if (json.has("gm")) {

					JSONArray gm = json.getJSONArray("gm");

					int l = gm.length();

					// Each entry overwrites subtype and data1, so the last entry wins. Example:
					// [{l:111,a:{new:true}},{l:222,a:{new:false}}] ends as DEL_ADMINS for 222.
					for (int i = 0; i < l; i++) {
						JSONObject item = gm.getJSONObject(i);
						String member = item.getString("l");
						boolean isAdmin = item.getJSONObject("a").getBoolean("new");

						if (isAdmin) {
							eventData.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_ADMINS.getSubtype());
							eventData.setData("data1", member);
							setDisplayNameIfAny(member, eventData);
						} else {
							eventData.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_ADMINS.getSubtype());
							eventData.setData("data1", member);
							setDisplayNameIfAny(member, eventData);
						}
					}
				}

			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json:" + matcher.group(5));
			}
		}

	}

}
