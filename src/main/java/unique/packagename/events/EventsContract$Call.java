package unique.packagename.events;

import android.net.Uri;

public interface EventsContract$Call extends EventsContract$DataColumns {

    /**
     * Type 1. VoiceMail uses 2, Message 3 and GroupChat 4, so these numbers must stay distinct.
     */
    public static final int CONTENT_ITEM_TYPE = 1;

    /**
     * The MIME type for a directory of calls.
     */
    public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "calls";

    /**
     * The MIME type for a single event item.
     */
    public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "calls";

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "calls";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    public static final Uri CONTENT_CALLS_WITH_VOICEMAILS_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI,
            "callWithVoicemails");

    /**
     * content_uri to get last called number
     */
    public static final Uri CONTENT_LAST_CALLED_NUMBER_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI,
            "lastCalledNumber");

    /**
     * The database column for call duration
     */
    public static final String CALL_DURATION = "data1";

    /**
     * The duration cursor index
     */
    static final int CALL_DURATION_CURSOR_INDEX = 27;
}
