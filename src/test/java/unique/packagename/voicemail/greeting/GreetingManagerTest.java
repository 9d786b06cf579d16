package unique.packagename.voicemail.greeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unique.packagename.AppFlow.waitFor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.features.voicemail.Voicemail;
import unique.packagename.settings.SettingsEditor;

/**
 * J82, the voicemail settings of a registered user against the web API replacement (the Settings > Voicemail screen
 * is not in the build yet): mode and e-mail through /vm.ashx, the greeting recorded, uploaded, played back with
 * Basic auth and deleted at /voicemail/greeting.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingManagerTest {

	private WebApiServer mWeb;
	private WebApiServer.Account mUser;

	@Before
	public void setUp() {
		mWeb = AppFlow.startServer();
		mUser = mWeb.createAccount("48", "48600100200", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, mUser.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.commit();
	}

	@After
	public void tearDown() {
		mWeb.stop();
	}

	@Test
	public void voicemailModeAndEmailGoToTheServerAndComeBack() {
		Voicemail.Settings settings = new Voicemail.Settings();
		settings.mode = Voicemail.VOICEMAIL_AUDIO;
		settings.email = "";
		assertTrue(Voicemail.sendVoicemailSettings(settings));
		assertEquals("NULL", mWeb.voicemail.settings.get(mUser.login)[1]);

		Voicemail.Settings back = Voicemail.retrieveVoicemailSettings();
		assertEquals(Voicemail.VOICEMAIL_AUDIO, back.mode);
		assertEquals("", back.email);
	}

	@Test
	public void greetingIsReplacedPlayedAndDeleted() throws Exception {
		final List<GreetingManager.Status> results = Collections.synchronizedList(new ArrayList<GreetingManager.Status>());
		GreetingManager manager = new GreetingManager();
		manager.setGreetingManagerListener(results::add);
		File wav = File.createTempFile("greeting", ".wav");
		byte[] recorded = "RIFF greeting".getBytes("UTF-8");
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write(recorded);
		}

		// no greeting yet: the delete before the upload fails, the upload goes on
		manager.sendFile(wav);
		waitFor(() -> results.size() == 2);
		assertEquals(GreetingManager.Status.DELETE_ERROR, results.get(0));
		assertEquals(GreetingManager.Status.UPLOAD_OK, results.get(1));

		HttpURLConnection player = (HttpURLConnection) new URL(manager.getUriToStreaming().toString()).openConnection();
		player.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((mUser.login + ":secret").getBytes("UTF-8")));
		try (InputStream in = player.getInputStream()) {
			assertArrayEquals(recorded, in.readAllBytes());
		}

		manager.sendDeleteFile();
		waitFor(() -> results.size() == 3);
		assertEquals(GreetingManager.Status.DELETE_OK, results.get(2));
		assertNull(mWeb.voicemail.greetings.get(mUser.login));
		wav.delete();
	}
}
