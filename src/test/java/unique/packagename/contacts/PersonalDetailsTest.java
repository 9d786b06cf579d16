/*
 * Fills the user's own server profile with a first name, a last name and a city. It then gives him
 * one app contact so the contact details screen opens. The test checks that the personal details
 * screen shows the three values. The first value is waited for, since it comes from the server;
 * the other two are asserted once it has arrived.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static unique.packagename.AppFlow.waitFor;

import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;

/**
 * Personal details from an app user's options in the contact details. The screen shows the
 * profile /profile.ashx gives for the signed-in account: the code has no request for another
 * user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalDetailsTest {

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
	public void showsTheDetailsFromTheServer() {
		// The values go on the signed-in account rather than on Bob's, since the screen shows the
		// user's own profile.
		mUser.account.details.put("fn", "Ann");
		mUser.account.details.put("ln", "Lee");
		mUser.account.details.put("ci", "Leeds");
		mUser.web.createAccount("48", "48600100300", "pw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		ContactInfoActivity info = RegisteredUser.openFirstContact(mUser.launch());

		info.findViewById(R.id.contact_info_options_personal_details).performClick();
		PersonalDetailsActivity screen = AppFlow.next(PersonalDetailsActivity.class);

		waitFor(() -> "Ann".equals(text(screen, R.id.profile_first_name_val)));
		assertEquals("Lee", text(screen, R.id.profile_last_name_val));
		assertEquals("Leeds", text(screen, R.id.profile_city_val));
	}

	private static String text(PersonalDetailsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
