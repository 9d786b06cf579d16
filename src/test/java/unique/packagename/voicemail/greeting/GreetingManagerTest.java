/*
 * Robolectric tests of the Voicemail settings screen, driven as a registered user would drive it.
 * setUp mounts external storage and opens Settings from the drawer. voicemail() then clicks the
 * Voicemail header and waits until the screen's load task has ended. Each test acts on that
 * screen's preferences and views, then uses AppFlow.waitFor until the voicemail settings and
 * greetings that mUser.web keeps for the account login change as expected.
 */
package unique.packagename.voicemail.greeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

import unique.packagename.RegisteredUser;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;

/**
 * Settings > Voicemail of a registered user, from the drawer: voicemail switched on with an e-mail through
 * /vm.ashx (the screen opened at all once its e-mail row had a summary); the greeting recorded (the mic held, then
 * swiped), uploaded, loaded by the player with Basic auth, played and deleted at /voicemail/greeting.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingManagerTest {

	private RegisteredUser mUser;
	private SettingsActivity mSettings;

	@Before
	public void setUp() throws Exception {
		// A new user for each test, so no settings or greeting carry over from an earlier test.
		mUser = new RegisteredUser();
		// the phone's storage, where the recording goes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mSettings = mUser.fromDrawer("Settings", SettingsActivity.class);
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, even a failing one, so each user that setUp made gets
		// closed.
		mUser.close();
	}

	/** the Voicemail header's screen, once it has the user's settings from the server */
	private PreferenceFragment voicemail() {
		ListView headers = mSettings.getListView();
		int at = 0;
		// The loop stops only on a header whose title matches the Voicemail string, and it has no
		// other bound.
		while (!mSettings.getString(R.string.settings_screen_voicemail)
				.equals(((Header) headers.getAdapter().getItem(at)).getTitle(mSettings.getResources()))) {
			at++;
		}
		// performItemClick takes the row's view, position and id, built here from the adapter as
		// the list itself would supply them.
		headers.performItemClick(headers.getAdapter().getView(at, null, headers), at, headers.getAdapter().getItemId(at));
		// Runs the main looper's pending work, including what the header click posted, so the
		// Voicemail fragment is attached before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the first fragment as the Voicemail screen, which holds only while it is the sole
		// fragment attached.
		PreferenceFragment screen = (PreferenceFragment) mSettings.getFragmentManager().getFragments().get(0);
		// The helper treats the screen's mVoicemailAsyncTask turning null as the end of its load.
		// Returning earlier would let a test read preferences the server's values have not reached
		// yet.
		waitFor(() -> ((SettingsActivity.VoiceMailPreferences) screen).mVoicemailAsyncTask == null);
		return screen;
	}

	@Test
	public void voicemailSwitchedOnWithAnEmail() {
		PreferenceFragment screen = voicemail();
		CheckBoxPreference enable = (CheckBoxPreference) screen.findPreference("settings_key_voicemail_enable");
		EditTextPreference email = (EditTextPreference) screen.findPreference("settings_key_voicemail_email");
		// At the start the switch is off and the e-mail row is disabled.
		assertEquals(false, enable.isChecked() || email.isEnabled());

		enable.setChecked(true);
		// setChecked does not call the click listener, so the test calls it directly, as a tap
		// would.
		enable.getOnPreferenceClickListener().onPreferenceClick(enable);
		// Waits until slot 0 of the stored settings for this login reads "0" and the e-mail row
		// has been enabled.
		waitFor(() -> "0".equals(mUser.web.voicemail.settings.get(mUser.account.login)[0]) && email.isEnabled());
		// The change listener is called directly with the new address, which slot 1 of the stored
		// settings must then hold.
		email.getOnPreferenceChangeListener().onPreferenceChange(email, "ann@example.com");
		waitFor(() -> "ann@example.com".equals(mUser.web.voicemail.settings.get(mUser.account.login)[1]));
	}

	@Test
	public void greetingRecordedPlayedAndDeleted() {
		// Seeds the settings with "0" in slot 0, as the switch-on above leaves them, and "NULL" in
		// slot 1.
		mUser.web.voicemail.settings.put(mUser.account.login, new String[] {"0", "NULL"});
		// the phone's player takes the greeting's stream
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new GreetingManager().getUriToStreaming().toString()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		PreferenceFragment screen = voicemail();
		PreferenceGreetingVoicemail greeting = (PreferenceGreetingVoicemail) screen.findPreference("settings_key_voicemail_record");
		// getView builds the preference's row with the list as its parent. The views are then
		// looked up on the returned row.
		View view = greeting.getView(null, (ListView) screen.getView().findViewById(android.R.id.list));
		View mic = view.findViewById(R.id.greeting_voicemail_mic);

		// held, then swiped to the right: recorded and uploaded
		long now = SystemClock.uptimeMillis();
		// A press at (10, 10) starts recording, and the record panel must show at once.
		mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, view.findViewById(R.id.greeting_voicemail_record).getVisibility());
		// Release 2000 ms later at x = 2000, far right of the press, so the gesture counts as a
		// swipe that ends the recording and uploads it.
		mic.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 2000, 10, 0));
		waitFor(() -> mSettings.getString(R.string.uploading_success).equals(ShadowToast.getTextOfLatestToast()));
		// The uploaded bytes must start with "RIFF", the header of a WAV file.
		assertEquals("RIFF", new String(mUser.web.voicemail.greetings.get(mUser.account.login), 0, 4, StandardCharsets.US_ASCII));
		// the player has the uploaded greeting: play and delete offered
		View play = view.findViewById(R.id.greeting_voicemail_play);
		// Play appears only after the player has loaded the uploaded greeting.
		waitFor(() -> play.getVisibility() == View.VISIBLE);

		play.performClick();
		view.findViewById(R.id.greeting_voicemail_delete).performClick();
		// A delete empties the server's greeting for this login and brings the mic back.
		waitFor(() -> mUser.web.voicemail.greetings.get(mUser.account.login) == null && mic.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, play.getVisibility());
	}

	/** a greeting on the server, deleted: the screen goes back to the mic without a server error */
	@Test
	public void greetingDeletedWithoutAnError() {
		mUser.web.voicemail.settings.put(mUser.account.login, new String[] {"0", "NULL"});
		// The greeting is on the server before the screen opens, so delete is offered without
		// recording first.
		mUser.web.voicemail.greetings.put(mUser.account.login, "RIFF".getBytes(StandardCharsets.US_ASCII));
		// Robolectric's player rejects a data source it has no MediaInfo for. This one lasts 1000
		// ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new GreetingManager().getUriToStreaming().toString()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		PreferenceFragment screen = voicemail();
		View view = screen.findPreference("settings_key_voicemail_record").getView(null, (ListView) screen.getView().findViewById(android.R.id.list));
		View delete = view.findViewById(R.id.greeting_voicemail_delete);
		waitFor(() -> delete.getVisibility() == View.VISIBLE);

		delete.performClick();
		waitFor(() -> mUser.web.voicemail.greetings.get(mUser.account.login) == null
				&& view.findViewById(R.id.greeting_voicemail_mic).getVisibility() == View.VISIBLE);
		// The delete must not end with the server-error toast as the latest toast.
		assertNotEquals(mSettings.getString(R.string.voicemail_server_error), ShadowToast.getTextOfLatestToast());
	}
}
