/*
 * Exercises the events content provider through the application's ContentResolver. The insert
 * helper writes one row with a type, a number, a fixed timestamp and a deleted flag, and returns
 * the row URI the provider gives back. typeAndDate reads that row through the generic data URI by
 * the URI's last segment. The tests cover typed insert paths, single-row URIs, joined and grouped
 * queries, thread params, the hiding of deleted rows and a LIMIT taken from the URI's query
 * string.
 */
package unique.packagename.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StringUtils;

/**
 * The events provider as the app reaches it, through its ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	/**
	 * A fixed millisecond timestamp, so the stored date can be compared both with it and with its
	 * day-truncated form.
	 */
	private static final long TIME = 1700000000000L;

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The returned URI ends with the new row's id, which typeAndDate and the thread params rely
	 * on.
	 */
	private Uri insert(Uri uri, int type, String number, int deleted) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("number", number);
		values.put("timestamp", TIME);
		values.put("deleted", deleted);
		return resolver.insert(uri, values);
	}

	private int[] typeAndDate(Uri inserted) {
		// Always queried through the generic data URI, whatever typed path the row was inserted
		// under.
		Cursor c = resolver.query(EventsContract.DataColumns.CONTENT_URI, new String[] { "type", "date" },
				"_id=?", new String[] { inserted.getLastPathSegment() }, null);
		c.moveToFirst();
		// The second element is a code, not the date: 1 if date equals TIME, 0 if it equals
		// StringUtils.truncateToDate(TIME), otherwise -1. A voicemail yields 1 and a message
		// yields 0.
		int[] result = { c.getInt(0), c.getLong(1) == TIME ? 1 : c.getLong(1) == StringUtils.truncateToDate(TIME) ? 0 : -1 };
		c.close();
		return result;
	}

	@Test
	public void insertsEachEventTypeUnderItsPath() {
		// the typed paths force their type over the caller's; date is the day, the full time for voicemails
		assertEquals(1, typeAndDate(insert(EventsContract.Call.CONTENT_URI, 9, "a", 0))[0]);
		// Type 9 is passed each time; the Call, Message and GroupChat paths store 1, 3 and 4
		// instead.
		assertEquals(3, typeAndDate(insert(EventsContract.Message.CONTENT_URI, 9, "a", 0))[0]);
		assertEquals(4, typeAndDate(insert(EventsContract.GroupChat.CONTENT_URI, 9, "12", 0))[0]);
		int[] voicemail = typeAndDate(insert(EventsContract.VoiceMail.CONTENT_URI, 2, "a", 0));
		assertEquals(2, voicemail[0]);
		assertEquals(1, voicemail[1]);
		assertEquals(0, typeAndDate(insert(EventsContract.Message.CONTENT_URI, 3, "a", 0))[1]);
		// The attachment paths and the generic path are inserted with type 3. Each returned URI
		// must be that path plus one trailing segment.
		Uri[] attachments = { EventsContract.Image.CONTENT_URI, EventsContract.Audio.CONTENT_URI,
				EventsContract.Video.CONTENT_URI, EventsContract.Location.CONTENT_URI,
				EventsContract.ContactVCard.CONTENT_URI, EventsContract.DataColumns.CONTENT_URI };
		for (Uri uri : attachments) {
			Uri inserted = insert(uri, 3, "a", 0);
			assertEquals(uri.getPath(), inserted.getPath().substring(0, inserted.getPath().lastIndexOf('/')));
			assertEquals(3, typeAndDate(inserted)[0]);
		}
		try {
			// Insert under the stickers path must throw IllegalArgumentException; fail is reached
			// only if it returns normally.
			insert(EventsContract.Stickers.CONTENT_URI, 3, "a", 0);
			fail("events/stickers is not a provider path");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readsASingleEventThroughTheUriItsInsertGave() {
		Uri[] paths = { EventsContract.Call.CONTENT_URI, EventsContract.Message.CONTENT_URI, EventsContract.GroupChat.CONTENT_URI,
				EventsContract.VoiceMail.CONTENT_URI, EventsContract.Image.CONTENT_URI };
		for (Uri uri : paths) {
			Uri inserted = insert(uri, 3, "12", 0);
			// Querying the URI that insert returned must give exactly one row. The URI is in the
			// assertion message so a failure names the path.
			Cursor c = resolver.query(inserted, new String[] { "_id" }, null, null, null);
			assertEquals(inserted.toString(), 1, c.getCount());
			c.close();
		}
	}

	@Test
	public void joinsEventsWithTheirThreadAndThreadsWithParams() {
		ContentValues thread = new ContentValues();
		thread.put("th_number", "alice");
		thread.put("th_type", 3);
		thread.put("th_name", "Alice");
		// The thread is keyed by number and type 3 and matches the events inserted next for the
		// same number.
		Uri threadUri = resolver.insert(ThreadsContract.DataColumns.CONTENT_URI, thread);
		insert(EventsContract.Message.CONTENT_URI, 3, "alice", 0);
		insert(EventsContract.GroupChat.CONTENT_URI, 4, "alice", 0);

		Cursor c = resolver.query(EventsContract.DataColumns.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
				"number=?", new String[] { "alice" }, "type");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Alice", c.getString(37));
		c.moveToNext();
		// The type-4 row for the same number gets null where the message row got the thread's
		// name, so the thread inserted with th_type 3 is joined to the message only.
		assertNull(c.getString(37));
		c.close();

		// the thread list: one row per type and number, with the thread and the sums
		ContentValues unread = new ContentValues();
		unread.put("type", 3);
		unread.put("number", "alice");
		unread.put("timestamp", TIME);
		unread.put("new", 1);
		// A second type-3 message for the number, this one marked new, so the grouped query has
		// two rows to sum.
		resolver.insert(EventsContract.Message.CONTENT_URI, unread);
		c = resolver.query(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION,
				"type=3", null, null);
		// Both type-3 rows collapse into one row for the number.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Expects 2 at that position of AGGREGATE_PROJECTION, matching the two type-3 rows
		// inserted for this number.
		assertEquals(2, c.getInt(46));
		EventData row = new EventData(c);
		assertEquals(1, row.getNewInt());
		assertEquals("Alice", row.getThread().getName());
		c.close();

		ContentValues param = new ContentValues();
		// The thread id is the last segment of the URI that the thread insert returned.
		param.put("thread_id", Long.parseLong(threadUri.getLastPathSegment()));
		param.put("mime_type", 1);
		param.put("th_pa_data1", "bob");
		resolver.insert(ThreadsContract.ThreadsParamsColumns.CONTENT_URI, param);
		// The threads URI with the group_chat segment returns each thread together with its params
		// row.
		c = resolver.query(Uri.withAppendedPath(ThreadsContract.DataColumns.CONTENT_URI, "group_chat"),
				new String[] { "th_name", "th_pa_data1" }, null, null, null);
		c.moveToFirst();
		assertEquals("bob", c.getString(1));
		c.close();
	}

	@Test
	public void hidesDeletedEventsUnlessTheSelectionAsksAndLimitsByTheQueryString() {
		insert(EventsContract.Message.CONTENT_URI, 3, "bob", 0);
		insert(EventsContract.Message.CONTENT_URI, 3, "bob", 0);
		insert(EventsContract.Message.CONTENT_URI, 3, "bob", 1);
		// Of three rows for the number, one is flagged deleted. A selection that does not mention
		// deleted returns the other two, and one that asks for deleted=1 returns the flagged one.
		assertEquals(2, count(EventsContract.Message.CONTENT_URI, "number=?"));
		assertEquals(1, count(EventsContract.Message.CONTENT_URI, "number=? AND deleted=1"));
		assertEquals(1, count(EventsContract.Message.CONTENT_URI.buildUpon().encodedQuery("1").build(), "number=?"));
		// The encoded query is used as the LIMIT clause. "1" gives one row, and "1,1" skips one of
		// the two live rows and takes the next, also one row.
		assertEquals(1, count(EventsContract.Message.CONTENT_URI.buildUpon().encodedQuery("1,1").build(), "number=?"));
		try {
			// "limit=1" is not a LIMIT clause, so the query is refused with
			// IllegalArgumentException.
			count(EventsContract.Message.CONTENT_URI.buildUpon().encodedQuery("limit=1").build(), "number=?");
			fail("a query string that is no LIMIT clause is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Binds "bob" as the only argument, so every selection passed in must hold exactly one
	 * placeholder.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, new String[] { "bob" }, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
