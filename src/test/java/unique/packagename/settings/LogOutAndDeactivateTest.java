package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unique.packagename.AppFlow.waitFor;

import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

/** J13 and J14: the log-out and deactivate headers of the settings (started directly until the drawer opens them). */
@RunWith(RobolectricTestRunner.class)
public class LogOutAndDeactivateTest {

	private WebApiServer server;
	private WebApiServer.Account account;

	@Before
	public void setUp() {
		server = AppFlow.startServer();
		account = server.createAccount("44", "447700900999", "Pw123456a");
		account.pushToken = "token";
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, account.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, account.password);
		editor.commit();
		Authenticator.registerAppAccount(VippieApplication.getContext(), account.login, account.password, account.password);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** opens the settings, clicks the header and confirms its dialog */
	private SettingsActivity clickHeader(int id) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((PreferenceActivity.Header) list.getAdapter().getItem(i)).id == id) {
				list.performItemClick(list.getChildAt(i), i, id);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return settings;
	}

	@Test
	public void logOut() {
		final SettingsActivity settings = clickHeader(R.id.settings_logout_header);
		waitFor(() -> Authenticator.getAccount(settings) == null);
		assertEquals("", account.pushToken);
		assertEquals("", VippieApplication.getSettings().getUserName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void deactivateAndWrongPassword() {
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_PASSWORD, "wrong");
		final SettingsActivity wrong = clickHeader(R.id.settings_deactivate_header);
		waitFor(() -> wrong.getText(R.string.error_deactivating).toString().equals(ShadowToast.getTextOfLatestToast()));

		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_PASSWORD, account.password);
		final SettingsActivity settings = clickHeader(R.id.settings_deactivate_header);
		waitFor(() -> Authenticator.getAccount(settings) == null);
		assertNull(server.findAccount(account.login));
		assertEquals("", VippieApplication.getSettings().getUserName());
	}
}
