package unique.packagename.events;

import android.net.Uri;

import java.util.HashMap;

/**
 * Notification rows reuse data1 and data2 per SubType. data1 may hold an old subject, a photo or
 * video timestamp, member logins or a member list JSON, so check the subtype before reading it.
 */
public interface EventsContract$GroupChatNotification extends EventsContract$GroupChat {

    /**
     * The mimetype column of this table
     */
    public static final String TYPE_NAME = "gcnotification";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the old subject
     */
    public static final String OLD_SUBJECT = "data1";

    /**
     * The database column for the new subject
     */
    public static final String NEW_SUBJECT = "data2";

    /**
     * The database column for the timestamp of photo changing
     */
    public static final String PHOTO_CHANGE_TIMESTAMP = "data1";

    /**
     * The database column for the timestamp of video changing
     */
    public static final String VIDEO_CHANGE_TIMESTAMP = "data1";

    /**
     * The database column for the logins of successfully added members
     */
    public static final String MEMBER_LOGIN = "data1";

    /**
     * The database column for the names of successfully added members
     */
    public static final String MEMBER_DISPLAY_NAME = "data2";

    public static final String MEMBER_LIST_JSON = "data1";

    /**
     * Filled only by the SubType constructors. It is shared and mutable, so any other write
     * changes what fromSubtype returns.
     */
    public static final HashMap<Integer, EventsContract$GroupChatNotification$SubType> intToSubtype = new HashMap<Integer, EventsContract$GroupChatNotification$SubType>();

}
