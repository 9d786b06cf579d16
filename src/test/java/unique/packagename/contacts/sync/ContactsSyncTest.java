package unique.packagename.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalvatra.contacts.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contacts.ContactsProviderStandIn;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.settings.SettingsEditor;

/** J66: the phone book is matched with the server and app users get the app's rows. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

	private WebApiServer server;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContactsRepositoryImpl.getInstance().close();
		server = AppFlow.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		ContactsRepositoryImpl.getInstance().close();
	}

	/** a signed-in user who allowed the contacts upload */
	private Account signIn(WebApiServer.Account user) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, user.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, user.password);
		editor.commit();
		Authenticator.registerAppAccount(context, user.login, user.password, "token");
		Account account = Authenticator.getAccount(context);
		AccountManager.get(context).setUserData(account, "contacts_sync_upload_contact_enable", "true");
		return account;
	}

	/** a phone book entry of another account, as the contacts app would write it */
	private void addPhoneBookContact(String name, String number) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, "me@example.com");
		raw.put(RawContacts.ACCOUNT_TYPE, "com.example.phonebook");
		long rawId = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
		insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number);
	}

	private void insertData(long rawId, String mime, String column, String value) {
		ContentValues data = new ContentValues();
		data.put(Data.RAW_CONTACT_ID, rawId);
		data.put(Data.MIMETYPE, mime);
		data.put(column, value);
		context.getContentResolver().insert(Data.CONTENT_URI, data);
	}

	private void sync(Account account) {
		// the system's sync manager runs the adapter of ContactsSyncService
		SyncResult result = new SyncResult();
		new ContactsSyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, result);
		assertEquals(0, result.stats.numIoExceptions);
	}

	private int actionRows(String login) {
		android.database.Cursor c = context.getContentResolver().query(Data.CONTENT_URI, null,
				Data.MIMETYPE + " LIKE 'vnd.android.cursor.item/vnd.com.jalvatra.vippie2.%' AND " + Data.DATA2 + "=?",
				new String[] { login }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void appUsersOfThePhoneBookBecomeBuddiesAndLeaveWhenTheirNumberGoes() {
		WebApiServer.Account friend = server.createAccount("44", "447700900123", "Pw123456a");
		Account account = signIn(server.createAccount("44", "447700900777", "Pw123456b"));
		addPhoneBookContact("Alice", "+44 7700 900123");
		addPhoneBookContact("Bob", "+44 7700 900555");

		sync(account);

		Contact alice = ContactsDAOProvider.getProvider().fetchByPhoneNumber("+447700900123", false);
		assertEquals("Alice", alice.getDisplayName());
		assertEquals(friend.login, alice.getFirstBuddyPhone().getLogin());
		assertEquals(1, alice.getPhonesCount());
		assertEquals(3, actionRows(friend.login));
		assertNull(ContactsDAOProvider.getProvider().fetchByPhoneNumber("+447700900555", false).getFirstBuddyPhone());

		// the friend's number moves away: the next sync takes the app's rows off Alice again
		friend.number = "447700900999";
		sync(account);

		alice = ContactsDAOProvider.getProvider().fetchByPhoneNumber("+447700900123", false);
		assertNull(alice.getFirstBuddyPhone());
		assertEquals(0, actionRows(friend.login));
	}
}
