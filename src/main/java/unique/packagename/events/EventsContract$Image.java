package unique.packagename.events;

import android.net.Uri;

/**
 * Base for Audio, Video and File, which inherit these names. data4 and data6 stay unnamed here,
 * which leaves them free for those interfaces to claim.
 */
public interface EventsContract$Image extends EventsContract$DataColumns {

    public static final int CONTENT_ITEM_SUBTYPE = 2;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "image";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the attachment source ID
     */
    public static final String ATT_SOURCE_ID = "data1";

    /**
     * The database column for the temporary filename
     */
    public static final String TEMPORARY_FILENAME = "data2";

    /**
     * The database column for the extension filename
     */
    public static final String EXTENSION = "data3";

    /**
     * The database column for the caption text
     */
    public static final String CAPTION = "data5";

    /**
     * The database column telling whether the full content has been downloaded
     */
    public static final String HAS_DOWNLOAD_FULL_CONTENT = "data7";
}
