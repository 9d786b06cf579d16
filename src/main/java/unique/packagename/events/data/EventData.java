package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * One row of the events table. The fixed columns are fields; data1..data7, state and size live in
 * a map keyed by column name. A dirty event is picked up by EventsService, whose factory sends or
 * confirms it and then finishes processing (dirty cleared) or records an error.
 */
public class EventData implements Parcelable {

	public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
		public final EventData createFromParcel(Parcel in) {
			return new EventData(in);
		}

		public final EventData[] newArray(int size) {
			return new EventData[size];
		}
	};

	/** Columns of a joined or aggregated cursor that follow the 34 event columns: the thread. */
	private static final int THREAD_COLUMNS_START = 34;

	private long id = -1;
	private int sourceId = -1;
	private String confId;
	private String number;
	private String displayName;
	private String gcFrom;
	private int type;
	private int subtype;
	private long timestamp;
	private long date;
	private Long processTimestamp;
	private int direction;
	private boolean pay;
	/** A star or delete made here that the history sync has to send. */
	private boolean sync;
	private boolean dirty;
	private int newCount;
	private boolean star;
	private boolean deleted;
	private String error;
	private int flags;
	private long transferredBytes;
	private String confIdReplay;
	private Map<String, String> data = new HashMap<String, String>();
	private ThreadData thread;

	/** The event this one replies to; kept in the data_replay column as JSON. */
	protected EventData eventDataReplay;

	public EventData() {
	}

	/**
	 * Reads the columns in DataColumns.PROJECTION order; a joined or aggregated cursor also gives
	 * the thread.
	 */
	public EventData(Cursor c) {
		id = c.getLong(DataColumns.ID_CURSOR_INDEX);
		sourceId = c.getInt(DataColumns.SOURCE_ID_CURSOR_INDEX);
		confId = c.getString(DataColumns.CONF_ID_CURSOR_INDEX);
		number = c.getString(DataColumns.NUMBER_CURSOR_INDEX);
		displayName = c.getString(DataColumns.DISPLAY_NAME_CURSOR_INDEX);
		gcFrom = c.getString(DataColumns.GC_FROM_CURSOR_INDEX);
		type = c.getInt(DataColumns.TYPE_CURSOR_INDEX);
		subtype = c.getInt(DataColumns.SUBTYPE_CURSOR_INDEX);
		timestamp = c.getLong(DataColumns.TIMESTAMP_CURSOR_INDEX);
		date = c.getLong(DataColumns.DATE_CURSOR_INDEX);
		processTimestamp = c.isNull(DataColumns.PROCESS_TIMESTAMP_CURSOR_INDEX) ? null : c.getLong(DataColumns.PROCESS_TIMESTAMP_CURSOR_INDEX);
		direction = c.getInt(DataColumns.DIRECTION_CURSOR_INDEX);
		setDataNoEmpty("state", c.getString(DataColumns.STATE_CURSOR_INDEX));
		pay = c.getInt(DataColumns.PAY_CURSOR_INDEX) == 1;
		sync = c.getInt(DataColumns.SYNC_CURSOR_INDEX) > 0;
		dirty = c.getInt(DataColumns.DIRTY_CURSOR_INDEX) > 0;
		newCount = c.getInt(DataColumns.NEW_CURSOR_INDEX);
		star = c.getInt(DataColumns.STAR_CURSOR_INDEX) == 1;
		deleted = c.getInt(DataColumns.DELETED_CURSOR_INDEX) == 1;
		error = c.getString(DataColumns.ERROR_CURSOR_INDEX);
		flags = c.getInt(DataColumns.FLAGS_CURSOR_INDEX);
		setDataNoEmpty("size", c.getString(DataColumns.SIZE_CURSOR_INDEX));
		transferredBytes = c.getLong(DataColumns.TRANSFERRED_BYTES_CURSOR_INDEX);
		parseReplay(c.getString(DataColumns.DATA_REPLAY_CURSOR_INDEX));
		for (int i = 1; i <= 7; i++) {
			setDataNoEmpty("data" + i, c.getString(DataColumns.DATA_REPLAY_CURSOR_INDEX + i));
		}
		// a joined row always carries its thread, a new one while the threads table has none yet
		if (c.getColumnCount() > THREAD_COLUMNS_START + 11) {
			thread = c.isNull(THREAD_COLUMNS_START) ? new ThreadData(this, displayName) : new ThreadData(c, THREAD_COLUMNS_START);
		}
	}

	public EventData(EventData o) {
		id = o.id;
		sourceId = o.sourceId;
		confId = o.confId;
		number = o.number;
		displayName = o.displayName;
		gcFrom = o.gcFrom;
		type = o.getType();
		subtype = o.subtype;
		timestamp = o.timestamp;
		date = o.date;
		processTimestamp = o.processTimestamp;
		direction = o.direction;
		pay = o.pay;
		sync = o.sync;
		dirty = o.dirty;
		newCount = o.newCount;
		star = o.star;
		deleted = o.deleted;
		error = o.error;
		flags = o.flags;
		transferredBytes = o.transferredBytes;
		confIdReplay = o.confIdReplay;
		eventDataReplay = o.eventDataReplay;
		data.putAll(o.data);
		thread = o.thread;
	}

	/**
	 * A new event of type message (3) with the remote party, e.g. an outgoing message with
	 * direction 0. A SipFormattedUri is kept as it is; a plain SipUri is formatted first.
	 */
	public EventData(SipUri number, long timestamp, int direction) {
		this.type = 3;
		this.timestamp = timestamp;
		this.direction = direction;
		setAndFormatUri(number);
	}

	/**
	 * A new group chat event (type 4): the chat id is the number.
	 */
	public EventData(String chatId, long timestamp, int direction) {
		this.type = 4;
		this.number = chatId;
		this.timestamp = timestamp;
		this.direction = direction;
	}

	protected EventData(Parcel in) {
		id = in.readLong();
		sourceId = in.readInt();
		confId = in.readString();
		number = in.readString();
		displayName = in.readString();
		gcFrom = in.readString();
		type = in.readInt();
		subtype = in.readInt();
		timestamp = in.readLong();
		date = in.readLong();
		processTimestamp = (Long) in.readValue(Long.class.getClassLoader());
		direction = in.readInt();
		pay = in.readInt() == 1;
		sync = in.readInt() == 1;
		dirty = in.readInt() == 1;
		newCount = in.readInt();
		star = in.readInt() == 1;
		deleted = in.readInt() == 1;
		error = in.readString();
		flags = in.readInt();
		transferredBytes = in.readLong();
		confIdReplay = in.readString();
		eventDataReplay = in.readParcelable(EventData.class.getClassLoader());
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			data.put(in.readString(), in.readString());
		}
		thread = in.readParcelable(ThreadData.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(sourceId);
		dest.writeString(confId);
		dest.writeString(number);
		dest.writeString(displayName);
		dest.writeString(gcFrom);
		dest.writeInt(getType());
		dest.writeInt(subtype);
		dest.writeLong(timestamp);
		dest.writeLong(date);
		dest.writeValue(processTimestamp);
		dest.writeInt(direction);
		dest.writeInt(pay ? 1 : 0);
		dest.writeInt(sync ? 1 : 0);
		dest.writeInt(dirty ? 1 : 0);
		dest.writeInt(newCount);
		dest.writeInt(star ? 1 : 0);
		dest.writeInt(deleted ? 1 : 0);
		dest.writeString(error);
		dest.writeInt(this.flags);
		dest.writeLong(transferredBytes);
		dest.writeString(confIdReplay);
		dest.writeParcelable(eventDataReplay, flags);
		dest.writeInt(data.size());
		for (Map.Entry<String, String> entry : data.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeParcelable(thread, flags);
	}

	/**
	 * A local id for an attachment file that has no server id yet.
	 */
	public static String generateLocalAttId() {
		return UUID.randomUUID().toString();
	}

	protected Uri getContentUri() {
		return DataColumns.CONTENT_URI;
	}

	public EventData getNewData() {
		return new EventData();
	}

	/**
	 * A copy of this event to be sent to another chat (conversationType 3) or group chat (4): a
	 * new outgoing event in the forward state (-1), with its own conf id.
	 */
	public EventData cloneDataToForward(String numberOrRid, String displayName, int conversationType) {
		EventData clone = getNewData();
		clone.type = conversationType;
		clone.subtype = subtype;
		clone.data.putAll(data);
		clone.flags = flags;
		clone.number = numberOrRid;
		clone.displayName = displayName;
		clone.direction = 0;
		clone.timestamp = System.currentTimeMillis();
		clone.confId = UUID.randomUUID().toString().substring(2, 8);
		clone.setState(-1);
		clone.setThread(new ThreadData(clone, displayName));
		return clone;
	}

	// ---- identity and addressing

	public long getId() {
		return id;
	}

	public int getSourceId() {
		return sourceId;
	}

	public EventData setSourceId(int sourceId) {
		this.sourceId = sourceId;
		return this;
	}

	public String getConfId() {
		return confId;
	}

	public EventData setConfId(String confId) {
		this.confId = confId;
		return this;
	}

	public String getConfIdReplay() {
		return confIdReplay;
	}

	public void setConfIdReplay(String confIdReplay) {
		this.confIdReplay = confIdReplay;
	}

	public String getNumber() {
		return number;
	}

	public EventData setAndFormatNumber(String number) {
		this.number = number == null ? null : SipFormattedUri.formatUser(new SipUri(number).getUser());
		return this;
	}

	/**
	 * For group chat events the chat id is kept as the number.
	 */
	public EventData setChatId(String chatId) {
		this.number = chatId;
		return this;
	}

	public void setAndFormatUri(SipUri uri) {
		SipFormattedUri formatted = uri.buildFormattedUri();
		number = formatted.getUser();
		pay = formatted.isExternal();
		if (!TextUtils.isEmpty(formatted.getDisplayName())) {
			setAndFormatDisplayName(formatted.getDisplayName());
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setAndFormatDisplayName(String displayName) {
		this.displayName = displayName == null ? null : displayName.trim();
	}

	public String getGcFrom() {
		return gcFrom;
	}

	public EventData setGcFrom(String gcFrom) {
		this.gcFrom = gcFrom;
		return this;
	}

	public void setAndFormatGcFrom(String gcFrom) {
		this.gcFrom = SipFormattedUri.formatUser(gcFrom);
	}

	/**
	 * The other party of a chat or call, external (reached by the phone network) when the event
	 * was paid.
	 */
	public SipFormattedUri getRemoteSipUri() {
		SipUri uri = new SipUri(number, null, displayName, "");
		uri.setExternal(pay);
		return uri.buildFormattedUri();
	}

	public ThreadData getThread() {
		return thread;
	}

	public void setThread(ThreadData thread) {
		this.thread = thread;
	}

	public boolean hasReplay() {
		return !TextUtils.isEmpty(confIdReplay);
	}

	public EventData getEventDataReplay() {
		return eventDataReplay;
	}

	public void setEventDataReplay(EventData replay) {
		eventDataReplay = replay;
		if (replay != null) {
			confIdReplay = replay.getConfId();
		}
	}

	// ---- classification and state

	public int getType() {
		return type;
	}

	public EventData setType(int type) {
		this.type = type;
		return this;
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public int getDirection() {
		return direction;
	}

	public EventData setDirection(int direction) {
		this.direction = direction;
		return this;
	}

	public boolean isIncoming() {
		return direction == DataColumns.Direction.INCOMING;
	}

	public int getState() {
		return getDataInt("state");
	}

	public void setState(int state) {
		setData("state", state);
	}

	public String getError() {
		return error;
	}

	public boolean isError() {
		return !TextUtils.isEmpty(error);
	}

	public boolean isPay() {
		return pay;
	}

	public EventData setPay(boolean pay) {
		this.pay = pay;
		return this;
	}

	public boolean isNew() {
		return newCount > 0;
	}

	/** The new column; an aggregated cursor gives the sum over its rows. */
	public int getNewInt() {
		return newCount;
	}

	public EventData setNew(int newCount) {
		this.newCount = newCount;
		return this;
	}

	public void setIsNew(boolean isNew) {
		newCount = isNew ? 1 : 0;
	}

	public boolean isStar() {
		return star;
	}

	public EventData setStar(int star) {
		this.star = star == 1;
		return this;
	}

	/** A star set by the user, marked for the history sync. */
	public void setStar(boolean star) {
		this.star = star;
		sync = true;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public EventData setDeleted(int deleted) {
		this.deleted = deleted == 1;
		return this;
	}

	/** A delete by the user, marked for the history sync. */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
		sync = true;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/** Still to be sent, received or confirmed by EventsService. */
	public boolean isPendingTransaction() {
		return dirty;
	}

	public boolean isGroupChatType() {
		return getType() == 4;
	}

	public boolean isCommand() {
		return getType() == -1;
	}

	/** Delivery and read receipts parse to subtype -1 and are not stored as events. */
	public boolean isEligibleToSave() {
		return subtype != DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	// ---- time and size

	public long getTimestamp() {
		return timestamp;
	}

	public EventData setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/** The date column: the timestamp cut to its day (voicemails keep the timestamp). */
	public long getTimestampDate() {
		return date;
	}

	public long getSize() {
		return getDataLong("size");
	}

	public void setSize(long size) {
		setData("size", size);
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	public void setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
	}

	// ---- data map

	public String getData(String key) {
		return data.get(key);
	}

	public int getDataInt(String key) {
		return data.get(key) != null ? Integer.parseInt(data.get(key)) : 0;
	}

	public long getDataLong(String key) {
		return data.get(key) != null ? Long.parseLong(data.get(key)) : 0;
	}

	public double getDataDouble(String key) {
		return data.get(key) != null ? Double.parseDouble(data.get(key)) : 0.0;
	}

	public float getDataFloat(String key) {
		return data.get(key) != null ? Float.parseFloat(data.get(key)) : 0.0f;
	}

	public boolean getDataBoolean(String key) {
		return Boolean.parseBoolean(data.get(key));
	}

	public EventData setData(String key, String value) {
		data.put(key, value);
		return this;
	}

	public EventData setData(String key, int value) {
		data.put(key, Integer.toString(value));
		return this;
	}

	public EventData setData(String key, long value) {
		data.put(key, Long.toString(value));
		return this;
	}

	public EventData setData(String key, boolean value) {
		data.put(key, Boolean.toString(value));
		return this;
	}

	private void setDataNoEmpty(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			data.put(key, value);
		}
	}

	// ---- message body

	public String getMessageBody() {
		return getData("data1");
	}

	public String getEmailString() {
		return getMessageBody();
	}

	/** The header of an outgoing attachment body, e.g. "~[ATT RID:'..' type:'0' ..]". */
	public String getPropertiesSection() {
		return "";
	}

	/** The JSON block of the body: here the replied message, if any. */
	protected String getMetadataJsonString() {
		if (!hasReplay()) {
			return "";
		}
		try {
			return new JSONObject().put("replay", new JSONObject().put("id", confIdReplay)).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The body of the SIP MESSAGE that carries this event, in the form the message parsers read:
	 * an outgoing event is "~[ID:conf]" then its properties section or text, with the metadata JSON
	 * between; an incoming one is answered by "~[CONF:conf]" (state 0, delivered) or
	 * "~[READ:conf]" (read).
	 */
	public String getSipMessageBody() {
		if (isIncoming()) {
			return (getState() == 0 ? "~[CONF:" : "~[READ:") + confId + "]";
		}
		String properties = getPropertiesSection();
		String body = TextUtils.isEmpty(properties) ? getMetadataJsonString() + getMessageBody()
				: properties + getMetadataJsonString();
		return "~[ID:" + confId + "]" + body;
	}

	// ---- persistence

	protected ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("source_id", sourceId);
		cv.put("conf_id", confId);
		cv.put("number", number);
		cv.put("display_name", displayName);
		cv.put("gc_from", gcFrom);
		cv.put("type", getType());
		cv.put("subtype", subtype);
		cv.put("timestamp", timestamp);
		if (date > 0) {
			cv.put("date", date);
		}
		cv.put("process_timestamp", processTimestamp);
		cv.put("direction", direction);
		cv.put("pay", pay ? 1 : 0);
		cv.put("sync", sync ? 1 : 0);
		cv.put("dirty", dirty ? 1 : 0);
		cv.put("new", newCount);
		cv.put("star", star ? 1 : 0);
		cv.put("deleted", deleted ? 1 : 0);
		// "" when there is none: the provider hands the value on in notification URIs, where null reads "null"
		cv.put("error", error == null ? "" : error);
		cv.put("flags", flags);
		cv.put("transferredBytes", transferredBytes);
		cv.put("data_replay", replayToJson());
		for (Map.Entry<String, String> entry : data.entrySet()) {
			cv.put(entry.getKey(), entry.getValue());
		}
		return cv;
	}

	/**
	 * Inserts the event (and its thread, see saveThread) or updates it by id.
	 */
	protected void save(Context context) {
		if (id < 0) {
			Uri uri = context.getContentResolver().insert(getContentUri(), createContentValues());
			id = Long.parseLong(uri.getLastPathSegment());
		} else {
			context.getContentResolver().update(Uri.withAppendedPath(getContentUri(), Long.toString(id)),
					createContentValues(), null, null);
		}
		saveThread(context);
	}

	/**
	 * A thread limited to ONLY_INSERT is written only when no thread has its number and type yet.
	 */
	private void saveThread(Context context) {
		if (thread == null) {
			return;
		}
		if (thread.getAllowedOperation() == ThreadData.Operation.ONLY_INSERT) {
			Cursor c = context.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
					new String[] { "_id" }, "th_number=? AND th_type=?",
					new String[] { thread.getNumber(), Integer.toString(thread.getType()) }, null);
			boolean exists = c != null && c.getCount() > 0;
			if (c != null) {
				c.close();
			}
			if (exists) {
				return;
			}
		}
		thread.save(context, false);
	}

	/** Saves the event for EventsService to send, receive or confirm. */
	public void saveForProcessing(Context context) {
		dirty = true;
		processTimestamp = null;
		save(context);
	}

	/** Saves the event as done: EventsService leaves it alone. */
	public void saveAndFinishProcessing(Context context) {
		dirty = false;
		processTimestamp = null;
		save(context);
	}

	/** Saves the event as failed, with the error (mostly a status code) shown beside it. */
	public void saveWithError(Context context, String error) {
		this.error = error;
		dirty = false;
		save(context);
	}

	/** Clears the error and hands the event to EventsService again, e.g. to resend it. */
	public void resetProcessAndSave(Context context) {
		error = null;
		saveForProcessing(context);
	}

	public ContentProviderOperation getContentProviderOperation() {
		ContentProviderOperation.Builder builder = id < 0 ? ContentProviderOperation.newInsert(getContentUri())
				: ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(id)));
		return builder.withValues(createContentValues()).build();
	}

	/**
	 * Takes over what the server knows of this event: its id there, flags and a later state.
	 */
	public void updateSync(EventData server) {
		sourceId = server.sourceId;
		star = server.star;
		deleted = server.deleted;
		if (server.getState() > getState()) {
			setState(server.getState());
		}
		if (!server.isNew()) {
			newCount = 0;
		}
	}

	private String replayToJson() {
		if (!hasReplay()) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("conf_id", confIdReplay);
			if (eventDataReplay != null) {
				EventData r = eventDataReplay;
				json.put("number", r.number).put("display_name", r.displayName).put("gc_from", r.gcFrom)
						.put("type", r.getType()).put("subtype", r.subtype).put("direction", r.direction)
						.put("timestamp", r.timestamp);
				for (Map.Entry<String, String> entry : r.data.entrySet()) {
					json.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	private void parseReplay(String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(value);
			confIdReplay = json.optString("conf_id");
			if (json.has("type")) {
				EventData r = new EventData();
				r.confId = confIdReplay;
				r.number = json.optString("number");
				r.displayName = json.optString("display_name", null);
				r.gcFrom = json.optString("gc_from", null);
				r.type = json.optInt("type");
				r.subtype = json.optInt("subtype");
				r.direction = json.optInt("direction");
				r.timestamp = json.optLong("timestamp");
				for (int i = 1; i <= 7; i++) {
					r.setDataNoEmpty("data" + i, json.optString("data" + i, null));
				}
				r.setDataNoEmpty("state", json.optString("state", null));
				r.setDataNoEmpty("size", json.optString("size", null));
				eventDataReplay = r;
			}
		} catch (JSONException e) {
			confIdReplay = null;
		}
	}

	@Override
	public String toString() {
		return "EventData{id=" + id + ", type=" + getType() + ", subtype=" + subtype + ", number=" + number
				+ ", confId=" + confId + ", direction=" + direction + ", dirty=" + dirty + ", error=" + error
				+ ", data=" + data + "}";
	}
}
