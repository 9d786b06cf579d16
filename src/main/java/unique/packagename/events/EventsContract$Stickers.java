package unique.packagename.events;

import android.net.Uri;

/**
 * Sticker rows use subtype 8 and keep their body in data1, the same column as
 * Message.MESSAGE_BODY.
 */
public interface EventsContract$Stickers extends EventsContract$DataColumns {

    public static final int CONTENT_ITEM_SUBTYPE = 8;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "stickers";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the stickers body
     */
    public static final String MESSAGE_BODY = "data1";

}
