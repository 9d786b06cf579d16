package unique.packagename.events;

import android.net.Uri;

/**
 * GroupChat extends Message. CHAT_ID reuses the number column, so group chat rows keep the chat id
 * where other events keep NUMBER.
 */
public interface EventsContract$GroupChat extends EventsContract$Message {

    public static final int CONTENT_ITEM_SUBTYPE = 0;

    /**
     * Hides Message's type 3 with 4. The subtype stays 0, as in Message.
     */
    public static final int CONTENT_ITEM_TYPE = 4;

    /**
     * The mimetype column of this table
     */
    public static final String TYPE_NAME = "groupchat";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The mimetype column of GroupChat + Thread Join table
     */
    public static final String JOINED_TYPE_NAME = "groupchat_thread";

    /**
     * The content_uri of this join table
     */
    public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI,
            JOINED_TYPE_NAME);

    /**
     * The database column for the chat group name
     */
    public static final String CHAT_ID = "number";

    /**
     * The database column for the message body
     */
    public static final String MESSAGE_BODY = "data1";
}
