/*
 * Reads contacts and their numbers from Android's contacts provider for the shared repository:
 * single contacts by id, a full cache, id searches by number, login and name, photos and the
 * starred flag. load reads contact rows, then addPhones attaches phone rows. It splits them into
 * the app account's rows, which carry login and blocked flags, and the phone book's own rows.
 * Native numbers are attached after all app rows, so a number an app row already holds is not
 * shown twice.
 */
package unique.packagename.contacts;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.IImageRepository;

/**
 * The repository behind ContactsRepositoryImpl.getInstance(): reads contacts and their phones
 * from Android's contacts provider. A phone row of the app's account is an app user's number
 * (login in SYNC1, blocked flags in SYNC3/SYNC4, see ContactOperations); the other phone rows
 * are the phone book's own numbers, shown unless an app user's row has the same number.
 */
public class NewContactsRepository extends ContactsRepositoryImpl {

	/**
	 * Read by index in load: 0 id, 1 lookup key, 2 name, 3 photo, 4 thumbnail, 5 starred.
	 */
	private static final String[] CONTACT_PROJECTION = { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
			Contacts.PHOTO_URI, Contacts.PHOTO_THUMBNAIL_URI, Contacts.STARRED };

	/**
	 * Read by index in addPhones: 0 contact id, 1 raw contact id, 2 number, 3 type, 4 label, 5
	 * login (SYNC1), 6 blocked, 7 blocked you, 8 raw contact's account type.
	 */
	private static final String[] PHONE_PROJECTION = { Data.CONTACT_ID, Data.RAW_CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL, Data.SYNC1, Data.SYNC3, Data.SYNC4,
			ContactsContract.RawContacts.ACCOUNT_TYPE };

	private static final String PHONE_SELECTION = Data.MIMETYPE + "='"
			+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

	@Override
	protected Uri getAndroidContactsUri() {
		return Contacts.CONTENT_URI;
	}

