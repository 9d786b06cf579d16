/*
 * Holds one row of the thread params table: id, thread id, mime type and a map from column name to
 * string value. A row is read from a cursor, turned into ContentValues, or passed through a
 * Parcel. All values are kept as strings, and typed getters parse them on read.
 */
package unique.packagename.events.data.thread.params;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.ThreadsContract.ThreadsParamsColumns;

public class ThreadParamData implements Parcelable {

	/**
	 * -1 marks an object with no stored row, which GroupChatMemberData.save checks.
	 */
	private long id = -1;
	private long threadId = -1;
	private long mimeType;
	private Map<String, String> data = new HashMap<String, String>();

	ThreadParamData() {
	}

	/**
	 * Expects id, thread id and mime type at offset, offset+1 and offset+2, with the data columns
	 * right after them.
	 */
	public ThreadParamData(Cursor cursor, int offset) {
		setId(cursor.getLong(offset + 0)).setThreadId(cursor.getLong(offset + 1))
				.setMimeType(cursor.getInt(offset + 2));
		parse(cursor, offset);
	}

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	protected ThreadParamData(Parcel in) {
		id = in.readLong();
		threadId = in.readLong();
		mimeType = in.readLong();
		int dataSize = in.readInt();
		data = new HashMap<String, String>(dataSize);
		for (int i = 0; i < dataSize; i++) {
			data.put(in.readString(), in.readString());
		}
	}

	public ThreadParamData setId(long id) {
		this.id = id;
		return this;
	}

	public long getId() {
		return id;
	}

	public ThreadParamData setThreadId(long threadId) {
		this.threadId = threadId;
		return this;
	}

	public long getThreadId() {
		return threadId;
	}

	public ThreadParamData setMimeType(long mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public long getMimeType() {
		return mimeType;
	}

	public String getData(String column) {
		return data.get(column);
	}

	public int getDataInt(String column) {
		// An absent column reads 0, and a non-numeric value throws NumberFormatException.
		return data.get(column) != null ? Integer.parseInt(data.get(column)) : 0;
	}

	public boolean getDataBoolean(String column) {
		// True only for the text "true" in any case; an absent or other value gives false.
		return data.get(column) != null ? Boolean.parseBoolean(data.get(column)) : false;
	}

	public ThreadParamData setData(String column, String value) {
		data.put(column, value);
		return this;
	}

	public ThreadParamData setData(String column, int value) {
		data.put(column, Integer.toString(value));
		return this;
	}

	public ThreadParamData setData(String column, long value) {
		data.put(column, Long.toString(value));
		return this;
	}

	public ThreadParamData setData(String column, boolean value) {
		data.put(column, Boolean.toString(value));
		return this;
	}

	protected void parse(Cursor cursor, int offset) {
		setDataNoEmpty("th_pa_data1", cursor.getString(offset + 3)).setDataNoEmpty("th_pa_data2", cursor.getString(offset + 4)).setDataNoEmpty("th_pa_data3",
				cursor.getString(offset + 5)).setDataNoEmpty("th_pa_data4", cursor.getString(offset + 6)).setDataNoEmpty("th_pa_data5", cursor.getString(offset + 7))
				.setDataNoEmpty("th_pa_data6", cursor.getString(offset + 8));
	}

	/**
	 * Null or empty cursor strings leave the key absent, so getData returns null for them rather
	 * than "".
	 */
	private ThreadParamData setDataNoEmpty(String key, String value) {
		if (!TextUtils.isEmpty(value))
			data.put(key, value);
		return this;
	}

	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("thread_id", getThreadId());
		values.put("mime_type", getMimeType());
		Map<String, String> data = getAllData();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		return values;
	}

	/**
	 * Returns the internal map itself, so changes made through it change this object.
	 */
	public Map<String, String> getAllData() {
		return data;
	}

	public static Uri getContentUri() {
		return ThreadsParamsColumns.CONTENT_URI;
	}

	@Override
	public String toString() {
		return "ThreadParamData{" + "id=" + id + ", threadId=" + threadId + ", mimeType=" + mimeType + ", data=" + data + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ThreadParamData that = (ThreadParamData) o;

		if (threadId != that.threadId) return false;
		if (mimeType != that.mimeType) return false;
		return !(data != null ? !data.equals(that.data) : that.data != null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(threadId);
		dest.writeLong(mimeType);
		dest.writeInt(data.size());
		for (Map.Entry<String, String> entry : data.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static final Creator<ThreadParamData> CREATOR = new Creator<ThreadParamData>() {
		@Override
		public ThreadParamData createFromParcel(Parcel in) {
			return new ThreadParamData(in);
		}

		@Override
		public ThreadParamData[] newArray(int size) {
			return new ThreadParamData[size];
		}
	};
}
