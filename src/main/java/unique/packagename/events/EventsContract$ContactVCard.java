package unique.packagename.events;

import android.net.Uri;

/**
 * vCard rows spread the card text, contact name, login and two photo ids over data1 to data5.
 * Subtype 5 tells them apart from other rows that use the same columns.
 */
public interface EventsContract$ContactVCard extends EventsContract$DataColumns {
    public static final int CONTENT_ITEM_SUBTYPE = 5;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "contact_vcard";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for VCARD string
     */
    public static final String VCARD = "data1";

    /**
     * The database column for Contact Name of vCard
     */
    public static final String CONTACT_NAME = "data2";

    /**
     * The database column for Contact Login of vCard
     */
    public static final String CONTACT_LOGIN = "data3";

    /**
     * The database column for photo id
     */
    public static final String PHOTO_ID = "data4";

    /**
     * The database column for photo temp id
     */
    public static final String PHOTO_TEMP_ID = "data5";
}
