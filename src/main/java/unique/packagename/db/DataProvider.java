/*
 * Exposes three SQLite tables (events, threads and thread_params) through content URIs,
 * translating each matched path into a table or join, a fixed WHERE fragment and, for event reads,
 * a grouping and an optional LIMIT. query, insert, update and delete divide the matcher code by
 * 100 to pick a table family, then a per-table method switches on the exact code. Event writes
 * notify a fixed set of list URIs besides the written one, so cursors opened on joined or grouped
 * views refresh too. Group chat inserts and updates can add extra notification URIs built from the
 * row's subtype. bulkInsert and applyBatch wrap their writes in one transaction.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unique.packagename.events.EventsContract;
import unique.packagename.util.StringUtils;

/**
 * Our data provider for events, threads and thread params db tables.
 */
public class DataProvider extends ContentProvider {
	/**
	 * path for all events table elements
	 */
	private static final int EVENT_LIST = 1;

	/**
	 * path for all events table joined with thread table elements
	 */
	private static final int EVENT_JOINED_LIST = 2;

	/**
	 * path for single event element
	 */
	private static final int EVENT_ID = 3;

	/**
	 * path for all events table grouped by date table elements
	 */
	private static final int EVENT_GROUP_BY_DATE = 4;

	/**
	 * path for all events table grouped by name table elements
	 */
	private static final int EVENT_GROUP_BY_NAME = 5;

	/**
	 * path for calls
	 */
	private static final int CALL_LIST = 6;

	/**
	 * path for a single call
	 */
	private static final int CALL_ID = 7;

	/**
	 * path for messages
	 */
	private static final int MSG_LIST = 8;

	/**
	 * path for a single message
	 */
	private static final int MSG_ID = 9;

	/**
	 * path for group chat messages
	 */
	private static final int GC_LIST = 10;

	/**
	 * path for group chat event and message elements
	 */
	private static final int GC_JOINED_LIST = 11;

	/**
	 * path for a single group chat message
	 */
	private static final int GC_ID = 12;

	/**
	 * path for thread table elements
	 */
	private static final int THREAD_LIST = 100;

	/**
	 * path for single thread element
	 */
	private static final int THREAD_ID = 101;

	/**
	 * path for thread table elements joined with thread params
	 */
	private static final int THREAD_GROUP_CHAT_LIST = 102;

	/**
	 * path for thread params table elements
	 */
	private static final int THREAD_PARAMS_LIST = 200;

	/**
	 * path for single thread param element
	 */
	private static final int THREAD_PARAMS_ID = 201;

	/**
	 * path for image messages
	 */
	private static final int IMAGE_LIST = 13 ;

	/**
	 * path for a single image message
	 */
	private static final int IMAGE_ID = 14;

	/**
	 * path for all audio messages
	 */
	private static final int AUDIO_LIST = 15 ;

	/**
	 * path for a single audio message
	 */
	private static final int AUDIO_ID = 16;

	/**
	 * path for all video messages
	 */
	private static final int VIDEO_LIST = 17 ;

	/**
	 * path for a single video message
	 */
	private static final int VIDEO_ID = 18;

	/**
	 * path for all location messages
	 */
	private static final int LOCATION_LIST = 19 ;

	/**
	 * path for a single location message
	 */
	private static final int LOCATION_ID = 20;

	/**
	 * path for all vcard contacts messages
	 */
	private static final int CONTACTS_VCARD_LIST = 21 ;

	/**
	 * path for a single vcard contacts messages
	 */
	private static final int CONTACTS_VCARD_ID = 22;

	/**
	 * path for all voicemail messages 
	 */
	private static final int VOICEMAIL_LIST = 23 ;

	/**
	 * path for a single voicemail message
	 */
	private static final int VOICEMAIL_ID = 24;

	/**
	 * path for all calls and voicemail messages
	 */
	private static final int CALL_WITH_VOICEMAIL = 25;

	/**
	 * path for last called number
	 */
	private static final int CALL_LAST_CALLED_NUMBER = 26;

	private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

	/**
	 * Matcher codes are grouped by hundreds so integer division picks the table: codes 1 to 26
	 * give 0 (events), 100 to 102 give 1 (threads), 200 and 201 give 2 (thread_params).
	 */
	private static final int TABLE_INDEX_START_EVENTS = 0;

	private static final int TABLE_INDEX_START_THREADS = 1;

	private static final int TABLE_INDEX_START_THREAD_PARAMS = 2;

