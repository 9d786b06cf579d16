/*
 * Follows a message event through the events provider. Saving it for processing makes its row
 * pending, the same row the events service would pick up. Finishing processing clears that state,
 * saving with an error marks the row failed, and resetting it makes the row pending again. A star
 * saves the row for the history sync. Other tests check that a reply keeps the event it answers
 * across saves, that parceling keeps subtype, error, reply and thread, and that a reply's SIP body
 * parses back into an incoming event.
 */
package unique.packagename.events.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.data.thread.ThreadData;

/**
 * An event's way through the provider: saved for processing, finished, failed, reset.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDataTest {

	/**
	 * The Robolectric application context; its content resolver reaches the events provider.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The rows EventsService picks up, read back as it reads them. */
	private Cursor pending() {
		// A row counts as pending when it is dirty and has no process timestamp or one earlier
		// than the bound. The bound is now plus 1 ms, so a row stamped at time T when the query
		// runs at T still passes, since T < T+1.
		return context.getContentResolver().query(DataColumns.CONTENT_URI, DataColumns.PROJECTION,
				"dirty > 0 AND (process_timestamp is null OR process_timestamp < ?)",
				new String[] { Long.toString(new Date().getTime() + 1) }, null);
	}

	/**
	 * Reads through the join URI, so the thread comes with the row. It asserts exactly one row, so
	 * the test must never leave a second event in the table.
	 */
	private MessageEventData reload() {
		Cursor c = context.getContentResolver().query(DataColumns.CONTENT_JOIN_URI, DataColumns.JOINED_PROJECTION,
				null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		MessageEventData data = new MessageEventData(c);
		c.close();
		return data;
	}

	@Test
	public void outgoingMessageGoesThroughProcessingAndKeepsItsRow() {
		// The formatted URI drops spaces and dashes, so "+48 600-100-200" is stored as
		// "+48600100200".
		MessageEventData data = MessageEventData.newOutgoingMessage(new SipUri("+48 600-100-200").buildFormattedUri(), "hi", null);
		data.saveForProcessing(context);

		Cursor c = pending();
		assertEquals(1, c.getCount());
		c.close();
		MessageEventData stored = reload();
		assertEquals("+48600100200", stored.getNumber());
		assertEquals(3, stored.getType());
		assertEquals("hi", stored.getMessageBody());
		assertEquals(data.getConfId(), stored.getConfId());
		assertTrue(stored.isPendingTransaction());
		assertEquals("+48600100200", stored.getThread().getNumber());
		// The SIP body is the conf id in "~[ID:...]" form followed by the text. The parser test
		// reads this form back.
		assertEquals("~[ID:" + data.getConfId() + "]hi", stored.getSipMessageBody());

		stored.setState(1);
		// Saving with a state and finishing processing removes the row from the pending query
		// while the row itself stays.
		stored.saveAndFinishProcessing(context);
		c = pending();
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(1, reload().getState());

		// Saving with an error code marks the row failed and no longer pending.
		stored.saveWithError(context, "408");
		MessageEventData failed = reload();
		assertTrue(failed.isError());
		assertFalse(failed.isPendingTransaction());

		// The reset clears the error and makes the row pending again, ready to be resent.
		failed.resetProcessAndSave(context);
		MessageEventData resent = reload();
		assertFalse(resent.isError());
		assertTrue(resent.isPendingTransaction());

		// a star by the user waits for the history sync
		resent.setStar(true);
		resent.saveAndFinishProcessing(context);
		// The star alone sets sync=1 on the row, which is what the history sync looks for.
		c = context.getContentResolver().query(DataColumns.CONTENT_URI, null, "star=1 AND sync=1", null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void replyKeepsTheRepliedEventAcrossSaves() {
		// Direction 1 makes this an incoming original, which the read-back reply reports through
		// isIncoming.
		MessageEventData original = new MessageEventData(new SipUri("bob").buildFormattedUri(), 1L, 1, "question");
		original.setConfId("abc123");
		MessageEventData reply = MessageEventData.newOutgoingMessage(new SipUri("bob").buildFormattedUri(), "answer", null);
		reply.setEventDataReplay(original);
		reply.saveAndFinishProcessing(context);

		// Read through the plain Message URI and PROJECTION, without the join, so the stored event
		// has no thread.
		Cursor c = context.getContentResolver().query(Message.CONTENT_URI, DataColumns.PROJECTION, null, null, null);
		c.moveToFirst();
		EventData stored = new EventData(c);
		c.close();
		assertTrue(stored.hasReplay());
		assertEquals("abc123", stored.getConfIdReplay());
		assertEquals("question", stored.getEventDataReplay().getMessageBody());
		assertTrue(stored.getEventDataReplay().isIncoming());
		assertNull(stored.getThread());
	}

	@Test
	public void parcelKeepsTheEventWithItsReplyAndThread() {
		ImageAttachmentEventData image = ImageAttachmentEventData.newOutgoingAttachment(new SipUri("bob").buildFormattedUri(), "/x/photo.jpg");
		image.setData("data5", "caption");
		image.setEventDataReplay(new MessageEventData(new SipUri("bob").buildFormattedUri(), 1L, 1, "question").setConfId("abc123"));
		image.setThread(new ThreadData(image, "Bob"));
		// Saving with error "500" gives the image an id and an error, both of which must survive
		// the parcel.
		image.saveWithError(context, "500");

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(image, 0);
		// The position is rewound to 0 after writing, or the read would start past the written
		// data.
		parcel.setDataPosition(0);
		// Reading with EventData's class loader must yield the image subclass, not a plain
		// EventData.
		EventData read = parcel.readParcelable(EventData.class.getClassLoader());
		parcel.recycle();
		assertTrue(read instanceof ImageAttachmentEventData);
		assertEquals(image.getId(), read.getId());
		assertEquals(2, read.getSubtype());
		// The temporary file name is the path's last segment without its extension: "/x/photo.jpg"
		// gives "photo".
		assertEquals("photo", ((ImageAttachmentEventData) read).getTemporaryFilename());
		assertEquals("caption", ((ImageAttachmentEventData) read).getCaption());
		assertEquals("500", read.getError());
		assertEquals("question", read.getEventDataReplay().getMessageBody());
		assertEquals("Bob", read.getThread().getName());
	}

	@Test
	public void sipBodyOfAReplyReadsBackOnTheOtherSide() {
		MessageEventData original = new MessageEventData(new SipUri("bob").buildFormattedUri(), 1L, 1, "question");
		original.setConfId("abc123");
		MessageEventData reply = MessageEventData.newOutgoingMessage(new SipUri("bob").buildFormattedUri(), "answer", null);
		reply.setEventDataReplay(original);

		MessageEventData received = new MessageEventData();
		// The parser fills an empty event from the reply's body and the sender URI. It takes the
		// number from the URI's user part, "alice", and marks the event incoming.
		new MessageEventDataParser().parseBody(received, reply.getSipMessageBody(), new SipUri("sip:alice@127.0.0.1"));
		assertEquals("answer", received.getMessageBody());
		assertEquals(reply.getConfId(), received.getConfId());
		assertEquals("abc123", received.getConfIdReplay());
		assertTrue(received.isIncoming());
		assertEquals("alice", received.getNumber());
	}
}
