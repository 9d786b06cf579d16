package unique.packagename.events;

import android.net.Uri;

/**
 * Longitude comes first: data1 is longitude and data2 is latitude. All seven data columns are
 * taken, so no data column is left for a new location field.
 */
public interface EventsContract$Location extends EventsContract$DataColumns {

    public static final int CONTENT_ITEM_SUBTYPE = 1;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "location";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the location logitude
     */
    public static final String LONGITUDE = "data1";

    /**
     * The database column for the location latitude
     */
    public static final String LATITIDE = "data2";

    /**
     * The database column for the location zoomlevel
     */
    public static final String ZOOMLEVEL = "data3";

    /**
     * The database column for the location humanreadable text
     */
    public static final String TEXT = "data4";

    /**
     * The database column for the location name
     */
    public static final String PLACENAME = "data5";

    /**
     * The database column for the location placeurl
     */
    public static final String PLACEURL = "data6";

    /**
     * The database column for the location placeadress
     */
    public static final String PLACEADRESS = "data7";

}
