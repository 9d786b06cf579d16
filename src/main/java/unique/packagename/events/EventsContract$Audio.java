package unique.packagename.events;

import android.net.Uri;

/**
 * Audio inherits the Image column names. DURATION takes data4, which Image leaves unnamed, and
 * subtype 4 hides Image's 2.
 */
public interface EventsContract$Audio extends EventsContract$Image {

    public static final int CONTENT_ITEM_SUBTYPE = 4;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "audio";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for audio duration
     */
    public static final String DURATION = "data4";

}
