package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static unique.packagename.AppFlow.waitFor;

import android.content.Intent;
import android.widget.TextView;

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
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.features.profile.MyProfileProvider.OnProfileListener;
import unique.packagename.settings.SettingsEditor;

/** J68: the personal details screen shows the profile the web API keeps. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsTest {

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
	public void showsTheDetailsFromTheServer() {
		WebApiServer.Account user = server.createAccount("44", "447700900777", "Pw123456b");
		user.details.put("fn", "Ann");
		user.details.put("ln", "Lee");
		user.details.put("ci", "Leeds");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, user.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, user.password);
		editor.commit();

		// the profile is kept for the app's life; earlier runs in this process may have filled it
		final boolean[] fetched = new boolean[1];
		MyProfileProvider.fetchProfileIfNeeded(RuntimeEnvironment.getApplication(), new OnProfileListener() {
			public void onProfileError() {
			}

			public void onProfileDownloaded(IMyProfile profile) {
				fetched[0] = true;
			}
		}, true);
		waitFor(() -> fetched[0]);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalDetailsActivity.class);
		PersonalDetailsActivity.setExtraLogin(intent, user.login);
		final PersonalDetailsActivity screen = Robolectric.buildActivity(PersonalDetailsActivity.class, intent).setup().get();

		waitFor(() -> "Ann".equals(text(screen, R.id.profile_first_name_val)));
		assertEquals("Lee", text(screen, R.id.profile_last_name_val));
		assertEquals("Leeds", text(screen, R.id.profile_city_val));
	}

	private static String text(PersonalDetailsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
