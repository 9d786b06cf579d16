package unique.packagename.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.provider.ContactsContract;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.webapi.WebApiServer;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The Contacts tab's sync asks the system for a sync; the app's sync adapter matches the phone
 * book with the server, app users join their phone book entries, and leave when their number goes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

	private RegisteredUser mUser;
	private TabsFragmentActivity mTabs;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** the Contacts tab's sync; the system's sync manager then runs the app's adapter */
	private void sync() {
		int requests = ShadowContentResolver.getStatus(Authenticator.getAccount(mTabs), ContactsContract.AUTHORITY, true).syncRequests;
		shadowOf(mTabs).clickMenuItem(R.id.action_contact_sync);
		assertEquals(requests + 1, ShadowContentResolver.getStatus(Authenticator.getAccount(mTabs), ContactsContract.AUTHORITY).syncRequests);
		mUser.syncContacts();
		waitFor(() -> "Contacts synchronized".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private void showing(String... names) {
		RegisteredUser.waitForContacts(mList, names);
	}

	@Test
	public void appUsersOfThePhoneBookBecomeBuddiesAndLeaveWhenTheirNumberGoes() {
		WebApiServer.Account friend = mUser.web.createAccount("44", "447700900123", "Pw123456a");
		mUser.syncContacts();
		mTabs = mUser.launch();
		mList = RegisteredUser.contactsList(mTabs);
		mUser.addPhoneBookContact("Alice", "+44 7700 900123");
		mUser.addPhoneBookContact("Bob", "+44 7700 900555");

		sync();
		showing("Alice");
		mTabs.findViewById(R.id.contacts_filter_all).performClick();
		showing("Alice", "Bob");

		// the friend's number moves away: the next sync takes the app's rows off Alice again
		friend.number = "447700900999";
		sync();
		showing("Alice", "Bob");
		mTabs.findViewById(R.id.contacts_filter_vippie).performClick();
		showing();
	}

	@Test
	public void aFailedUploadIsReportedAsFailed() {
		mTabs = mUser.launch();
		mUser.addPhoneBookContact("Alice", "+44 7700 900123");
		mUser.web.handle("/contacts.ashx", r -> {
			throw new WebApiServer.HttpError(500);
		});

		shadowOf(mTabs).clickMenuItem(R.id.action_contact_sync);
		mUser.syncContacts();
		waitFor(() -> "Contact synchronization failed".equals(ShadowToast.getTextOfLatestToast()));
	}
}
