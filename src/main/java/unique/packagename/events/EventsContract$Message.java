package unique.packagename.events;

import android.net.Uri;

/**
 * CONTENT_TYPE here is a MIME string, unlike File.CONTENT_TYPE, which is the data6 column name.
 */
public interface EventsContract$Message extends EventsContract$DataColumns {

    public static final int CONTENT_ITEM_TYPE = 3;

    /**
     * The MIME type for a directory of messages.
     */
    public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "messages";

    /**
     * The MIME type for a single event item.
     */
    public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "messages";

    /**
     * Subtype 0 is shared with GroupChat, so the type number is what separates the two.
     */
    public static final int CONTENT_ITEM_SUBTYPE = 0;

    /**
     * The mimetype column of this table
     */
    public static final String TYPE_NAME = "messages";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the message body
     */
    public static final String MESSAGE_BODY = "data1";

}
