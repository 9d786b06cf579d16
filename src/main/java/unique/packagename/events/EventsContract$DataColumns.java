package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;

public interface EventsContract$DataColumns extends BaseColumns {

    /**
     * -1 lies outside every subtype number defined in the event interfaces (0 to 8, and 41 to 53
     * for group chat notifications), so it cannot clash with a real subtype. The same number is
     * also Commands.SIPLINK_CONTENT_ITEM_TYPE, which is a type value, not a subtype.
     */
    public final static int CONTENT_ITEM_SUBTYPE_TO_IGNORE = -1;

    /**
     * The path appended to the URI to reach the joined events and threads content
     */
    public static final String JOINED_TABLE = "events_thread";

    /**
     * The database table name
     */
    public static final String TABLE_NAME = "events";

    /**
     * The content URI of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, TABLE_NAME);

    /**
     * The content URI for messages joined with conversations with source ID
     */
    public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, JOINED_TABLE);

    /**
     * The content Uri to return messages and groupChatMessages ordered by date
     * of today, week and month
     */
    public static final Uri CONTENT_GROUP_BY_DATE_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI,
            "events_group_by_date");

    /**
     * The content Uri to return messages and groupChatMessages alphabetical
     * sorted by name
     */
    public static final Uri CONTENT_GROUP_BY_NAME_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI,
            "events_group_by_name");
    /**
     * The MIME type for a directory of events.
     */
    public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "events";

    /**
     * The MIME type for a single event item.
     */
    public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "events";

    // ID
    /**
     * Column index for the ID
     */
    public static final int ID_CURSOR_INDEX = 0;

    /**
     * The database column for the ID of this event
     */
    public static final String ID = TABLE_NAME + "." + BaseColumns._ID;

    /**
     * Column index for the source ID
     */
    public static final int SOURCE_ID_CURSOR_INDEX = 1;

    /**
     * The database column for the source ID of this event
     */
    public static final String SOURCE_ID = "source_id";

    /**
     * Column index for the conference's ID
     */
    public static final int CONF_ID_CURSOR_INDEX = 2;

    /**
     * The database column for the conference ID of this event
     */
    public static final String CONF_ID = "conf_id";

    // CURSOR_INDEX for outgoing number and incoming display name
    /**
     * Column index for the outgoing number
     */
    public static final int NUMBER_CURSOR_INDEX = 3;

    /**
     * Column index for the incoming number display name
     */
    public static final int DISPLAY_NAME_CURSOR_INDEX = 4;

    /**
     * The database column for the outgoing number or display name
     */
    public static final String NUMBER = "number";

    /**
     * The database column for the incoming number display name
     */
    public static final String DISPLAY_NAME = "display_name";

    // CURSOR_INDEX for gc from
    /**
     * Column index for gc_from
     */
    public static final int GC_FROM_CURSOR_INDEX = 5;

    /**
     * The database column for the gc_from display name
     */
    public static final String GC_FROM = "gc_from";

    // CURSOR_INDEX for type
    /**
     * Column index for the type
     */
    public static final int TYPE_CURSOR_INDEX = 6;

    /**
     * The database column for the type column
     */
    public static final String TYPE = "type";

    // CURSOR_INDEX for subtype
    /**
     * Column index for the subtype
     */
    public static final int SUBTYPE_CURSOR_INDEX = 7;

    /**
     * The database column for the subtype column
     */
    public static final String SUBTYPE = "subtype";

    // CURSOR_INDEX for timestamp
    /**
     * Column index for the timestampe
     */
    public static final int TIMESTAMP_CURSOR_INDEX = 8;

    /**
     * The database column for the timestampe column
     */
    public static final String TIMESTAMP = "timestamp";

    // CURSOR_INDEX for date
    /**
     * Column index for the date
     */
    public static final int DATE_CURSOR_INDEX = 9;

    /**
     * The database column for the date column
     */
    public static final String DATE = "date";

    // CURSOR_INDEX for modification timestamp
    /**
     * Column index for the modification date
     */
    public static final int MODIFY_TIMESTAMP_CURSOR_INDEX = 10;

    /**
     * The database column for the modification column
     */
    public static final String MODIFY_TIMESTAMP = "mod_timestamp";

    // CURSOR_INDEX for process_timestamp
    /**
     * Column index for the process_timestamp
     */
    public static final int PROCESS_TIMESTAMP_CURSOR_INDEX = 11;

    /**
     * The database column for the process_timestamp column
     */
    public static final String PROCESS_TIMESTAMP = "process_timestamp";

    // CURSOR_INDEX for direction
    /**
     * Column index for the direction
     */
    public static final int DIRECTION_CURSOR_INDEX = 12;

    /**
     * The database column for the direction column
     */
    public static final String DIRECTION = "direction";

    // CURSOR_INDEX for state
    /**
     * Column index for the event state
     */
    public static final int STATE_CURSOR_INDEX = 13;

    /**
     * The database column for the event state
     */
    public static final String STATE = "state";

    // CURSOR_INDEX for payload
    /**
     * Column index for the payload
     */
    public static final int PAY_CURSOR_INDEX = 14;

    /**
     * The database column for the payload
     */
    public static final String PAY = "pay";

    // CURSOR_INDEX for sync
    /**
     * Column index for the platform sync
     */
    public static final int SYNC_CURSOR_INDEX = 15;

    /**
     * The database column for the sync
     */
    public static final String SYNC = "sync";

    // CURSOR_INDEX for dirty
    /**
     * Column index for the dirty
     */
    public static final int DIRTY_CURSOR_INDEX = 16;

    /**
     * The database column for the dirty
     */
    public static final String DIRTY = "dirty";

    // CURSOR_INDEX for priority
    /**
     * Column index for the priority
     */
    public static final int PRIORITY_CURSOR_INDEX = 17;

    /**
     * The database column for the priority
     */
    public static final String PRIORITY = "priority";

    // CURSOR_INDEX for new column
    /**
     * Column index for the new column
     */
    public static final int NEW_CURSOR_INDEX = 18;

    /**
     * The database column for the new column
     */
    public static final String NEW = "new";

    // CURSOR_INDEX for star
    /**
     * Column index for the star attribute
     */
    public static final int STAR_CURSOR_INDEX = 19;

    /**
     * The database column for the star attribute
     */
    public static final String STAR = "star";

    // CURSOR_INDEX for deleted column
    /**
     * Column index for the deleted column
     */
    public static final int DELETED_CURSOR_INDEX = 20;

    /**
     * The database column for the deleted column
     */
    public static final String DELETED = "deleted";

    // CURSOR_INDEX for archived column
    /**
     * Column index for the archived column
     */
    public static final int ARCHIVED_CURSOR_INDEX = 21;

    /**
     * The database column for the archived column
     */
    public static final String ARCHIVED = "archived";

    // CURSOR_INDEX for error
    /**
     * Column index for the error column
     */
    public static final int ERROR_CURSOR_INDEX = 22;

    /**
     * The database column for the error column
     */
    public static final String ERROR = "error";

    // CURSOR_INDEX for flags
    /**
     * Column index for the flags column
     */
    public static final int FLAGS_CURSOR_INDEX = 23;

    /**
     * The database column for the flags column
     */
    public static final String FLAGS = "flags";

    /**
     * column for message size
     */
    public static final int SIZE_CURSOR_INDEX = 24;

    /**
     * The database column for message size
     */
    public static final String SIZE = "size";

    /**
     * Column index for the transferred bytes
     */
    public final static int TRANSFERRED_BYTES_CURSOR_INDEX = 25;

    /**
     * The database column for the transferred bytes
     */
    public final static String TRANSFERRED_BYTES = "transferredBytes";

    /**
     * Column index for the data_replay
     */
    public static final int DATA_REPLAY_CURSOR_INDEX = 26;

    /**
     * The database column for the data_replay column
     */
    public static final String DATA_REPLAY = "data_replay";

    /**
     * The database column for the data1 column
     */
    public static final String DATA1 = "data1";

    /**
     * Column index for the data1
     */
    public static final int DATA1_CURSOR_INDEX = 27;

    /**
     * The database column for the data2 column
     */
    public static final String DATA2 = "data2";

    /**
     * Column index for the data2
     */
    public static final int DATA2_CURSOR_INDEX = 28;

    /**
     * The database column for the data3 column
     */
    static final String DATA3 = "data3";

    /**
     * Column index for the data3
     */
    static final int DATA3_CURSOR_INDEX = 29;

    /**
     * The database column for the data4 column
     */
    static final String DATA4 = "data4";

    /**
     * Column index for the data4
     */
    static final int DATA4_CURSOR_INDEX = 30;

    /**
     * The database column for the data5 column
     */
    static final String DATA5 = "data5";

    /**
     * Column index for the data5
     */
    static final int DATA5_CURSOR_INDEX = 31;

    /**
     * The database column for the data6 column
     */
    static final String DATA6 = "data6";

    /**
     * Column index for the data6
     */
    public static final int DATA6_CURSOR_INDEX = 32;

    /**
     * The database column for the data7 column
     */
    static final String DATA7 = "data7";

    /**
     * Column index for the data7
     */
    public static final int DATA7_CURSOR_INDEX = 33;

    /**
     * The default projection
     */
    public static final String[] PROJECTION = new String[] { ID, SOURCE_ID, CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM,
            TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC, DIRTY,
            PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2,
            DATA3, DATA4, DATA5, DATA6, DATA7 };

    /**
     * The aggregation projection
     */
    public static final String[] AGGREGATE_PROJECTION = new String[] { ID, SOURCE_ID, CONF_ID, NUMBER,
            "group_concat(distinct " + DISPLAY_NAME + ")", GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP,
            PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC, DIRTY, PRIORITY, "sum(" + NEW + ")", STAR, DELETED,
            ARCHIVED, ERROR, FLAGS, "sum(" + SIZE + ") as " + SIZE, "sum(" + TRANSFERRED_BYTES + ") as "
                    + TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7,
            "threads._id as th_id", "th_number", "th_type",
            "th_name", "th_archive", "th_sync",
            "th_data1", "th_data2", "th_data3",
            "th_data4", "th_data5", "th_data6",
            "count(*) as count" };

    /**
     * The joined projection
     */
    public static final String[] JOINED_PROJECTION = new String[] { ID, SOURCE_ID, CONF_ID, NUMBER, DISPLAY_NAME,
            GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE, PAY, SYNC,
            DIRTY, PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES, DATA_REPLAY, DATA1,
            DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, "threads._id", "th_number", "th_type",
            "th_name", "th_archive", "th_sync", "th_data1",
            "th_data2", "th_data3", "th_data4",
            "th_data5", "th_data6" };
}
