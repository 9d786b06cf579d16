package unique.packagename.contacts.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.contacts.operations.ContactOperations;

/**
 * A contacts list adapter that also knows, from the buddy map loader, which contacts are app
 * users.
 */
public abstract class ContactsBaseCursorAdapter extends CursorAdapter {

	private Map<Long, ContactPartialViewData> mBuddies = new HashMap<Long, ContactPartialViewData>();

	public ContactsBaseCursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	public ContactPartialViewData getPartialContact(long contactId) {
		return mBuddies.get(contactId);
	}

	public boolean isBuddyContact(long contactId) {
		return mBuddies.containsKey(contactId);
	}

	/**
	 * Rebuilds the buddy map from a ContactPartialViewDataLoader cursor and redraws the rows.
	 */
	public void swapBuddyMapCursor(Cursor cursor) {
		Map<Long, ContactPartialViewData> buddies = new HashMap<Long, ContactPartialViewData>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				long contactId = cursor.getLong(0);
				ContactPartialViewData data = buddies.get(contactId);
				if (data == null) {
					data = new ContactPartialViewData();
					data.tumbPhotoUri = cursor.getString(2);
					buddies.put(contactId, data);
				}
				data.isVideo |= ContactOperations.MIME_VIDEO.equals(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		mBuddies = buddies;
		notifyDataSetChanged();
	}
}
