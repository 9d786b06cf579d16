package unique.packagename.events;

import android.net.Uri;

/**
 * AUTHORITY_URI is the root that every content URI in the events contract is appended to.
 */
public interface EventsContract {


	String DATABASE_NAME = "com.jalvatra.vippie2";
	int DATABASE_VERSION = 3;

	String AUTHORITY = "com.jalvatra.vippie2.db.provider";
	Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	String BASE_CONTENT_TYPE = "vnd.android.cursor.dir/";
	String BASE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/";



}
