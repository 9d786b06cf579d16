package unique.packagename.events;

import android.net.Uri;

/**
 * CALL_DURATION and its index 27 match Call, so the same cursor position reads the duration for
 * either type. VOICEMAIL_ID in data2 sits at 28, equal to DATA2_CURSOR_INDEX.
 */
public interface EventsContract$VoiceMail extends EventsContract$DataColumns {

    public static final int CONTENT_ITEM_TYPE = 2;

    /**
     * The MIME type for a directory of voicemails.
     */
    public static final String CONTENT_TYPE = EventsContract.BASE_CONTENT_TYPE + "voicemails";

    /**
     * The MIME type for a single event item.
     */
    public static final String CONTENT_ITEM_TYPE_NAME = EventsContract.BASE_CONTENT_ITEM_TYPE + "voicemails";

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "voicemails";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for voice mail duration
     */
    public static final String CALL_DURATION = "data1";

    /**
     * The duration cursor index
     */
    static final int CALL_DURATION_CURSOR_INDEX = 27;

    /**
     * The database column for voice mail id
     */
    public static final String VOICEMAIL_ID = "data2";

    /**
     * The voicemail id cursor index
     */
    static final int VOICEMAIL_ID_CURSOR_INDEX = 28;

    /**
     * Column value for the 'new' voicemail
     */
    public static final int STATUS_NEW = 0;

    /**
     * Column value for the 'sent' voicemail
     */
    public static final int STATUS_SENT = 1;
}
