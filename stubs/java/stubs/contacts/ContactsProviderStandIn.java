/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which is a host
 * part the JVM host lacks. It keeps raw contacts, data rows, groups and aggregate contacts in an
 * in-memory SQLite database and answers the Contacts, RawContacts, Data (and its phone lists),
 * Groups and AggregationExceptions URIs the app uses, so that the app's own code reads and
 * writes through the real ContentResolver. A test or the start example registers it, e.g.
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 * Each new raw contact gets its own aggregate; a KEEP_TOGETHER exception joins two aggregates.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACTS_FILTER = 3, RAW = 4, RAW_ID = 5, DATA = 6,
			DATA_ID = 7, PHONES = 8, PHONES_FILTER = 9, GROUPS = 10, AGG_EXCEPTIONS = 11;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(a, "contacts/filter", CONTACTS);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(a, "groups", GROUPS);
		MATCHER.addURI(a, "aggregation_exceptions", AGG_EXCEPTIONS);
	}

	private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, "
			+ "data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, "
			+ "data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, "
			+ "data_sync4 TEXT, group_sourceid TEXT";

	private static final String NAME = "(SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id=nr._id"
			+ " WHERE nr.contact_id=c._id AND n.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY n._id LIMIT 1)";

	private static final String PHONE = "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
						+ "account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, "
						+ "sync4 TEXT, aggregation_mode INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, "
						+ "mimetype TEXT, is_primary INTEGER DEFAULT 0, " + DATA_COLUMNS + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
						+ "account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, title TEXT, "
						+ "group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
				// Lookup keys here are just 'lk' plus the id, and photo, presence, status and
				// times_contacted are fixed nulls or zero, unlike the real provider; the display
				// name falls back only to the first phone, where the real one also tries nickname,
				// organization and email.
				db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, 'lk' || c._id AS lookup, c.starred AS starred, "
						+ "COALESCE(" + NAME + ", (SELECT p.data1 FROM data p JOIN raw_contacts pr ON p.raw_contact_id=pr._id"
						+ " WHERE pr.contact_id=c._id AND p.mimetype=" + PHONE + " ORDER BY p._id LIMIT 1)) AS display_name, "
						+ "COALESCE(" + NAME + ", '') AS sort_key, "
						+ "EXISTS (SELECT 1 FROM data h JOIN raw_contacts hr ON h.raw_contact_id=hr._id WHERE hr.contact_id=c._id"
						+ " AND h.mimetype=" + PHONE + ") AS has_phone_number, "
						+ "NULL AS photo_uri, NULL AS photo_thumb_uri, NULL AS photo_id, NULL AS contact_presence, "
						+ "NULL AS contact_status, 0 AS times_contacted FROM contacts c");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name, "
						+ "r.account_type AS account_type, r.sourceid AS sourceid, r.sync1 AS sync1, r.sync2 AS sync2, "
						+ "c.display_name AS display_name, c.sort_key AS sort_key, c.lookup AS lookup, c.starred AS starred, "
						+ "c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri "
						+ "FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id JOIN view_contacts c ON c._id=r.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		List<String> where = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "view_contacts";
			String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
			if (accountName != null) {
				where.add("_id IN (SELECT contact_id FROM raw_contacts WHERE account_name=? AND account_type=? AND deleted=0)");
				args.add(accountName);
				args.add(uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
			}
			break;
		case CONTACT_ID:
			table = "view_contacts";
			where.add("_id=" + ContentUris.parseId(uri));
			break;
		case CONTACTS_FILTER:
			table = "view_contacts";
			where.add("display_name LIKE ?");
			args.add("%" + uri.getLastPathSegment() + "%");
			break;
		case RAW:
			table = "raw_contacts";
			if (uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
				where.add("account_name=? AND account_type=?");
				args.add(uri.getQueryParameter(RawContacts.ACCOUNT_NAME));
				args.add(uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
			}
			break;
		case RAW_ID:
			table = "raw_contacts";
			where.add("_id=" + ContentUris.parseId(uri));
			break;
		case DATA:
			table = "view_data";
			if (uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
				where.add("account_name=? AND account_type=?");
				args.add(uri.getQueryParameter(RawContacts.ACCOUNT_NAME));
				args.add(uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
			}
			break;
		case DATA_ID:
			table = "view_data";
			where.add("_id=" + ContentUris.parseId(uri));
			break;
		case PHONES:
			table = "view_data";
			where.add("mimetype=" + PHONE);
			break;
		case PHONES_FILTER:
			table = "view_data";
			where.add("mimetype=" + PHONE + " AND (display_name LIKE ? OR data1 LIKE ?)");
			args.add("%" + uri.getLastPathSegment() + "%");
			args.add("%" + uri.getLastPathSegment() + "%");
			break;
		case GROUPS:
			table = "groups";
			break;
		default:
			return null;
		}
		if (selection != null) {
			where.add("(" + selection + ")");
		}
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				args.add(arg);
			}
		}
		// Dropping COLLATE LOCALIZED leaves SQLite's default collation, not the locale-aware order
		// the real provider sorts by.
		Cursor c = mDb.query(table, projection, where.isEmpty() ? null : android.text.TextUtils.join(" AND ", where),
				args.toArray(new String[args.size()]), null, null, sortOrder != null ? sortOrder.replace(" COLLATE LOCALIZED", "") : null);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
		case RAW:
			ContentValues contact = new ContentValues();
			contact.put("starred", 0);
			// Each raw contact gets a fresh aggregate; the real provider joins matching raw
			// contacts on its own.
			values.put("contact_id", mDb.insert("contacts", null, contact));
			id = mDb.insert("raw_contacts", null, values);
			break;
		case DATA:
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) && values.get("data1") == null) {
				String given = values.getAsString("data2");
				String family = values.getAsString("data3");
				// Only given and family names are joined; the real provider formats every name
				// part and splits a given data1 into parts.
				values.put("data1", ((given != null ? given : "") + " " + (family != null ? family : "")).trim());
			}
			id = mDb.insert("data", null, values);
			break;
		case GROUPS:
			id = mDb.insert("groups", null, values);
			break;
		default:
			return null;
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (MATCHER.match(uri)) {
		case CONTACT_ID:
			count = mDb.update("contacts", values, "_id=" + ContentUris.parseId(uri), null);
			break;
		case CONTACTS:
			count = mDb.update("contacts", values, selection, selectionArgs);
			break;
		case DATA:
			count = mDb.update("data", values, selection, selectionArgs);
			break;
		case DATA_ID:
			count = mDb.update("data", values, "_id=" + ContentUris.parseId(uri), null);
			break;
		case RAW_ID:
			count = mDb.update("raw_contacts", values, "_id=" + ContentUris.parseId(uri), null);
			break;
		case GROUPS:
			count = mDb.update("groups", values, selection, selectionArgs);
			break;
		case AGG_EXCEPTIONS:
			count = 0;
			// Only KEEP_TOGETHER acts, moving all raw contacts of the first one's aggregate into
			// the second's; KEEP_SEPARATE and AUTOMATIC do nothing, while the real provider
			// re-aggregates for them.
			if (values.getAsInteger(AggregationExceptions.TYPE) == AggregationExceptions.TYPE_KEEP_TOGETHER) {
				long target = contactOf(values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2));
				long source = contactOf(values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1));
				if (target > 0 && source > 0 && target != source) {
					ContentValues move = new ContentValues();
					move.put("contact_id", target);
					count = mDb.update("raw_contacts", move, "contact_id=" + source, null);
					mDb.delete("contacts", "_id=" + source, null);
				}
			}
			break;
		default:
			return 0;
		}
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (MATCHER.match(uri)) {
		case RAW_ID:
			long rawId = ContentUris.parseId(uri);
			mDb.delete("data", "raw_contact_id=" + rawId, null);
			// Rows are removed outright; the real provider only marks raw contacts deleted for
			// callers that are not sync adapters.
			count = mDb.delete("raw_contacts", "_id=" + rawId, null);
			break;
		case RAW:
			mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + (selection != null ? selection : "1") + ")", selectionArgs);
			count = mDb.delete("raw_contacts", selection, selectionArgs);
			break;
		case DATA_ID:
			count = mDb.delete("data", "_id=" + ContentUris.parseId(uri), null);
			break;
		case DATA:
			count = mDb.delete("data", selection, selectionArgs);
			break;
		case GROUPS:
			count = mDb.delete("groups", selection, selectionArgs);
			break;
		default:
			return 0;
		}
		mDb.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
		notifyChange();
		return count;
	}

	private long contactOf(Long rawId) {
		Cursor c = mDb.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id=?", new String[] { String.valueOf(rawId) });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null, false);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI, unlike the real provider.
		return null;
	}
}
