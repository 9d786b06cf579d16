/*
 * Logs in with a provisioning code against a local web API stub. A bad code must set an error on
 * the code field, and the code the stub texted to the number must finish the login. The contacts
 * options screen must then lead to the main activity. The checks cover the user name, the web API
 * server, the registration number and the contacts upload flag kept with the account.
 */
package unique.packagename.registration.provisioning;

import static org.junit.Assert.assertEquals;
import static unique.packagename.AppFlow.next;
import static unique.packagename.AppFlow.waitFor;

import android.accounts.AccountManager;
import android.widget.EditText;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

	private WebApiServer server;

	@Before
	public void setUp() {
		server = AppFlow.startServer();
		// the web API address comes with the provisioned account
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_WEB_SERVER_URL, "http://127.0.0.1:9");
		VippieApplication.getWAServersProvider().reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void logInWithProvisioningCodeThenAllowContactsUpload() {
		WebApiServer.Account account = server.createAccount("44", "447700900777", "Pw123456a");
		server.issueProvisioningCode(account);
		final SingleActivityLogin login = Robolectric.buildActivity(SingleActivityLogin.class,
				SingleActivityLogin.newInstanceLoginViaProvisioningCode(RuntimeEnvironment.getApplication())).setup().get();
		final EditText codeField = (EditText) login.findViewById(R.id.provisioning);

		// A non-numeric code must end the click with the provisioning error on the field, not a
		// finished activity.
		codeField.setText("abc");
		login.findViewById(R.id.registration_vippie_pass_button).performClick();
		waitFor(() -> codeField.getError() != null && codeField.getError().toString()
				.equals(login.getString(R.string.registration_provisioning_error)));

		// The stub's last text to the number holds the code; removing every non-digit leaves only
		// the code's digits.
		codeField.setText(server.lastMessageTo("+447700900777").replaceAll("\\D", ""));
		login.findViewById(R.id.registration_vippie_pass_button).performClick();
		// The login activity finishing marks success; next then takes the activity it started.
		waitFor(() -> login.isFinishing());

		SynchronizationOptionsActivity options = next(SynchronizationOptionsActivity.class);
		// Pressing OK with the options as shown must leave contact upload turned on, as the last
		// assertion checks.
		options.findViewById(R.id.button_ok).performClick();
		next(Main.class);
		assertEquals(account.login, VippieApplication.getSettings().getUserName());
		assertEquals(server.url(), VippieApplication.getWAServersProvider().getServer());
		assertEquals("447700900777", VippieApplication.getSettings().getRegistrationNumber());
		assertEquals("true", AccountManager.get(options).getUserData(Authenticator.getAccount(options),
				"contacts_sync_upload_contact_enable"));
	}
}
