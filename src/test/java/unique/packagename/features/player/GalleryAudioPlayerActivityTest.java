package unique.packagename.features.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unique.packagename.events.data.AudioAttachmentEventData;

/**
 * J55, the gallery audio player: a voice message tapped in a chat's media opens the player on it (its place among
 * the chat's voice messages shown), playing; "next" goes on to the chat's next voice message.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryAudioPlayerActivityTest {

	@Test
	public void playsTheTappedVoiceMessageAndGoesOnToTheNext() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		signedIn();
		AudioAttachmentEventData first = voiceMessage(context, "a1f00d");
		Thread.sleep(5);
		AudioAttachmentEventData second = voiceMessage(context, "a2f00d");

		// as the media gallery's row starts it
		Intent intent = new Intent(context, GalleryAudioPlayerActivity.class)
				.putExtra("number", first.getNumber()).putExtra("data", first);
		GalleryAudioPlayerActivity activity = Robolectric.buildActivity(GalleryAudioPlayerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		TextView status = (TextView) activity.findViewById(R.id.viewer_status_text);
		assertEquals("1 of 2", status.getText().toString());
		ShadowMediaPlayer player = shadowOf(activity.mPlayer.mPlayer);
		assertEquals(DataSource.toDataSource(first.getOrigPath()), player.getDataSource());
		assertTrue(activity.mPlayer.mPlayer.isPlaying());

		activity.findViewById(R.id.next).performClick();
		assertEquals("2 of 2", status.getText().toString());
		assertEquals(DataSource.toDataSource(second.getOrigPath()), player.getDataSource());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_pause).getVisibility());
	}

	/** a voice message of the chat, uploaded under the given id */
	private static AudioAttachmentEventData voiceMessage(Context context, String id) {
		AudioAttachmentEventData data = AudioAttachmentEventData.newOutgoingAttachment(new SipUri("+447700900555").buildFormattedUri(), "/sdcard/rec.m4a");
		data.setAttSourceId(id);
		data.setType(3);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data.getOrigPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
		data.saveAndFinishProcessing(context);
		return data;
	}

	/** a registered user (these screens are only for one) */
	static void signedIn() {
		unique.packagename.settings.SettingsEditor editor = unique.packagename.VippieApplication.getSettings().getEditor();
		editor.setSetting(unique.packagename.settings.SettingsEditor.KEY_USER_NAME, "u1000001");
		editor.setSetting(unique.packagename.settings.SettingsEditor.KEY_PASSWORD, "Pw123456a");
		editor.commit();
	}
}
