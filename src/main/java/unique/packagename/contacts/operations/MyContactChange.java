/*
 * Replaces or adds the avatar photo on every raw contact of the app's account type whose source id
 * equals the logged-in user name. All photo writes go to one BatchOperation, which is applied once
 * after the raw contact cursor is closed. Nothing is written when there is no account or when the
 * query returns no cursor.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Puts the user's new avatar (or none) on the user's own contact, the raw contact of the app's
 * account whose source id is the user's login (the company directory brings it).
 */
public class MyContactChange {

	public void findAndUpdateMyContact(Context context, Bitmap photo, long avatarTimestamp) {
		Account account = Authenticator.getAccount(context);
		if (account == null) {
			return;
		}
		String login = VippieApplication.getSettings().getUserName();
		// Rows are matched by account type and source id only, not by account name. Any number of
		// raw contacts can therefore match, and each one is updated.
		Cursor raw = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SOURCE_ID + "=?", new String[] { account.type, login }, null);
		if (raw == null) {
			return;
		}
		byte[] data = null;
		// The photo is encoded as JPEG at quality 95. A null photo leaves data null, and that null
		// is passed as it is to updatePhoto or addPhoto.
		if (photo != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
			data = out.toByteArray();
		}
		BatchOperation batch = new BatchOperation(context, context.getContentResolver());
		while (raw.moveToNext()) {
			long rawId = raw.getLong(0);
			ContactOperations ops = ContactOperations.updateExistingContact(context, rawId, batch);
			Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID, Data.CONTACT_ID },
					Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { String.valueOf(rawId), Photo.CONTENT_ITEM_TYPE }, null);
			// Only the first Photo data row of the raw contact is used. It is updated through its
			// own URI, together with the contact id read from column 1. When no such row exists, a
			// new photo row is added instead.
			if (c != null && c.moveToFirst()) {
				ops.updatePhoto(ContentUris.withAppendedId(Data.CONTENT_URI, c.getLong(0)), data, login, avatarTimestamp, c.getInt(1));
			} else {
				ops.addPhoto(data, login, avatarTimestamp);
			}
			if (c != null) {
				c.close();
			}
		}
		raw.close();
		// Nothing is applied if no raw contact matched, because execute returns on an empty queue.
		// A failing batch is logged and dropped.
		batch.execute();
	}
}
