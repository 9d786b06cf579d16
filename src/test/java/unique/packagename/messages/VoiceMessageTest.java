/*
 * Records a voice message by pressing and releasing the microphone button with hand-made touch
 * events. The recorder's temporary file is then filled with seeded random bytes so the upload has
 * known content. The test waits for the buddy's MESSAGE carrying type:'2' and checks that the
 * attachment stub holds exactly those bytes. Finally it sends the body back under a new ID and
 * taps the incoming row's play button until that button's background is the stop drawable.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.AttachmentApi;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;

/**
 * In a chat the user holds the microphone button, speaks and lets go: the recording goes up and the buddy
 * gets the voice message. A received one plays in its row: the first tap downloads it, then it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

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
	public void recordsSendsAndPlaysAVoiceMessage() throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View mic = chat.findViewById(R.id.btn_message_rec_voice);
		// Down at (100,10) and up at (90,10), 3000 ms apart on the event clock; the progress
		// container is visible only between the two.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.msg_compose_progress_container).getVisibility());
		// Under Robolectric, SystemClock.sleep advances the fake clock by 3000 ms, matching the up
		// event's time.
		SystemClock.sleep(3000);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 90, 10, 0));
		assertEquals(View.GONE, chat.findViewById(R.id.msg_compose_progress_container).getVisibility());
		// the host's microphone left its sound in the recorder's file
		byte[] voice = new byte[4000];
		// Seed 3 gives the same 4000 bytes on every run.
		new java.util.Random(3).nextBytes(voice);
		// Finds the recorded event by subtype=4 in the joined event data; the bytes written to its
		// temp path are the ones the upload is expected to carry.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION, "subtype=4", null, null)) {
			// moveToFirst returns false when no such event was stored.
			assertTrue(c.moveToFirst());
			try (FileOutputStream out = new FileOutputStream(new AudioAttachmentEventData(c).getTempOrigPath())) {
				out.write(voice);
			}
		}

		// The body must carry type:'2' and the RID of the attachment just stored.
		String body = awaitBody(bob, "type:'2'");
		String id = mUser.web.attachments.attachments.keySet().iterator().next();
		AttachmentApi.Attachment sent = mUser.web.attachments.attachments.get(id);
		assertTrue(body, body.contains("RID:'" + id + "'"));
		assertArrayEquals(voice, sent.data.toByteArray());

		// bob sends it back; a tap on its row downloads it and plays it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The echoed body arrives under its own ID, r8, as an incoming message.
		bob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain", body.replaceFirst("~\\[ID:\\w+\\]", "~[ID:r8]"));
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return list.getCount() == 3; // today's date row and the two
		});
		// Position 2, after the date row and the sent row, is the incoming message; scrolling
		// makes it the last attached child.
		list.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		View play = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.messages_list_row_image_audio_start_stop);
		play.performClick();
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			View button = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.messages_list_row_image_audio_start_stop);
			// Checks the button's background by resource id; the stop drawable shows playback
			// began after the download.
			return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_stop_grey600_48dp;
		});
	}

	/** the body of the next message the buddy gets that holds the given text */
	private static String awaitBody(SipUserAgent bob, String text) {
		// Each poll reads one MESSAGE; bodies without the text are consumed and dropped.
		String[] body = new String[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && (body[0] = new String(got.getRawContent(), "UTF-8")).contains(text);
		});
		return body[0];
	}
}
