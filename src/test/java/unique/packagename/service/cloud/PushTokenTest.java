/*
 * Checks that a new Firebase instance-id token reaches the web API. A server account's login and
 * password are stored in the settings, and the instance-ID service is started with the token
 * event. The test then waits until the settings hold the current token and checks that the server
 * account has the same one.
 */
package unique.packagename.service.cloud;

import static org.junit.Assert.assertEquals;
import static unique.packagename.AppFlow.waitFor;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

	private WebApiServer server;

	@Before
	public void setUp() {
		server = AppFlow.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newTokenGoesToTheServer() {
		final WebApiServer.Account account = server.createAccount("44", "447700900333", "Pw123456a");
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, account.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, account.password);
		editor.commit();

		Robolectric.buildService(CloudMessagingInstanceIDService.class,
				new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
		final String token = FirebaseInstanceId.getInstance().getToken();
		waitFor(() -> token.equals(editor.get(SettingsEditor.KEY_PUSH_REGISTRATION_ID).getValue()));
		assertEquals(token, account.pushToken);
	}
}
