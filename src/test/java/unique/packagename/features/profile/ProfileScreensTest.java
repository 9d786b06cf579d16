package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.registration.CountryAdapter;
import unique.packagename.settings.SettingsEditor;

/**
 * The profile's personal details and number screens (opened from My profile) of a registered user against the
 * web API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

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
	public void detailsAreSentWhenTheDetailsScreenCloses() {
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();

		((EditText) details.findViewById(R.id.profile_first_name_val)).setText("Alice");
		((EditText) details.findViewById(R.id.profile_city_val)).setText("Krakow");
		Spinner countries = (Spinner) details.findViewById(R.id.details_country_spiner);
		countries.setSelection(((CountryAdapter) countries.getAdapter()).findCountryPosByIso("PL"));
		details.finish();
		waitFor(() -> "Krakow".equals(mUser.details.get("ci")));

		assertEquals("Alice", mUser.details.get("fn"));
		assertEquals("PL", mUser.details.get("co"));
	}

	@Test
	public void chosenNumberBecomesTheDisplayName() {
		VippieApplication.getSettings().setRegistrationNumber(mUser.number);
		UserDidNumberActivity numbers = Robolectric.buildActivity(UserDidNumberActivity.class).setup().get();

		ListView list = (ListView) ((ViewGroup) numbers.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);

		assertEquals(mUser.number, VippieApplication.getSettings().getEditor().get("settings_key_display_name").getValue());
		assertEquals(mUser.number, shadowOf(numbers).getResultIntent().getAction());
	}
}