	@Override
	protected long getAndroidIdForKey(String key) {
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts.LOOKUP_KEY + "=?",
				new String[] { key }, null);
		// Gives -1 when no contact has the key or the query returns no cursor; with several
		// matches, the first row wins.
		return readLong(c, -1);
	}

	@Override
	protected String getAndroidKeyForId(long id) {
		Cursor c = resolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
				new String[] { Contacts.LOOKUP_KEY }, null, null, null);
		String key = null;
		if (c != null) {
			if (c.moveToFirst()) {
				key = c.getString(0);
			}
			c.close();
		}
		return key;
	}

	@Override
	public long getLastId() {
		// Sorting descending puts the highest id first; an empty provider gives -1.
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null, Contacts._ID + " DESC");
		return readLong(c, -1);
	}

	/**
	 * Returns the first column of the first row, or fallback for a null cursor or no rows, and
	 * closes the cursor in both cases.
	 */
	private static long readLong(Cursor c, long fallback) {
		long result = fallback;
		if (c != null) {
			if (c.moveToFirst()) {
				result = c.getLong(0);
			}
			c.close();
		}
		return result;
	}

	@Override
	protected Contact andoridFetch(long id, Contact c) {
		Map<Long, Contact> contacts = load(Contacts._ID + "=?", new String[] { String.valueOf(id) });
		return contacts.get(id);
	}

	@Override
	protected void androidCache(Cache cache) {
		Map<Long, Contact> contacts = load(Contacts.HAS_PHONE_NUMBER + "=1", null);
		cache.map = contacts;
		cache.lookupMap = new HashMap<String, Contact>();
		cache.lookupMapVippie = new HashMap<String, String>();
		cache.numberContact = new HashMap<String, Contact>();
		for (Contact contact : contacts.values()) {
			cache.lookupMap.put(contact.getLookupKey(), contact);
			for (Phone phone : contact.getPhones()) {
				// Normalized number to contact. When two contacts share a number, the one later in
				// display-name order overwrites the other.
				cache.numberContact.put(phone.getNormalizedNumber(), contact);
				if (!phone.isExternal()) {
					cache.lookupMapVippie.put(phone.getLogin(), contact.getLookupKey());
				}
			}
		}
		cache.contacts = contacts.values().toArray(new Contact[contacts.size()]);
	}

	/**
	 * Reads the contacts the selection picks, with their phones.
	 */
	private Map<Long, Contact> load(String selection, String[] args) {
		Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
		// Sorted by display name, an order the LinkedHashMap keeps for callers and for
		// cache.contacts.
		Cursor c = resolver.query(Contacts.CONTENT_URI, CONTACT_PROJECTION, selection, args, Contacts.DISPLAY_NAME);
		if (c == null) {
			return contacts;
		}
		while (c.moveToNext()) {
			contacts.put(c.getLong(0), new Contact(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getInt(5) == 1));
		}
		c.close();
		// With one contact, the phone query filters by its id; for example, fetching id 42 adds
		// contact_id=? with "42". With more contacts, every phone row is read and rows of other
		// contacts are skipped in addPhones.
		if (contacts.size() == 1) {
			addPhones(contacts, Data.CONTACT_ID + "=?", new String[] { String.valueOf(contacts.keySet().iterator().next()) });
		} else if (!contacts.isEmpty()) {
			addPhones(contacts, null, null);
		}
		return contacts;
	}

	private void addPhones(Map<Long, Contact> contacts, String selection, String[] args) {
		// Before sign-up there is no account, so accountType stays null and every phone row is
		// treated as a phone book number.
		Account account = Authenticator.getAccount(VippieApplication.getContext());
		String accountType = account != null ? account.type : null;
		Cursor c = resolver.query(Data.CONTENT_URI, PHONE_PROJECTION,
				PHONE_SELECTION + (selection != null ? " AND " + selection : ""), args, Data._ID);
		if (c == null) {
			return;
		}
		Map<Long, List<Phone>> natives = new HashMap<Long, List<Phone>>();
		while (c.moveToNext()) {
			// Skips rows of contacts the selection did not load, which happens when all phone rows
			// are read.
			Contact contact = contacts.get(c.getLong(0));
			if (contact == null) {
				continue;
			}
			if (accountType != null && accountType.equals(c.getString(8))) {
				// An empty login is passed as the constructor's last flag. Only the string "1"
				// sets a blocked flag; anything else, null included, reads as false.
				Phone phone = new Phone(c.getString(2), c.getString(5), c.getInt(3), c.getString(4),
						TextUtils.isEmpty(c.getString(5)));
				phone.setBlocked("1".equals(c.getString(6)));
				phone.setContactBlockedYou("1".equals(c.getString(7)));
				contact.addPhone(phone);
				// With several app rows, the raw id of the last one read (highest Data._ID) is
				// kept.
				contact.setBuddyRawId(c.getLong(1));
			} else {
				List<Phone> list = natives.get(contact.getId());
				if (list == null) {
					list = new ArrayList<Phone>();
					natives.put(contact.getId(), list);
				}
				// Phone book numbers wait until every app row is attached, since the duplicate
				// check below needs all of them.
				list.add(Phone.newNativePhone(c.getString(2), c.getInt(3)));
			}
		}
		c.close();
		for (Map.Entry<Long, List<Phone>> entry : natives.entrySet()) {
			Contact contact = contacts.get(entry.getKey());
			for (Phone phone : entry.getValue()) {
				// Drops a native number whose normalized form matches an app row or an earlier
				// native row of the same contact; for example, two phone book rows that normalize
				// alike keep only the first.
				if (!hasNumber(contact, phone.getNormalizedNumber())) {
					contact.addPhone(phone);
				}
			}
		}
	}

	private static boolean hasNumber(Contact contact, String normalizedNumber) {
		for (Phone phone : contact.getPhones()) {
			if (TextUtils.equals(phone.getNormalizedNumber(), normalizedNumber)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected long[] fetchByNumber(String number) {
		// Reads and normalizes every phone row in the provider, so the normalized forms can be
		// compared. Matches are deduplicated by contact and ordered by Data._ID, so ids[0] is the
		// contact of the lowest matching row.
		String normalized = PhoneNumberVippie.normalizeNumber(number);
		List<Long> ids = new ArrayList<Long>();
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER }, PHONE_SELECTION, null, Data._ID);
		if (c != null) {
			while (c.moveToNext()) {
				if (!ids.contains(c.getLong(0)) && TextUtils.equals(normalized, PhoneNumberVippie.normalizeNumber(c.getString(1)))) {
					ids.add(c.getLong(0));
				}
			}
			c.close();
		}
		return toArray(ids);
	}

	/**
	 * @return the contacts whose app user row carries this login.
	 */
	long[] fetchByLogin(String login) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				PHONE_SELECTION + " AND " + Data.SYNC1 + "=?", new String[] { login }, null);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
		}
		return toArray(ids);
	}

	@Override
	protected long[] fetchByName(String name) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts.DISPLAY_NAME + " LIKE ?",
				new String[] { "%" + name + "%" }, null);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
		}
		return toArray(ids);
	}

	private static long[] toArray(List<Long> ids) {
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback) {
		Bitmap bitmap = null;
		if (contact != null && contact.getId() >= 0) {
			try {
				InputStream in = Contacts.openContactPhotoInputStream(resolver,
						ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getId()));
				if (in != null) {
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception e) {
				// A failed read is only logged; the result and the callback get null.
				Log.w("NewContactsRepository: no photo", e);
			}
		}
		if (callback != null) {
			callback.onImageReady(contact, bitmap);
		}
		return bitmap;
	}

	@Override
	public Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback) {
		long[] ids = fetchByNumber(phone.getNumber());
		// Uses the photo of the first contact matching the number, or null when none matches.
		Bitmap bitmap = ids.length > 0 ? getContactPhoto(fetch(ids[0], true), null) : null;
		if (callback != null) {
			callback.onImageReady(phone, bitmap);
		}
		return bitmap;
	}

	@Override
	public int saveFavoriteToAndroidDB(Contact contact, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put(Contacts.STARRED, favorite ? 1 : 0);
		// Returns the number of updated rows, which is 0 when no contact has the id.
		return resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getId()), values, null, null);
	}
}
