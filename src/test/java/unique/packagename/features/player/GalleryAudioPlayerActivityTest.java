/*
 * Voice-message playback in the gallery player is checked against a simulated media player. The
 * shared helper gives every clip a 20-second duration and a chosen preparation delay, then has Bob
 * send two voice attachments. It opens the chat's media grid through the contact options and taps
 * one item. Each test compares the player's "n of 2" status and data source with the original
 * paths read from the events table, ordered by timestamp. The same comparison covers moving
 * forward, wrapping from the last clip to the first, and the remaining-time label once a slow
 * preparation ends.
 */
package unique.packagename.features.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.gallery.MediaGalleryFragment;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * The chat's options open its media; a voice message tapped there opens the gallery player on it (its place
 * among the chat's voice messages shown), playing; "next" goes on to the chat's next voice message.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryAudioPlayerActivityTest {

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
	public void playsTheTappedVoiceMessageAndGoesOnToTheNext() throws Exception {
		GalleryAudioPlayerActivity player = playerOnTheChatsVoiceMessage(0);
		TextView status = (TextView) player.findViewById(R.id.viewer_status_text);
		AppFlow.waitFor(() -> "1 of 2".equals(status.getText().toString()));
		// Reaches into the player's own MediaPlayer field; under Robolectric this is a shadow
		// whose playing state the test can read.
		assertTrue(player.mPlayer.mPlayer.isPlaying());
		String[] files = new String[2];
		try (Cursor c = player.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION, "subtype=4", null, "timestamp")) {
			// The cursor position is the array index, so this relies on exactly two voice rows; a
			// third would overflow the array.
			while (c.moveToNext()) {
				files[c.getPosition()] = new AudioAttachmentEventData(c).getOrigPath();
			}
		}
		// Rows are ordered by timestamp, so the first is Bob's first message, whose attachment id
		// was a1f00d.
		assertTrue(files[0], files[0].contains("a1f00d"));
		assertEquals(DataSource.toDataSource(files[0]), shadowOf(player.mPlayer.mPlayer).getDataSource());

		player.findViewById(R.id.next).performClick();
		assertEquals("2 of 2", status.getText().toString());
		assertEquals(DataSource.toDataSource(files[1]), shadowOf(player.mPlayer.mPlayer).getDataSource());
		// The pause button being visible shows the player stays in its playing state after
		// switching clips.
		assertEquals(View.VISIBLE, player.findViewById(R.id.button_pause).getVisibility());
	}

	@Test
	public void nextOnTheLastVoiceMessagePlaysTheFirst() throws Exception {
		GalleryAudioPlayerActivity player = playerOnTheChatsVoiceMessage(1);
		TextView status = (TextView) player.findViewById(R.id.viewer_status_text);
		AppFlow.waitFor(() -> "2 of 2".equals(status.getText().toString()));

		player.findViewById(R.id.next).performClick();
		// From item 2 of 2, "next" wraps to item 1 instead of stopping.
		assertEquals("1 of 2", status.getText().toString());
		try (Cursor c = player.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION, "subtype=4", null, "timestamp")) {
			c.moveToFirst(); // Bob's first voice message
			assertEquals(DataSource.toDataSource(new AudioAttachmentEventData(c).getOrigPath()),
					shadowOf(player.mPlayer.mPlayer).getDataSource());
		}
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return player.mPlayer.mPlayer.isPlaying();
		});
	}

	@Test
	public void theTimesGoOnWhenTheClipIsStillPreparingAtTheFirstTick() throws Exception {
		GalleryAudioPlayerActivity player = playerOnTheChatsVoiceMessage(0, 1000);
		TextView left = (TextView) player.findViewById(R.id.left_time);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle(); // the first tick, 100 ms after opening: the clip still prepares

		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Remaining time counts down from 20 s, so "-0:17" appears only once the position has
			// moved on, which shows the ticks kept updating after the 1000 ms preparation
			// finished.
			return "-0:17".equals(left.getText().toString());
		});
	}

	private GalleryAudioPlayerActivity playerOnTheChatsVoiceMessage(int item) throws Exception {
		return playerOnTheChatsVoiceMessage(item, 0);
	}

	/**
	 * Bob's two voice messages (20 s each, prepared in this many ms) in the chat's media: the player opened on the
	 * one at this place in the grid
	 */
	private GalleryAudioPlayerActivity playerOnTheChatsVoiceMessage(int item, int preparation) throws Exception {
		// Every data source reports a 20000 ms duration and takes `preparation` ms to prepare,
		// e.g. 1000 in the preparation test, 0 elsewhere.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, preparation));
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");
		// The registered user's own SIP URI, the destination of Bob's messages.
		String alice = "sip:" + mUser.account.login + "@" + mUser.sip.getDomain();
		ListView thread = (ListView) chat.findViewById(android.R.id.list);
		for (int i = 1; i <= 2; i++) {
			// Type '2' with a .3gp extension and a JSON duration makes a voice attachment; i=1
			// gives id r1 and attachment id a1f00d, i=2 gives r2 and a2f00d.
			bob.sendMessage(alice, "text/plain", "~[ID:r" + i + "]~[ATT RID:'a" + i + "f00d' type:'2' ext:'.3gp' or:'0']{\"duration\":20000}");
			// Copied into an effectively final local so the lambda can compare against it.
			int count = i;
			AppFlow.waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Waiting after each message keeps their timestamps in sending order.
				return thread.getCount() == count + 1; // and today's date row
			});
		}
		shadowOf(chat).clickMenuItem(R.id.action_messages_edit);
		ContactInfoActivity options = AppFlow.next(ContactInfoActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		options.findViewById(R.id.contact_info_options_media_links_docs_button).performClick();
		GalleryActivity gallery = AppFlow.next(GalleryActivity.class);
		GridView media = null;
		// Keeps the grid of the last MediaGalleryFragment found; if none is present, grid stays
		// null and the wait below fails.
		for (Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MediaGalleryFragment) {
				media = (GridView) fragment.getView().findViewById(R.id.gridview);
			}
		}
		GridView grid = media;
		// The grid loads its items asynchronously; both voice messages must be present before an
		// index is tapped.
		AppFlow.waitFor(() -> grid.getCount() == 2);
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		// Measure and layout create the grid's child views; `item` picks which clip the player
		// opens on.
		grid.performItemClick(grid.getChildAt(item), item, grid.getItemIdAtPosition(item));
		return AppFlow.next(GalleryAudioPlayerActivity.class);
	}
}
