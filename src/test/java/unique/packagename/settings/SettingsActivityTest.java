/*
 * Walks the settings of a registered user. setUp opens the settings from the drawer, and each test
 * clicks a header by its title through header. It then checks the screen that opened, the values
 * stored through SettingsEditor, or the state left after a confirmed dialog. Log out and
 * deactivate are confirmed with the latest alert dialog's positive button, and their end is
 * awaited through the system account vanishing from Authenticator.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.codec.CodecStorage;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;

/**
 * The settings of a registered user (drawer: Settings), their headers and screens; the website page; log
 * out and deactivate from their headers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private RegisteredUser mUser;
	private SettingsActivity mSettings;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mSettings = mUser.fromDrawer("Settings", SettingsActivity.class);
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** clicks the header with this title; a header with a fragment shows it */
	private PreferenceFragment header(int title) {
		ListView headers = mSettings.getListView();
		int at = 0;
		// Scans the header adapter from position 0 until a title matches the string resource;
		// there is no end check, so the title must be listed.
		while (!mSettings.getString(title).equals(((Header) headers.getAdapter().getItem(at)).getTitle(mSettings.getResources()))) {
			at++;
		}
		// The header's view is built through the adapter, so the list's click handling gets a
		// view, position and id.
		headers.performItemClick(headers.getAdapter().getView(at, null, headers), at, headers.getAdapter().getItemId(at));
		// Idling the main looper lets the fragment transaction or activity start run before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		// When the fragment manager holds no fragment, as after a header that starts an activity,
		// the result is null.
		return mSettings.getFragmentManager().getFragments().isEmpty() ? null
				: (PreferenceFragment) mSettings.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void sipScreenSavesThroughTheEditor() {
		PreferenceFragment sip = header(R.string.settings_screen_sip);
		((EditTextPreference) sip.findPreference("settings_key_display_name")).setText("Ann Lee");
		// back to the headers, then out of the settings
		AppFlow.back(mSettings);
		AppFlow.back(mSettings);

		assertEquals("Ann Lee", VippieApplication.getSettings().getEditor().get("settings_key_display_name").getValue());
	}

	/** the SIP screen sums up the user name, but not the stored password */
	@Test
	public void sipScreenHidesThePassword() {
		PreferenceFragment sip = header(R.string.settings_screen_sip);

		assertEquals(mUser.account.login, sip.findPreference("settings_key_user_name").getSummary());
		assertNull(sip.findPreference("settings_key_password").getSummary());
	}

	@Test
	public void headersOpenTheirScreens() {
		int[] titles = { R.string.settings_screen_display_name, R.string.settings_notifications, R.string.settings_messages_starred,
				R.string.callthrough_title };
		// Paired with titles by index, so each header must start the activity at the same
		// position.
		Class<?>[] screens = { UserDidNumberActivity.class, SettingsNotificationsActivity.class, StarredMessagesActivity.class,
				CallthroughActivity.class };
		for (int i = 0; i < titles.length; i++) {
			header(titles[i]);
			// getNextStartedActivity takes the intent off the shadow's queue, so each pass sees
			// the activity its own header started.
			assertEquals(screens[i].getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
		}

		header(R.string.settings_website);
		SimpleWebView page = AppFlow.next(SimpleWebView.class);
		// The page's WebView is the first child of its content view, and its last loaded URL must
		// be the dialer_website string.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page.getString(R.string.dialer_website), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aVideoCodecIsSwitchedOnOrOff() {
		Preference codecs = header(R.string.settings_screen_video).findPreference("settings_key_video_codecs");
		codecs.getOnPreferenceClickListener().onPreferenceClick(codecs);
		CodecActivity screen = AppFlow.next(CodecActivity.class);
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		Codec first = (Codec) list.getAdapter().getItem(0);
		boolean wasOn = first.isEnable();

		shadowOf(list).performItemClick(0);

		// Read back through a new CodecStorage, so the check sees what was saved rather than the
		// adapter's object.
		Codec again = new CodecStorage().getCodecOrderedList(screen).stream().filter(c -> c.name().equals(first.name())).findFirst().get();
		assertEquals(!wasOn, again.isEnable());
	}

	/** Log out from its header, confirmed */
	@Test
	public void logOut() {
		// A push token on the server account lets the test see log-out clear it to an empty
		// string.
		mUser.account.pushToken = "token";
		// A system account is registered first so that its removal can be awaited as the sign that
		// log-out finished.
		Authenticator.registerAppAccount(mSettings, mUser.account.login, "secret", "secret");
		header(R.string.settings_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppFlow.waitFor(() -> Authenticator.getAccount(mSettings) == null);
		assertEquals("", mUser.account.pushToken);
		assertEquals("", VippieApplication.getSettings().getUserName());
		assertTrue(mSettings.isFinishing());
	}

	/** Deactivate from its header, confirmed: refused with a wrong password, then done */
	@Test
	public void deactivateAndWrongPassword() {
		Authenticator.registerAppAccount(mSettings, mUser.account.login, "secret", "secret");
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_PASSWORD, "wrong");
		// The first confirmation runs with the wrong stored password, so deactivating ends in the
		// error_deactivating toast.
		header(R.string.settings_screen_deactivate);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.waitFor(() -> mSettings.getText(R.string.error_deactivating).toString().equals(ShadowToast.getTextOfLatestToast()));

		// With the password set back, the same header and confirmation must remove the account
		// from the web API and clear the user name.
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		header(R.string.settings_screen_deactivate);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.waitFor(() -> Authenticator.getAccount(mSettings) == null);
		assertNull(mUser.web.findAccount(mUser.account.login));
		assertEquals("", VippieApplication.getSettings().getUserName());
	}
}
