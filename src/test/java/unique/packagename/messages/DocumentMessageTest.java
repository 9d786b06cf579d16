/*
 * Drives a chat end to end under Robolectric. A fake content provider serves one PDF, and the
 * attachment picker's chooser is answered with that PDF's URI. The test then waits until the
 * buddy's SIP agent receives a MESSAGE naming the uploaded attachment, and compares the attachment
 * stub's stored bytes and content type with the original. The same body is sent back under a new
 * ID so the chat gains an incoming row. Tapping that row must launch an ACTION_VIEW intent for a
 * local file holding the original bytes.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.AttachmentApi;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;

/**
 * In a chat the picker's "document" asks the system for any file; the picked document goes up to the
 * attachment server under its name and type, and the buddy gets the message naming it. A received document shows
 * its type; a tap downloads it and opens it in the system's viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentMessageTest {

	/**
	 * Bytes served as the picked file, later compared with what the attachment stub stored and
	 * with the downloaded copy. US_ASCII keeps one byte per character, so the length is 8 + 1 + 9
	 * + 1 + 6 = 25.
	 */
	static final byte[] REPORT = "%PDF-1.4 quarterly report".getBytes(StandardCharsets.US_ASCII);

	/** the host's documents provider with one file */
	public static class Documents extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same single row of DISPLAY_NAME and SIZE, whatever the URI or
			// projection; the name is what the test later looks for in the sent body.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			cursor.addRow(new Object[] { "report.pdf", REPORT.length });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The type the upload is expected to carry; both the stored attachment and the view
			// intent are asserted to report it.
			return "application/pdf";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	@Test
	public void aPickedDocumentGoesToTheBuddy() throws Exception {
		// Registers the provider under the authority used in the document URI below, so queries
		// and getType on that URI reach Documents.
		Robolectric.setupContentProvider(Documents.class, "com.example.documents");
		Uri document = Uri.parse("content://com.example.documents/document/7");
		// Each openInputStream on this URI is served by the supplier, which builds a new stream
		// over REPORT every time it is asked.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(document,
				() -> new ByteArrayInputStream(REPORT));
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView actions = (RecyclerView) chat.findViewById(R.id.list);
		// The action list is measured and laid out by hand so it has child views to click; the
		// index clicked next depends on the order of the actions.
		actions.measure(1080, 1920);
		actions.layout(0, 0, 1080, 1920);
		actions.getChildAt(5).performClick(); // document
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The app starts a chooser, so the intent that must ask for content is the one wrapped in
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Answers the chooser as though the user picked the document URI.
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));

		// One-slot array so the lambda can hand out the matched body; lambdas may only capture
		// effectively final locals.
		String[] body = new String[1];
		AppFlow.waitFor(() -> {
			// Each poll advances the main looper clock by 100 ms so delayed posts run, then asks
			// bob's agent for a MESSAGE with a wait of 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && (body[0] = new String(got.getRawContent(), "UTF-8")).contains("type:'6'");
		});
		// Takes the only key of the stub's attachment map as the id, so exactly one upload is
		// expected here.
		String id = mUser.web.attachments.attachments.keySet().iterator().next();
		AttachmentApi.Attachment sent = mUser.web.attachments.attachments.get(id);
		assertTrue(body[0], body[0].contains("RID:'" + id + "'") && body[0].contains("report.pdf"));
		assertEquals("application/pdf", sent.contentType);
		assertArrayEquals(REPORT, sent.data.toByteArray());

		// bob sends it back: its row names the type; a tap downloads it and opens it in the system's viewer
		bob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain",
				body[0].replaceFirst("~\\[ID:\\w+\\]", "~[ID:r6]"));
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return list.getCount() == 3; // today's date row and the two
		});
		// Scrolls so the incoming row at position 2 is bound; it is then the last attached child.
		list.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(list.getChildCount() - 1);
		assertEquals("PDF", ((TextView) row.findViewById(R.id.type)).getText().toString());
		// Clicks the row by position and id, as a user tap would.
		list.performItemClick(row, 2, list.getItemIdAtPosition(2));
		Intent[] view = new Intent[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return view[0] != null && Intent.ACTION_VIEW.equals(view[0].getAction());
		});
		assertEquals("application/pdf", view[0].getType());
		// The viewer's data URI is a file path; its content must equal REPORT byte for byte.
		assertArrayEquals(REPORT, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
	}
}
