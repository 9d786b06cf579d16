package unique.packagename.events;

import android.net.Uri;

/**
 * Link rows spread body, link, headline, description and icon link over data1 to data5. Subtype 7
 * separates them from other rows that share those columns.
 */
public interface EventsContract$Link extends EventsContract$DataColumns {

    public static final int CONTENT_ITEM_SUBTYPE = 7;

    /**
     * The mimeType column of this table.
     */
    public static final String TYPE_NAME = "link";

    /**
     * The content_uri of this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract$DataColumns.CONTENT_URI, TYPE_NAME);

    /**
     * The database column for the linkmessage body
     */
    public static final String MESSAGE_BODY = "data1";

    /**
     * The database column for the linkmessage link
     */
    public static final String MESSAGE_LINK = "data2";

    /**
     * The database column for the headline text
     */
    public static final String HEADLINE = "data3";

    /**
     * The database column for the description text
     */
    public static final String DESCRIPTION = "data4";

    /**
     * The database column for the icon link
     */
    public static final String ICON_LINK = "data5";

}
