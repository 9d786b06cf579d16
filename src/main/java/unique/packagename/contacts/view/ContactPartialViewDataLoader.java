package unique.packagename.contacts.view;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import unique.packagename.contacts.operations.ContactOperations;

/**
 * The "buddy map": the app's free call and video rows, one per app user number, with the
 * contact's thumbnail (columns: 0 contact id, 1 MIME type, 2 thumbnail).
 */
public class ContactPartialViewDataLoader {

	static final String[] PROJECTION = { Data.CONTACT_ID, Data.MIMETYPE, Data.PHOTO_THUMBNAIL_URI };

	public static Loader<Cursor> getCursorLoader(Activity activity) {
		return new CursorLoader(activity, Data.CONTENT_URI, PROJECTION, Data.MIMETYPE + " IN (?,?)",
				new String[] { ContactOperations.MIME_PHONE, ContactOperations.MIME_VIDEO }, null);
	}
}
