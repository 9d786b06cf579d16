/*
 * Represents one conversation thread row: number, type, name, archive and sync flags, plus extra
 * string values keyed by provider column name. Instances come from a JSON object, from event data,
 * from a cursor row at an offset or from a Parcel, and go back out as ContentValues or batch
 * operations. save finds the row by id when one is known, otherwise by number and type, then
 * updates, deletes or inserts it, and stores the id of an inserted row. writeToParcel and the
 * Parcel constructor must keep the same field order; the sync flag and allowed operation are not
 * parceled.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unique.packagename.events.ThreadsContract.DataColumns;
import unique.packagename.events.data.EventData;

public class ThreadData implements Parcelable {
    public static final Creator<ThreadData> CREATOR = new ThreadDataCreator();
    /**
     * Matches provider rows by thread number and type; save binds the number and the type as a
     * decimal string.
     */
    private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

    /**
     * Short JSON keys read only by the JSON constructor: the login key sets type 3, the group key
     * sets type 4, and an archive value of 1 means archived.
     */
    private static final String KEY_THREAD_LOGIN = "thl";
    private static final String KEY_THREAD_GC = "thg";
    private static final String KEY_ARCHIVED = "fa";

    public enum Operation {
        ONLY_INSERT, INSERT_OR_UPDATE
    }

    /**
     * -1 marks a thread with no stored row yet; save treats any id of 0 or more as stored, while
     * getInsertOrUpdateOperation checks for exactly -1.
     */
    private long id = -1;
    private String number;
    private int type;
    private String name;
    /**
     * Keys are provider column names such as "th_data1"; createContentValues copies them verbatim
     * as columns.
     */
    private Map<String, String> data = new HashMap<String, String>();
    private Operation allowedOperation = Operation.INSERT_OR_UPDATE;
    private boolean isArchived = false;
    private boolean isSync = false;

    /**
     * Leaves id at -1 and data empty.
     */
    ThreadData() {
    }

    /**
     * If both keys are present, the group key wins because it is applied second:
     * {"thl":"a","thg":"b"} gives number "b" and type 4. A missing archive key reads as 0, so not
     * archived, and the id stays -1.
     */
    public ThreadData(JSONObject json) {
        if (json.has(KEY_THREAD_LOGIN)) {
            this.setNumber(json.optString(KEY_THREAD_LOGIN));
            this.setType(3);
        }
        if (json.has(KEY_THREAD_GC)) {
            this.setNumber(json.optString(KEY_THREAD_GC));
            this.setType(4);
        }
        this.isArchived = json.optInt(KEY_ARCHIVED) == 1;
    }

    /**
     * The lookup key goes to th_data1 and the thumbnail URI to th_data2, each only when non-null,
     * so an absent value leaves no map entry.
     */
    private ThreadData(EventData eventData, String name,
                       String lookupKey,
                       String photoThumbnailUri) {
        this.setNumber(eventData.getNumber());
        this.setType(eventData.getType());
        this.setName(name);
        if (lookupKey != null) {
            this.setData("th_data1", lookupKey);
        }
        if (photoThumbnailUri != null) {
            this.setData("th_data2", photoThumbnailUri);
        }
    }

    /**
     * Leaves data empty and id at -1.
     */
    public ThreadData(EventData eventData, String name) {
        this.setNumber(eventData.getNumber());
        this.setType(eventData.getType());
        this.setName(name);
    }

    public ThreadData(Cursor defaultCursor) {
        this(defaultCursor, 0);
    }

    // Columns are read starting at the given offset: id, number, type, name, archive, sync, data1..data6
    public ThreadData(Cursor defaultCursor, int shift) {
        this.setId(defaultCursor.getLong(shift + 0));
        this.setNumber(defaultCursor.getString(shift + 1));
        this.setType(defaultCursor.getInt(shift + 2));
        this.setName(defaultCursor.getString(shift + 3));
        this.setArchived(defaultCursor.getInt(shift + 4));
        this.setSync(defaultCursor.getInt(shift + 5));
        // Reads the extra columns at shift+6 through shift+11.
        this.parse(defaultCursor, shift);
    }

    /**
     * Reads in the order writeToParcel writes; isSync comes back false and allowedOperation as
     * INSERT_OR_UPDATE.
     */
    protected ThreadData(Parcel in) {
        this.id = in.readLong();
        this.number = in.readString();
        this.type = in.readInt();
        this.isArchived = in.readInt() == 1;
        this.name = in.readString();
        int mapSize = in.readInt();
        for (int i = 0; i < mapSize; i++) {
            this.data.put(in.readString(), in.readString());
        }
    }

    /**
     * The thumbnail is passed as null, so at most th_data1 is set.
     */
    public static ThreadData newInstanceFromContact(
            EventData eventData, Contact contact) {
        return new ThreadData(eventData,
                contact.getDisplayName(),
                contact.getLookupKey(),
                null
        );
    }

    public ThreadData setId(long id) {
        this.id = id;

        return this;
    }

    public long getId() {
        return this.id;
    }

    public ThreadData setNumber(String number) {
        this.number = number;

        return this;
    }

    public String getNumber() {
        return this.number;
    }

    public ThreadData setType(int type) {
        this.type = type;

        return this;
    }

    public int getType() {
        return type;
    }

    public ThreadData setName(String name) {
        this.name = name;

        return this;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getData(String key) {
        return this.data.get(key);
    }

    /**
     * An absent key yields 0; a present value that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public int getDataInt(String key) {
        return this.data.get(key) != null ? Integer.parseInt(this.data.get(key)) : 0;
    }

    public long getDataLong(String key) {
        return this.data.get(key) != null ? Long.parseLong(this.data.get(key)) : 0;
    }

    public double getDataDouble(String key) {
        return this.data.get(key) != null ? Double.parseDouble(this.data.get(key)) : 0.0;
    }

    public float getDataFloat(String key) {
        return this.data.get(key) != null ? Float.parseFloat(this.data.get(key)) : 0.0f;
    }

    /**
     * Only a value equal to "true", ignoring case, gives true; an absent key gives false.
     */
    public boolean getDataBoolean(String key) {
        return this.data.get(key) != null ? Boolean.parseBoolean(this.data.get(key)) : false;
    }

    public ThreadData setData(String key, String value) {
        this.data.put(key, value);

        return this;
    }

    public ThreadData setData(String key, int value) {
        this.data.put(key, Integer.toString(value));

        return this;
    }

    public ThreadData setData(String key, long value) {
        this.data.put(key, Long.toString(value));

        return this;
    }

    public ThreadData setData(String key, boolean value) {
        this.data.put(key, Boolean.toString(value));

        return this;
    }

    /**
     * Returns the live map, so a caller's changes alter this object and what is saved.
     */
    public Map<String, String> getAllData() {
        return this.data;
    }

    public String getName() {
        return name;
    }

    public Operation getAllowedOperation() {
        return allowedOperation;
    }

    public void setAllowedOperation(Operation allowedOperation) {
        this.allowedOperation = allowedOperation;
    }

    protected Uri getContentUri() {
        return DataColumns.CONTENT_URI;
    }

    /**
     * Any value other than 1 reads as false.
     */
    private ThreadData setArchived(int isArchived) {
        this.isArchived = (isArchived == 1);

        return this;
    }

    private ThreadData setSync(int isSync) {
        this.isSync = (isSync == 1);

        return this;
    }

    private ThreadData setSync(boolean isSync) {
        this.isSync = isSync;

        return this;
    }

    /**
     * Also sets the sync flag, so an archive change is written with th_sync true; the int variant
     * used for cursor rows does not.
     */
    public ThreadData setArchived(boolean isArchived) {
        this.isArchived = isArchived;

        setSync(true);

        return this;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public boolean isSync() {
        return isSync;
    }

    /**
     * Data entries are put after the fixed columns, so a data key such as "th_name" would replace
     * the name column.
     */
    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("th_number", this.getNumber());
        cv.put("th_type", this.getType());
        cv.put("th_name", this.getName());
        cv.put("th_archive", this.isArchived());
        cv.put("th_sync", this.isSync());

        for (Map.Entry<String, String> entry : this.getAllData().entrySet()) {
            cv.put(entry.getKey(), entry.getValue());
        }

        return cv;
    }

    /**
     * Same as the public variant but with the caller's number and type, used by the lookup path in
     * save.
     */
    private ContentValues createContentValues(String number, int type) {
        ContentValues cv = new ContentValues();

        cv.put("th_number", number);
        cv.put("th_type", type);
        cv.put("th_name", this.getName());
        cv.put("th_archive", this.isArchived());
        cv.put("th_sync", this.isSync());

        for (Map.Entry<String, String> entry : this.getAllData().entrySet()) {
            cv.put(entry.getKey(), entry.getValue());
        }

        return cv;
    }

    /**
     * With a known id the row is updated or deleted by id and the number and type arguments are
     * ignored; otherwise the provider is queried by number and type and the first match is deleted
     * or updated, or a new row is inserted.
     */
    public void save(Context context, String number, int type, boolean delete) {
        if (this.getId() >= 0) {
            if (!delete) {
                context.getContentResolver().update(
                        Uri.withAppendedPath(getContentUri(),
                                Long.toString(this.getId())),
                        this.createContentValues(),
                        null,
                        null
                );
            } else {
                context.getContentResolver().delete(
                        Uri.withAppendedPath(getContentUri(),
                                Long.toString(this.getId())),
                        null,
                        null
                );
            }
        } else {
            Cursor cursor = context.getContentResolver().query(
                    DataColumns.CONTENT_URI,
                    DataColumns.PROJECTION,
                    SELECTION_THREADS,
                    new String[]{number, Integer.toString(type)},
                    null
            );
            // A null cursor leaves the provider untouched.
            if (cursor != null) {
                try {
                // Only the first matching row is used.
                if (cursor.moveToFirst()) {
                    ThreadData threadData = new ThreadData(cursor);
                    if (delete) {
                        context.getContentResolver().delete(
                                Uri.withAppendedPath(getContentUri(),
                                        Long.toString(threadData.getId())
                                ),
                                null,
                                null
                        );
                    } else {
                        // The row's id is adopted before comparing, although equals ignores ids;
                        // the comparison covers type, archive flag, number, name and data.
                        this.setId(threadData.getId());
                        // Skips the write when nothing compared differs; a change only in the sync
                        // flag, for example, is not written because equals ignores it.
                        if (!threadData.equals(this)) {
                            context.getContentResolver().update(
                                    Uri.withAppendedPath(getContentUri(),
                                            Long.toString(threadData.getId())
                                    ),
                                    this.createContentValues(number, type),
                                    null,
                                    null
                            );
                        }
                    }
                } else {
                    Uri thread = context.getContentResolver().insert(
                            getContentUri(),
                            this.createContentValues(number, type)
                    );
                    // The last segment of the returned URI is parsed as the new id; a URI ending
                    // in "42" sets id 42.
                    this.setId(Long.parseLong(thread.getLastPathSegment()));
                }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Delegates with this thread's own number and type.
     */
    public void save(Context context, boolean delete) {
        this.save(context, this.getNumber(), this.getType(), delete);
    }

    /**
     * Deletes by id if known, otherwise by this thread's number and type.
     */
    public void delete(Context context) {
        this.save(context, this.getNumber(), this.getType(), true);
    }

    /**
     * Ignores id, isSync and allowedOperation, so a stored row and an unsaved copy with the same
     * content are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThreadData that = (ThreadData) o;

        if (type != that.type) return false;
        if (isArchived != that.isArchived) return false;
        if (number != null ? !number.equals(that.number) : that.number != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        return data != null ? data.equals(that.data) : that.data == null;

    }

    /**
     * Uses the same fields as equals, so equal threads hash alike.
     */
    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (isArchived ? 1 : 0);

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; the map is written as a count followed by key
     * and value pairs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.number);
        dest.writeInt(this.type);
        dest.writeInt(this.isArchived ? 1 : 0);
        dest.writeString(this.name);
        dest.writeInt(this.data.size());
        for (Map.Entry<String, String> entry : this.data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Carries no id; the provider assigns one when the batch runs.
     */
    public ContentProviderOperation getInsertOperation() {
        ContentProviderOperation.Builder builder;

        builder = ContentProviderOperation.newInsert(getContentUri());
        builder.withValues(this.createContentValues());

        return builder.build();
    }

    /**
     * Targets the current id, so with id -1 the URI ends in "-1".
     */
    public ContentProviderOperation getUpdateOperation() {
        ContentProviderOperation.Builder builder;

        builder = ContentProviderOperation.newUpdate(
                Uri.withAppendedPath(
                        getContentUri(),
                        Long.toString(this.getId())
                )
        );
        builder.withValues(this.createContentValues());

        return builder.build();
    }

    /**
     * Only id -1 gives an insert; any other id, including other negatives, gives an update by id.
     */
    public ContentProviderOperation getInsertOrUpdateOperation() {
        ContentProviderOperation.Builder builder;

        if (this.getId() == -1) {
            builder = ContentProviderOperation.newInsert(getContentUri());
            builder.withValues(this.createContentValues());
        } else {
            builder = ContentProviderOperation.newUpdate(
                    Uri.withAppendedPath(
                            getContentUri(),
                            Long.toString(this.getId())
                    )
            );
            builder.withValues(this.createContentValues());
        }

        return builder.build();
    }

    /**
     * Copies only the archive flag; sync and other fields stay as they are.
     */
    public void updateTo(ThreadData newState) {
        this.isArchived = newState.isArchived();
    }

    /**
     * Columns startPos+6 through +11 map to th_data1 through th_data6; null or empty values are
     * skipped, so existing entries for those keys remain.
     */
    protected void parse(Cursor cursor, int startPos) {
        this.setDataNoEmpty("th_data1", cursor.getString(
                startPos + 6
        ))
                .setDataNoEmpty("th_data2", cursor.getString(
                        startPos + 7
                ))
                .setDataNoEmpty("th_data3", cursor.getString(
                        startPos + 8
                ))
                .setDataNoEmpty("th_data4", cursor.getString(
                        startPos + 9
                ))
                .setDataNoEmpty("th_data5", cursor.getString(
                        startPos + 10
                ))
                .setDataNoEmpty("th_data6", cursor.getString(
                        startPos + 11
                ));
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so neither is stored.
     */
    private ThreadData setDataNoEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            this.setData(key, value);
        }

        return this;
    }

    @Override
    public String toString() {
        // Includes id, sync flag and allowed operation, which equals ignores.
        final StringBuilder sb = new StringBuilder("ThreadData{");
        sb.append("id=").append(id);
        sb.append(", number='").append(number).append('\'');
        sb.append(", type=").append(type);
        sb.append(", name='").append(name).append('\'');
        sb.append(", data=").append(data);
        sb.append(", allowedOperation=").append(allowedOperation);
        sb.append(", isArchived=").append(isArchived);
        sb.append(", isSync=").append(isSync);
        sb.append('}');
        return sb.toString();
    }
}