	/**
	 * joining when do queries
	 */
	private static final String JOINED_EVENTS_WITH_THREAD = "events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)", JOINED_THREAD_WITH_PARAMS = "threads LEFT OUTER JOIN thread_params ON (threads._id = thread_id)";

	/**
	 * Shared by every entry point; a URI that matches no path yields NO_MATCH (-1), which the
	 * dispatchers send to the event methods, where the switch throws IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final String TAG = "DataProvider";

	/**
	 * Accepts a LIMIT of one count or an offset and count, with optional spaces: "20" and " 5 , 10
	 * " match, while "20 OFFSET 5" or "abc" do not.
	 */
	private static final Pattern LIMIT_PATTERN = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

	static {
		// UriMatcher's "#" matches only a numeric segment, so literal paths such as "events/calls"
		// and "events/events_group_by_date" never collide with "events/#".
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events", EVENT_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events_thread", EVENT_JOINED_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/#", EVENT_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/events_group_by_date", EVENT_GROUP_BY_DATE);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/events_group_by_name", EVENT_GROUP_BY_NAME);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/calls", CALL_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/calls/#", CALL_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/messages", MSG_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/messages/#", MSG_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/groupchat", GC_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/groupchat_thread", GC_JOINED_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/groupchat/#", GC_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/image", IMAGE_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/image/#", IMAGE_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/audio", AUDIO_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/audio/#", AUDIO_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/video", VIDEO_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/video/#", VIDEO_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/location", LOCATION_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/location/#", LOCATION_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/contact_vcard", CONTACTS_VCARD_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/contact_vcard/#", CONTACTS_VCARD_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/voicemails", VOICEMAIL_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/voicemails/#", VOICEMAIL_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/callWithVoicemails", CALL_WITH_VOICEMAIL);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "events/lastCalledNumber", CALL_LAST_CALLED_NUMBER);

		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "threads", THREAD_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "threads/#", THREAD_ID);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "threads/group_chat", THREAD_GROUP_CHAT_LIST);

		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "thread_params", THREAD_PARAMS_LIST);
		sURIMatcher.addURI("com.jalvatra.vippie2.db.provider", "thread_params/#", THREAD_PARAMS_ID);
	}

	private DataProviderHelper mHelper;

	@Override
	public boolean onCreate() {
		// The helper is the only database handle; every read and write method asks it for a
		// database on each call.
		mHelper = new DataProviderHelper(getContext());
		return true;
	}

	public void close() {
		mHelper.close();
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Only the listed paths get a MIME type; every other match, including the thread paths,
		// the media paths and no match at all, returns null. Group chat lists and items share the
		// message types.
		switch (sURIMatcher.match(uri)) {
		case EVENT_LIST:
		case EVENT_GROUP_BY_DATE:
		case EVENT_GROUP_BY_NAME:
			type = "vnd.android.cursor.dir/events";
			break;
		case EVENT_ID:
			type = "vnd.android.cursor.item/events";
			break;
		case CALL_LIST:
			type = "vnd.android.cursor.dir/calls";
			break;
		case CALL_ID:
			type = "vnd.android.cursor.item/calls";
			break;
		case MSG_LIST:
			type = "vnd.android.cursor.dir/messages";
			break;
		case MSG_ID:
			type = "vnd.android.cursor.item/messages";
			break;
		case GC_LIST:
			type = "vnd.android.cursor.dir/messages";
			break;
		case GC_ID:
			type = "vnd.android.cursor.item/messages";
			break;
		}

		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result;
		// Example: "threads/7" matches THREAD_ID (101), 101 / 100 = 1, so the thread table method
		// runs; an unmatched URI gives -1 / 100 = 0 in Java and falls to the event method, which
		// rejects it.
		int tableIdx = sURIMatcher.match(uri) / 100;
		switch (tableIdx) {
		case TABLE_INDEX_START_THREADS: result = queryThreadTable(uri, projection, selection, selectionArgs, sortOrder); break;
		case TABLE_INDEX_START_THREAD_PARAMS: result = queryThreadParamsTable(uri, projection, selection, selectionArgs, sortOrder); break;
		default: result = queryEventTable(uri, projection, selection, selectionArgs, sortOrder);
		}
		return result;
	}

	public Cursor queryEventTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Every event path reads the events table or its join with threads; the path decides the
		// table, a fixed condition and a grouping, and the caller's selection is added on top.
		SQLiteDatabase db = mHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		String where = null;
		switch (sURIMatcher.match(uri)) {
		case EVENT_ID:
		// A single item of any path is read by its id, as delete takes it.
		case CALL_ID:
		case MSG_ID:
		case GC_ID:
		case IMAGE_ID:
		case AUDIO_ID:
		case VIDEO_ID:
		case LOCATION_ID:
		case CONTACTS_VCARD_ID:
		case VOICEMAIL_ID:
			qb.setTables("events");
			where = "_id="
					+ uri.getLastPathSegment();
			break;
		case EVENT_LIST:
			qb.setTables("events");
			break;
		case EVENT_JOINED_LIST:
			qb.setTables(JOINED_EVENTS_WITH_THREAD);
			break;
		case EVENT_GROUP_BY_DATE:
			qb.setTables(JOINED_EVENTS_WITH_THREAD);
			// Collapses the joined rows to one row per type, number and date combination; the
			// columns returned for each group come from the caller's projection.
			groupBy = TextUtils.join(",", new String[] { "type",
					"number", "date" });
			break;
		case EVENT_GROUP_BY_NAME:
			qb.setTables(JOINED_EVENTS_WITH_THREAD);
			groupBy = TextUtils.join(",",
					new String[] { "type", "number" });
			break;
		// The list paths below pin the type column to the value their insert path writes, e.g.
		// calls to 1 and group chat to 4, so a list shows only its own kind.
		case CALL_LIST:
			qb.setTables("events");
			where = "type=1";
			break;

		case VOICEMAIL_LIST:
			qb.setTables("events");
			where = "type=2";
			break;
		
		case CALL_WITH_VOICEMAIL:
			qb.setTables("events");
			where = "type in (1,2)";
			break;

		// Selects the single row with the highest _id among type 1 rows whose direction is 0, so
		// the cursor holds at most one row.
		case CALL_LAST_CALLED_NUMBER:
			qb.setTables("events");
			where = "_id= (select max(_id) from events where type=1 AND direction=0)";
			break;
			
		case MSG_LIST:
			qb.setTables("events");
			where = "type=3";
			break;
			
		case GC_LIST:
			qb.setTables("events");
			where = "type=4";
			break;

		case GC_JOINED_LIST:
			qb.setTables(JOINED_EVENTS_WITH_THREAD);
			where = "type=4";
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Must run before qb.query: the builder ANDs the appended condition with the caller's
		// selection, e.g. CALL_LIST with selection "read=0" becomes "(type=1 AND deleted=0) AND
		// (read=0)".
		appendWhere(qb, where, selection);

		// The URI's whole encoded query string is used as the LIMIT; with none, limitFromUri
		// returns null and no LIMIT is applied.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
				null, sortOrder, limitFromUri(uri));
		// Ties the cursor to the requested URI so any notifyChange on it, which every event write
		// issues through notifyChange, makes loaders re-query.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	private static String limitFromUri(Uri uri) {
		// Example: "events?10" gives "10"; "events?limit=10" fails the pattern and throws. An
		// empty query string is returned unchanged and passes, since isEmpty short-circuits the
		// check.
		String limit = uri.getEncodedQuery();
		if (!TextUtils.isEmpty(limit) && !LIMIT_PATTERN.matcher(limit).matches()) {
			throw new IllegalArgumentException("Invalid LIMIT clauses:" + limit);
		}
		return limit;
	}

	private void appendWhere(SQLiteQueryBuilder qb, String where, String selection) {
		// The check is a plain substring test, so any selection text containing "deleted", even as
		// part of a longer column name, turns off the default filter.
		if(selection != null && selection.contains("deleted")) {
			// a selection that mentions the deleted field decides on it itself,
			// no default value is assumed
			if (!TextUtils.isEmpty(where)) {
				qb.appendWhere(where);
			}
			return;
		}
		// Without the caller mentioning deleted, soft-deleted rows are hidden: EVENT_LIST gets
		// "deleted=0" and MSG_LIST gets "type=3 AND deleted=0".
		if (TextUtils.isEmpty(where)) {
			qb.appendWhere("deleted=0");
		} else {
			qb.appendWhere(where + " AND deleted=0");
		}
	}

	private Cursor queryThreadTable(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = mHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Thread reads add no deleted filter, no LIMIT and no notification URI; only THREAD_ID
		// adds an id condition, ANDed by the builder with the caller's selection.
		switch (sURIMatcher.match(uri)) {
		case THREAD_ID:
			qb.setTables("threads");
			qb.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case THREAD_LIST:
			qb.setTables("threads");
			break;
		case THREAD_GROUP_CHAT_LIST:
			// The left outer join keeps threads that have no parameter rows, with the
			// thread_params columns null for them.
			qb.setTables(JOINED_THREAD_WITH_PARAMS);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);

		return c;
	}

	private Cursor queryThreadParamsTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Both thread_params paths read the same table; the switch only adds the id condition or
		// rejects unknown paths.
		qb.setTables("thread_params");
		
		switch (sURIMatcher.match(uri)) {
		case THREAD_PARAMS_ID:
			qb.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case THREAD_PARAMS_LIST:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
		
		return c;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		// Same hundreds rule as query; the default branch only sees NO_MATCH (-1 / 100 = 0 is
		// already TABLE_INDEX_START_EVENTS), and insertIntoEvent then throws for it.
		int idx = sURIMatcher.match(uri) / 100;
		
		switch (idx) {
		case TABLE_INDEX_START_EVENTS: result = insertIntoEvent(uri, values); break;
		case TABLE_INDEX_START_THREADS: result = insertIntoThread(uri, values); break;
		case TABLE_INDEX_START_THREAD_PARAMS: result = insertIntoThreadParams(uri, values); break;
		default: result = insertIntoEvent(uri, values);
		}
		
		return result;
	}
	
	public Uri insertIntoEvent(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// handleTimestamp runs after the path forces "type", so it sees the path's type where the
		// path sets one.
		ArrayList<Uri> notifiyUris = new ArrayList<Uri>();
		long id;
		// Typed paths overwrite any caller-supplied type; EVENT_LIST and the media list paths keep
		// the caller's type, so for them the values must already carry one for handleTimestamp to
		// read.
		switch (sURIMatcher.match(uri)) {
		case MSG_LIST:
			values.put("type", 3);
			handleTimestamp(values);
			id = db.insert("events", null, values);
			break;
		case CALL_LIST:
			values.put("type", 1);
			handleTimestamp(values);
			id = db.insert("events", null, values);
			break;
		case GC_LIST:
			values.put("type", 4);
			handleTimestamp(values);
			id = db.insert("events", null, values);
			
			// Runs after the insert so the extra URIs are added only once a row id exists; they
			// are sent together with the standard URIs in notifyChange below.
			dispatchOnInsertExtraNotificationBasedOnType(notifiyUris, values);
			break;
		case EVENT_LIST:
		case IMAGE_LIST:
		case AUDIO_LIST:
		case VIDEO_LIST:
		case LOCATION_LIST:
		case CONTACTS_VCARD_LIST:
			handleTimestamp(values);
			id = db.insert("events", null,
					values);
			break;
		case VOICEMAIL_LIST:
			values.put("type", 2);
			handleTimestamp(values);
			id = db.insert("events", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so this turns a failed
		// insert into an exception and no notification is sent.
		if (-1 == id) {
			throw new SQLiteException("Insert error:" + uri);
		}
		// Example: inserting through "events/messages" with new id 42 returns
		// "events/messages/42", which the matcher resolves to MSG_ID.
		Uri insertUri = Uri.withAppendedPath(uri, Long.toString(id));
		// Notifies the new row's URI, every fixed event list URI, and any group chat URIs
		// collected above.
		notifyChange(insertUri, notifiyUris);
		
		Log.d(TAG, "Insert done with uri:" + insertUri);
		
		return insertUri;
	}

	private Uri insertIntoThread(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		
		switch (sURIMatcher.match(uri)) {
		case THREAD_LIST: 
			// Only the thread list path accepts inserts; the returned URI ends with the new id,
			// and no change notification is sent for threads.
			id = db.insert("threads", null, values);
			if (-1 == id) {
				throw new SQLiteException("insertIntoThread error:" + uri);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Example: id 5 on "threads" gives "threads/5", which matches THREAD_ID.
		Uri insertUri = Uri.withAppendedPath(uri, Long.toString(id));
		Log.d(TAG, "insertIntoThread done with uri:" + insertUri);
		
		return insertUri;
	}

	private Uri insertIntoThreadParams(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		
		switch (sURIMatcher.match(uri)) {
		case THREAD_PARAMS_LIST:
			id = db.insert("thread_params", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if (-1 == id) {
			throw new SQLiteException("insertIntoThreadParams error:" + uri);
		}
		
		Uri insertUri = Uri.withAppendedPath(uri, Long.toString(id));
		Log.d(TAG, "insertIntoThreadParams done with uri:" + insertUri);
		
		// Goes through the shared notifyChange, so the event list URIs are notified as well as the
		// new parameter row's URI.
		notifyChange(insertUri);
		
		return insertUri;
	}

	protected void dispatchOnInsertExtraNotificationBasedOnType(List<Uri> list,
			ContentValues values) {
		
		// The subtype must be present in the values; when fromSubtype yields null for it, no extra
		// URI is added.
		EventsContract.GroupChatNotification.SubType whatType = EventsContract.GroupChatNotification.SubType.fromSubtype(values
				.getAsInteger("subtype"));
		
		if(whatType != null) {
			
			Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
			// The URI path carries the row's number and the query carries the subtype name, so a
			// listener can tell which group and what kind of change it was without a query.
			builder.appendPath(values.getAsString("number"));
			builder.appendQueryParameter("subtype", whatType.name());

			// Only SUBJECT_CHANGE (with its data2 value) and PHOTO_CHANGE produce a URI on insert;
			// every other subtype returns before list.add.
			switch(whatType) {
				case SUBJECT_CHANGE:
					builder.appendQueryParameter("data2", values.getAsString("data2"));
					break;
				case PHOTO_CHANGE:
					// no params
					break;
	
				// no other allowed
				default: return;
			}
			// Adds to the caller's list, which insertIntoEvent passes on to notifyChange after the
			// insert succeeds.
			list.add(builder.build());
		}
	}

	protected void dispatchOnUpdateExtraNotificationBasedOnType(List<Uri> list, ContentValues values) {
		
		// Unlike the insert variant, every update URI also carries gc_from; the direction value
		// must be present for the subtypes that test it, since it is unboxed for the comparison.
		EventsContract.GroupChatNotification.SubType whatType = EventsContract.GroupChatNotification.SubType.fromSubtype(values
				.getAsInteger("subtype"));
		
		if(whatType != null) {
			
			Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
			builder.appendPath(values.getAsString("number"));
			builder.appendQueryParameter("subtype", whatType.name());
			builder.appendQueryParameter("gc_from", values.getAsString("gc_from"));

			switch(whatType) {
				case ADD_ADMINS: 
				case DEL_ADMINS:
				case ADD_MEMBER:
				case DEL_MEMBER:
					builder.appendQueryParameter("data1", values.getAsString("data1"));
					list.add(builder.build());
					break;
				
				case DEL_YOU:
					list.add(builder.build());
					break;
				
				case PHOTO_CHANGE:
					// A photo change yields a URI only for direction 1; for any other direction
					// nothing is added.
					if(values.getAsInteger("direction") == 1) {
						list.add(builder.build());
					}
					break;
			
				case JOIN_GROUP:
				case LEAVE_GROUP:
					// data1 is the sender for direction 1, otherwise "me"
					if(values.getAsInteger("direction") == 1) {
						builder.appendQueryParameter("data1", values.getAsString("gc_from"));
					} else {
						builder.appendQueryParameter("data1", "me");
					}
					list.add(builder.build());
					break;
				// Example: NEW_GROUP with direction 0 gives query parameters subtype=NEW_GROUP,
				// gc_from, data2, error and data1=me.
				case NEW_GROUP:
					builder.appendQueryParameter("data2", values.getAsString("data2"));
					builder.appendQueryParameter("error", values.getAsString("error"));
					if(values.getAsInteger("direction") == 1) {
						builder.appendQueryParameter("data1", values.getAsString("gc_from"));
					} else {
						builder.appendQueryParameter("data1", "me");
					}

					list.add(builder.build());
					break;

				// no notification for other subtypes, eg. SUBJECT_CHANGE
				default:
					// Returning here leaves the list unchanged, so updateEvent then notifies only
					// the standard URIs.
					return;
			}
		}
	}
	
	protected void notifyChange(Uri uri) {
		notifyChange(uri, null);
	}
	
	/**
	 * Grouped and joined views are registered under their own URIs, not the written row's, so each
	 * of them is notified explicitly after any event change; a null list adds nothing.
	 */
	protected void notifyChange(Uri uri, List<Uri> list) {
		// Notify all necessary loaders
		getContext().getContentResolver().notifyChange(uri, null);
		
		getContext().getContentResolver().notifyChange(EventsContract.Message.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(EventsContract.Message.CONTENT_JOIN_URI, null);

		getContext().getContentResolver().notifyChange(EventsContract.GroupChat.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(EventsContract.GroupChat.CONTENT_JOIN_URI, null);

		getContext().getContentResolver().notifyChange(EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI, null);
		getContext().getContentResolver().notifyChange(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI, null);

		getContext().getContentResolver().notifyChange(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null);
		
		// all other custom
		if(list != null) {
			// Custom URIs are sent last, after the standard ones, one notifyChange each.
			for(Uri customUri : list) {
				getContext().getContentResolver().notifyChange(customUri, null);
			}
		}
	}

	/**
	 * Sets the date value from the timestamp.
	 * 
	 * Non-positive timestamps are ignored. Voicemails (type 2) keep the full timestamp,
	 * other events get it truncated to the date.
	 */
	private void handleTimestamp(ContentValues values) {
		// The timestamp value must be present, because getAsLong's result is unboxed here.
		// Example: a type 2 row with timestamp 1000 gets date 1000, while other types get the
		// value StringUtils.truncateToDate returns.
		long dateValue = values.getAsLong("timestamp");
		if(dateValue <= 0) {
			return;
		}
		
		// The type must be present too, since the Integer is unboxed in this comparison; for typed
		// insert paths the path has already put it.
		if(values.getAsInteger("type") == 2) {
			values.put("date", dateValue);
		} else {
			values.put("date", Long.valueOf(StringUtils.truncateToDate(dateValue)));
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "delete:" + uri);
		int result;
		
		// Same dispatch as query and insert: hundreds digit 0 for events, 1 for threads, 2 for
		// thread parameters, and NO_MATCH ending in the event method's exception.
		int idx = sURIMatcher.match(uri) / 100;
		switch (idx) {
		case TABLE_INDEX_START_EVENTS: result = deleteEvents(uri, selection, selectionArgs); break;
		case TABLE_INDEX_START_THREADS: result = deleteThreads(uri, selection, selectionArgs); break;
		case TABLE_INDEX_START_THREAD_PARAMS: result = deleteThreadsParams(uri, selection, selectionArgs); break;
		default: result = deleteEvents(uri, selection, selectionArgs);
		}
		
		return result;
	}
	
	public int deleteEvents(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		// The id condition is written with the table name, e.g. "events._id=12"; the plain type
		// conditions are not.
		String tablePrefix = "events.";

		String where = null;
		// Deletes remove rows outright; the deleted column that queries filter on is not set here.
		// The media list paths and the grouped or joined paths are not accepted and throw.
		switch (sURIMatcher.match(uri)) {
		case EVENT_LIST:
			break;
		case EVENT_ID:
				where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case CALL_LIST:
			where = "type=1";
			break;
		case CALL_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case MSG_LIST:
			where = "type=3";
			break;
		case MSG_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case GC_LIST:
			where = "type=4";
			break;
		case GC_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case IMAGE_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case AUDIO_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case VIDEO_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case LOCATION_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case CONTACTS_VCARD_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		case VOICEMAIL_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// With no selection the path condition is used alone, and a null condition on EVENT_LIST
		// makes SQLiteDatabase.delete remove every row; with no path condition the selection is
		// used alone.
		if (TextUtils.isEmpty(selection)) {
			count = db.delete("events", where, selectionArgs);
		} else if (TextUtils.isEmpty(where)) {
			count = db.delete("events", selection, selectionArgs);
		} else {
			// Example: CALL_ID 7 with selection "read=0" deletes where "events._id=7 AND read=0",
			// binding the caller's selectionArgs.
			count = db.delete("events", TextUtils.join(" AND ", new String[] { where, selection }), selectionArgs);
		}

		// Notification is skipped when nothing was removed, so observers do not re-query for a
		// no-op delete.
		if (count > 0) {
			Log.d(TAG,
					"Deleted rows count:" + count + " for uri:" + uri);
			notifyChange(uri);
		}
		
		return count;
	}

	public int deleteThreads(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		final String tablePrefix = "threads.";

		String where = null;
		// Only the thread list and single thread paths are accepted; the joined group chat path
		// throws here.
		switch (sURIMatcher.match(uri)) {
		case THREAD_LIST:
			break;
		case THREAD_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Combines the id condition and the selection the same way as deleteEvents; after a
		// successful delete this method only logs and sends no notification.
		if (TextUtils.isEmpty(selection)) {
			count = db.delete("threads", where, selectionArgs);
		} else if (TextUtils.isEmpty(where)) {
			count = db.delete("threads", selection, selectionArgs);
		} else {
			count = db.delete("threads", TextUtils.join(" AND ", new String[] { where, selection }), selectionArgs);
		}

		if (count > 0) {
			Log.d(TAG, "deleteThreads rows count:" + count + " for uri:" + uri);
		}
		
		return count;
	}

	public int deleteThreadsParams(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		final String tablePrefix = "thread_params.";

		String where = null;
		// Same combination rules as the other delete methods, applied to thread_params with the
		// "thread_params." prefix on the id.
		switch (sURIMatcher.match(uri)) {
		case THREAD_PARAMS_LIST:
			break;
		case THREAD_PARAMS_ID:
			where = tablePrefix + "_id=" + uri.getLastPathSegment();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if (TextUtils.isEmpty(selection)) {
			count = db.delete("thread_params", where, selectionArgs);
		} else if (TextUtils.isEmpty(where)) {
			count = db.delete("thread_params", selection, selectionArgs);
		} else {
			count = db.delete("thread_params", TextUtils.join(" AND ", new String[] { where, selection }), selectionArgs);
		}

		// Uses the shared notifyChange, so a parameter row delete also refreshes the event list
		// URIs.
		if(count > 0) {
			Log.d(TAG, "deleteThreadsParams rows count:" + count + " for uri:" + uri);
			notifyChange(uri);
		}
		
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result;
		
		// Same hundreds dispatch as the other entry points; NO_MATCH reaches updateEvent, which
		// throws.
		switch (sURIMatcher.match(uri) / 100) {
		case TABLE_INDEX_START_EVENTS: result = updateEvent(uri, values, selection, selectionArgs); break;
		case TABLE_INDEX_START_THREADS: result = updateThread(uri, values, selection, selectionArgs); break;
		case TABLE_INDEX_START_THREAD_PARAMS: result = updateThreadParams(uri, values, selection, selectionArgs); break;
		default: result = updateEvent(uri, values, selection, selectionArgs);
		}
		
		return result;
	}
	
	public int updateEvent(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Every branch that does not throw reassigns count, so -1 is never returned; it is only
		// the starting value.
		int count = -1;
		String lastPathSegment;
		ArrayList<Uri> list = new ArrayList<Uri>();
		
		switch (sURIMatcher.match(uri)) {
		case EVENT_LIST: {
			// EVENT_LIST passes the caller's selection through unchanged, so a null selection
			// updates every event row.
			count = db.update("events", values, selection, selectionArgs);
			break;
		} 
		case EVENT_ID:
		case IMAGE_ID:
		case AUDIO_ID:
		case VIDEO_ID:
		case CONTACTS_VCARD_ID:
		case LOCATION_ID: {
			lastPathSegment = uri.getLastPathSegment();
			// Without a selection only the id binds and the caller's selectionArgs are dropped;
			// with one, the id is spliced in and the caller's args bind the selection's
			// placeholders.
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "events._id=" + lastPathSegment, null);
			} else {
				count = db.update("events", values, "events._id=" + lastPathSegment + " and " + selection, selectionArgs);
			}
			break;
		}
		case CALL_LIST: {
			if (TextUtils.isEmpty(selection)) {
				// With no caller selection the type is bound as an argument; with one, the type is
				// written into the text so that the caller's selectionArgs line up with the
				// caller's own placeholders.
				count = db.update("events", values, "type=?", new String[] {  Integer.toString(1) });
			} else {
				count = db.update("events", values, "type=1 and "+ selection, selectionArgs);
			}
			break;
		}
		case CALL_ID: {
			lastPathSegment = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "events._id=? AND type=?", new String[] { lastPathSegment, Integer.toString(1) });
			} else {
				count = db.update("events", values, 
						"events._id=" + lastPathSegment + " and type=1 and " + selection, selectionArgs);
			}
			break;
		}
		case VOICEMAIL_LIST: {
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "type=?", new String[] {  Integer.toString(2) });
			} else {
				count = db.update("events", values, "type=2 and "+ selection, selectionArgs);
			}
			break;
		}
		case VOICEMAIL_ID: {
			lastPathSegment = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "events._id=? AND type=?", new String[] { lastPathSegment, Integer.toString(2) });
			} else {
				count = db.update("events", values, 
						"events._id=" + lastPathSegment + " and type=2 and " + selection, selectionArgs);
			}
			break;
		}
		case CALL_WITH_VOICEMAIL: {
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "type in (?,?)", new String[] {  Integer.toString(1), Integer.toString(2)});
			} else {
				count = db.update("events", values, "type in (1,2) and "+ selection, selectionArgs);
			}
			break;
		}
		case MSG_LIST: {
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "type=?", new String[] {  Integer.toString(3) });
			} else {
				count = db.update("events", values, "type=3 and "+ selection, selectionArgs);
			}
			break;
		}
		case GC_LIST: {
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "type=?", new String[] {  Integer.toString(4) });
			} else {
				count = db.update("events", values, "type=4 and "+ selection, selectionArgs);
			}
			break;
		}
		case GC_ID: {
			lastPathSegment = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = db.update("events", values, "events._id=? AND type=?",	new String[] { lastPathSegment, Integer.toString(4) });
			} else {
				count = db.update(	"events", values, "events._id=" + lastPathSegment + " and type=4 and " + selection, selectionArgs);
			}
			
			// Extra URIs are collected whatever count is, but they are sent only through the count
			// > 0 branch below.
			dispatchOnUpdateExtraNotificationBasedOnType(list, values);
			break;
		}
		case MSG_ID: {
			lastPathSegment = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = db.update(	"events", values, "events._id=? AND type=?", new String[] { lastPathSegment, Integer.toString(3) });
			} else {
				count = db.update(	"events", values, "events._id=" + lastPathSegment + " and type=3 and " + selection, selectionArgs);
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}
		Log.d(TAG, "Updated rows count:" + count
				+ " done with uri:" + uri);
		
		// A zero-row update notifies nobody, including any group chat URIs gathered for GC_ID.
		if(count > 0) {
			notifyChange(uri, list);
		}
		
		return count;
	}
	
	private int updateThread(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = -1;
		String lastPathSegment;

		switch (sURIMatcher.match(uri)) {
		case THREAD_LIST: {
			// The selection is used as given; a null selection updates every thread row.
			count = db.update("threads", values, selection, selectionArgs);
			break;
		}
		case THREAD_ID: {
			lastPathSegment = uri.getLastPathSegment();
			// Example: "threads/3" with selection "unread>0" updates where "threads._id=3 and
			// unread>0".
			if (TextUtils.isEmpty(selection)) {
				count = db.update(	"threads", values, 
						"threads._id=" + lastPathSegment,null);
			} else {
				count = db.update("threads", values, 
						"threads._id=" + lastPathSegment + " and " + selection, selectionArgs);
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}
		Log.d(TAG, "updateThread rows count:" + count + " done with uri:" + uri);
		
		if(count > 0) {
			notifyChange(uri);
		}
		
		return count;
	}
	
	private int updateThreadParams(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = -1;
		String lastPathSegment;

		// Mirrors updateThread for thread_params: the list path passes the selection through, the
		// id path prefixes "thread_params._id=".
		switch (sURIMatcher.match(uri)) {
		case THREAD_PARAMS_LIST: {
			count = db.update("thread_params", values, selection, selectionArgs);
			break;
		}
		case THREAD_PARAMS_ID: {
			lastPathSegment = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				count = db.update(	"thread_params", values, 
							"thread_params._id=" + lastPathSegment,null);
			} else {
				count = db.update(	"thread_params", values, 
							"thread_params._id=" + lastPathSegment + " and " + selection, selectionArgs);
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}
		Log.d(TAG, "updateThreadParam rows count:" + count + " done with uri:" + uri);
		
		if(count > 0) {
			notifyChange(uri);
		}
		
		return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int rowsNumber = 0;
		// Only the plain events list accepts bulk inserts; any other URI throws before the
		// database is opened.
		switch (sURIMatcher.match(uri)) {
		case EVENT_LIST:
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// All rows go in one transaction, so either every insert is kept or, if one throws,
			// endTransaction rolls all of them back.
			db.beginTransaction();
			List<Long> ids = new ArrayList<Long>(values.length);
			try {
				for (ContentValues v : values) {
					handleTimestamp(v);
					// Each row runs through handleTimestamp, so each must carry timestamp and
					// type; no type is forced here, as with EVENT_LIST in insertIntoEvent.
					ids.add(db.insert("events", null, v));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Reports the number of rows handed in, not a count of successful inserts.
			rowsNumber = values.length;
			// Notifies only the bulk URI itself, not the fixed list URIs that notifyChange covers.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return rowsNumber;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// One result slot per operation, filled in order so later operations can back-reference
		// earlier results.
		ContentProviderResult[] results = new ContentProviderResult[operations
				.size()];
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// The operations call back into this provider's insert, update and delete, which fetch the
		// writable database again; their writes join this transaction when the helper returns the
		// same database object.
		db.beginTransaction();
		try {
			int i = 0;
			for (ContentProviderOperation operation : operations) {
				// The index is read before ++i runs, so the first operation fills results[0] and
				// is passed 1, the second fills results[1] and is passed 2.
				results[i] = operation.apply(this, results, ++i);
			}
			db.setTransactionSuccessful();
		} catch (OperationApplicationException e) {
			Log.e(TAG,
					"batch failed: " + e.getLocalizedMessage());
			throw e;
		} finally {
			// Ends the transaction on every path, committing only when all operations applied
			// without an exception.
			db.endTransaction();
		}
		return results;
	}
}
