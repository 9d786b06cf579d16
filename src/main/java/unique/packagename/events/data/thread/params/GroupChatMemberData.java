/*
 * Models one group chat or conference member as a thread parameter row. It keeps login, display
 * name, timestamp, status ordinal and admin flag as strings under th_pa_data1 to th_pa_data5, with
 * mime type 1. Instances come from a login tuple, from a chat JSON object with short keys, or from
 * a conference status object with long keys; bindContact then looks up a Contact by login. Media
 * type, member type, process id and connection status live only in fields, so they travel through
 * parcels but save never writes them to the content provider.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.Map;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.ThreadsContract.ThreadsParamsColumns;

public class GroupChatMemberData extends ThreadParamData {

	public static final String LOGIN_LONG_PARAM = "login";
	public static final String LOGIN_PARAM = "l";
	public static final String GUEST_LONG_PARAM = "guest";
	public static final String DISPLAY_NAME_PARAM = "dn";

	private static final String TIMESTAMP_PARAM = "ts";
	private static final String STATUS_PARAM = "s";
	private static final String ADMIN_PARAM = "a";
	private Contact mContact;
	private Type mMemberType;
	private MediaType mediaType;
	private String processId;
	/**
	 * Raw "status" integer from the last conference status update, 0 until one arrives.
	 */
	private int connectionStatus = 0;

	public GroupChatMemberData() {
		super();
	}

	public GroupChatMemberData(Cursor cursor, int offset) {
		super(cursor, offset);
	}

	/**
	 * Reads its fields after the base state, in the order writeToParcel writes them. A -1 means a
	 * null enum and any other value is an ordinal, so reordering MediaType or Type changes what
	 * existing parcels decode to.
	 */
	protected GroupChatMemberData(Parcel in) {
		super(in);
		mContact = in.readParcelable(Contact.class.getClassLoader());
		int ordinal = in.readInt();
		mediaType = ordinal == -1 ? null : MediaType.values()[ordinal];
		ordinal = in.readInt();
		mMemberType = ordinal == -1 ? null : Type.values()[ordinal];
		processId = in.readString();
		connectionStatus = in.readInt();
	}

	/**
	 * Every member built this way starts as WAITING.
	 */
	protected GroupChatMemberData(String login, String displayName, String timestamp) {
		super();
		setData("th_pa_data1", login);
		setData("th_pa_data2", displayName);
		setData("th_pa_data3", timestamp);
		setStatus(Status.WAITING);
		setMimeType(1);
	}

	protected GroupChatMemberData(JSONObject jsonObject, Type type) {
		super();
		updateData(jsonObject, type);
	}

	public static GroupChatMemberData newInstance(String login, String displayName, String timestamp) {
		return new GroupChatMemberData(login, displayName, timestamp);
	}

	public static GroupChatMemberData newInstance(String login, String displayName, String timestamp, Status status,
			boolean admin) {
		return new GroupChatMemberData(login, displayName, timestamp, status, admin);
	}

	public static GroupChatMemberData newInstance(JSONObject jsonObject, Type type) {
		return new GroupChatMemberData(jsonObject, type);
	}

	/**
	 * Login comes from "login" when present, otherwise from "guest", and is an empty string if
	 * neither exists. The contact lookup runs last, so it uses that login.
	 */
	public static GroupChatMemberData newInstanceFromConfStatus(JSONObject jsonRoot, Type type) {
		GroupChatMemberData gMemberData = new GroupChatMemberData();
		if (jsonRoot.has(LOGIN_LONG_PARAM))
			gMemberData.setData("th_pa_data1", jsonRoot.optString(LOGIN_LONG_PARAM));
		else
			gMemberData.setData("th_pa_data1", jsonRoot.optString(GUEST_LONG_PARAM));
		gMemberData.updateConfStatus(jsonRoot, type);
		gMemberData.bindContact();
		return gMemberData;
	}

	/**
	 * The chained constructor sets WAITING first, and the given status then replaces it.
	 */
	protected GroupChatMemberData(String login, String displayName, String timestamp, Status status, boolean admin) {
		this(login, displayName, timestamp);
		setStatus(status);
		setAdmin(admin);
		setMimeType(1);
	}

	public void updateData(JSONObject jsonObject, Type type) {
		setMemberType(type);
		updateData(jsonObject);
	}

	/**
	 * Missing keys overwrite login, display name and timestamp with empty strings and clear admin,
	 * because optString yields "" and optBoolean yields false. For example, {"l":"bob","s":"J"}
	 * sets JOINED because matching ignores case, while {"l":"bob","s":"x"} keeps the old status.
	 */
	public void updateData(JSONObject jsonObject) {
		setData("th_pa_data1", jsonObject.optString(LOGIN_PARAM));
		setData("th_pa_data2", jsonObject.optString(DISPLAY_NAME_PARAM));
		setData("th_pa_data3", jsonObject.optString(TIMESTAMP_PARAM));
		String status = jsonObject.optString(STATUS_PARAM);
		// An absent, empty or unknown status keeps the current one.
		if (!TextUtils.isEmpty(status) && Status.fromString(status) != null) {
			setStatus(Status.fromString(status));
		}
		setAdmin(jsonObject.optBoolean(ADMIN_PARAM));
		setMimeType(1);
	}

	public void updateConfStatus(JSONObject jsonObject, Type type) {
		setMemberType(type);
		if (jsonObject.has("display_name")) {
			setData("th_pa_data2", jsonObject.optString("display_name"));
		}
		// Video wins when both flags are set, so {"a":1,"v":1} gives VIDEO. Absent keys read as 0,
		// so no flags gives NONE.
		if (jsonObject.optInt("v") == 1 || jsonObject.optInt("video") == 1) {
			mediaType = MediaType.VIDEO;
		} else if (jsonObject.optInt("a") == 1 || jsonObject.optInt("audio") == 1) {
			mediaType = MediaType.AUDIO;
		} else {
			mediaType = MediaType.NONE;
		}
		connectionStatus = jsonObject.optInt("status");
	}

	public void updateCallIdStatus(JSONObject jsonObject) {
		processId = jsonObject.optString("pid");
	}

	public String getLogin() {
		return getData("th_pa_data1");
	}

	public String getDisplayName() {
		// A bound contact's name takes precedence over the stored th_pa_data2.
		return mContact != null ? mContact.getDisplayName() : getData("th_pa_data2");
	}

	public void setMediaType(MediaType type) {
		this.mediaType = type;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	private void setMemberType(Type type) {
		this.mMemberType = type;
	}

	public int getConnectionStatus() {
		return connectionStatus;
	}

	public String getProcessId() {
		return processId;
	}

	public Contact getContact() {
		return mContact;
	}

	/**
	 * The lookup runs only while no contact is bound, and the login is dropped from the DAO cache
	 * before fetching. If the fetch yields null, a later call tries again. The cast requires the
	 * provider to be a ContactsDAO.
	 */
	public GroupChatMemberData bindContact() {
		if (mContact == null) {
			((ContactsDAO) ContactsDAOProvider.getProvider()).removeContactFromCache(getLogin());
			mContact = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber(getLogin(), null, false);
		}
		return this;
	}

	public String getTimestamp() {
		return getData("th_pa_data3");
	}

	public Status getStatus() {
		// An absent column reads as 0, which is JOINED. Because rows store ordinals, reordering
		// Status changes the meaning of saved data.
		int status = getDataInt("th_pa_data4");
		return Status.values()[status];
	}

	public void setStatus(Status status) {
		setData("th_pa_data4", status.ordinal());
	}

	public void setAdmin(boolean isAdmin) {
		setData("th_pa_data5", isAdmin);
	}

	public boolean isAdmin() {
		return getDataBoolean("th_pa_data5");
	}

	/**
	 * With a known id, the row is deleted or updated by that id. Otherwise a row is matched by
	 * thread, mime type and login: a match is deleted, or its id is adopted and the row updated
	 * only if the contents differ. With no match, a new row is inserted and its id is taken from
	 * the returned URI's last path segment. A delete with no match does nothing.
	 */
	public void save(Context context, long threadId, boolean delete) {
		if (threadId < 0) {
			throw new IllegalArgumentException("threadId should be >=0");
		}
		setThreadId(threadId);
		if (getId() >= 0) {
			if (delete) {
				context.getContentResolver().delete(Uri.withAppendedPath(getContentUri(), Long.toString(getId())), null,
						null);
			} else {
				context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(getId())),
						createContentValues(), null, null);
			}
		} else {
			Cursor c = context.getContentResolver().query(ThreadsParamsColumns.CONTENT_URI,
					ThreadsParamsColumns.PROJECTION,
					"thread_id=? AND mime_type=? AND th_pa_data1=?",
					new String[] { String.valueOf(getThreadId()), String.valueOf(getMimeType()),
							String.valueOf(getLogin()) }, null);
			if (c != null) {
				try {
				if (c.moveToFirst()) {
					// The cursor is read at offset 0, so PROJECTION must give id, thread_id and
					// mime_type followed by the six data columns.
					GroupChatMemberData data = new GroupChatMemberData(c, 0);
					if (delete) {
						context.getContentResolver().delete(
								Uri.withAppendedPath(getContentUri(), Long.toString(data.getId())), null, null);
					} else {
						setId(data.getId());
						// equals ignores id, so adopting the id first does not make every
						// comparison fail.
						if (!data.equals(this)) {
							context.getContentResolver().update(
									Uri.withAppendedPath(getContentUri(), Long.toString(data.getId())),
									createContentValues(threadId), null, null);
						}
					}
				} else if (!delete) {
					setId(Long.parseLong(context.getContentResolver().insert(getContentUri(), createContentValues())
							.getLastPathSegment()));
				}
				} finally {
					c.close();
				}
			}
		}
	}

	/**
	 * Matches the base createContentValues but takes the thread id from the argument rather than
	 * the field.
	 */
	public ContentValues createContentValues(long threadId) {
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("mime_type", getMimeType());
		Map<String, String> data = getAllData();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		return values;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes only the login, which equals also compares through the data map, so equal objects
		// hash alike. A null login hashes to 31.
		int result = getLogin() == null ? 0 : getLogin().hashCode();
		result = prime + result;
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mContact, flags);
		dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
		dest.writeInt(mMemberType == null ? -1 : mMemberType.ordinal());
		dest.writeString(processId);
		dest.writeInt(connectionStatus);
	}

	public static final Creator<GroupChatMemberData> CREATOR = new Creator<GroupChatMemberData>() {

		@Override
		public final GroupChatMemberData[] newArray(int size) {
			return new GroupChatMemberData[size];
		}

		@Override
		public final GroupChatMemberData createFromParcel(Parcel in) {
			return new GroupChatMemberData(in);
		}

	};

	public enum Status {
		JOINED("j"), WAITING("w"), LEFT("l"), DELETED("d");

		private String status;

		private Status(String status) {
			this.status = status;
		}

		public final String getStatusText() {
			return status;
		}

		/**
		 * Matching ignores case, and null or unmatched text returns null.
		 */
		public static Status fromString(String text) {
			if (text != null) {
				for (Status s : Status.values()) {
					if (text.equalsIgnoreCase(s.status)) {
						return s;
					}
				}
			}
			return null;
		}
	}

	public enum Type {
		MEMBER, GUEST
	}

	public enum MediaType {
		AUDIO, VIDEO, NONE
	}
}
