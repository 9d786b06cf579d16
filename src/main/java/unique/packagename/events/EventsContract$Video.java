package unique.packagename.events;

import android.net.Uri;

/**
 * Video inherits the Image names. DURATION takes data4, as in Audio, and the two are told apart
 * only by subtype, 3 versus 4.
 */
public interface EventsContract$Video extends EventsContract$Image {

    public static final int CONTENT_ITEM_SUBTYPE = 3;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "video";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for video duration
     */
    public static final String DURATION = "data4";

}
