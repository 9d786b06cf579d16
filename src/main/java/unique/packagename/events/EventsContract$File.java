package unique.packagename.events;

import android.net.Uri;

/**
 * File inherits the Image names, but FILENAME reuses data5, which Image calls CAPTION. For file
 * rows, data5 holds the filename. CONTENT_TYPE here is the data6 column name, not a MIME string.
 */
public interface EventsContract$File extends EventsContract$Image {

    public static final int CONTENT_ITEM_SUBTYPE = 6;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "file";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the filename
     */
    public static final String FILENAME = "data5";

    /**
     * The database column for the temporary URI
     */
    public static final String TEMPORARY_URI = "data4";

    /**
     * The database column for the file type
     */
    public static final String CONTENT_TYPE = "data6";

}
