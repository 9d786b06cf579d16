package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.provider.ContactsContract;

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
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.settings.SettingsEditor;

/**
 * J69's path below the chat options' block switch (not in the build yet): the server blocks the
 * buddy, the buddy's app row keeps the flag, the block list holds it; unblocking undoes both.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockContactTest {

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

	private void setBlocked(Contact contact, boolean blocked) {
		HttpActionResponse response = HttpRequestTask.execute(context,
				new BlockHttpAction(blocked, contact.getFirstBuddyPhone().getLogin()));
		assertEquals(HttpActionResponse.Status.OK, response.getStatus());
		BatchOperation batch = new BatchOperation(context, context.getContentResolver());
		ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batch)
				.updateBlockPhone(contact.getFirstBuddyPhone(), blocked, contact);
		batch.execute();
	}

	@Test
	public void blockAndUnblockABuddy() {
		WebApiServer.Account me = server.createAccount("44", "447700900777", "Pw123456b");
		WebApiServer.Account friend = server.createAccount("44", "447700900123", "Pw123456a");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, me.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, me.password);
		editor.commit();
		Authenticator.registerAppAccount(context, me.login, me.password, "token");
		Account account = Authenticator.getAccount(context);
		BatchOperation batch = new BatchOperation(context, context.getContentResolver());
		ContactOperations buddy = ContactOperations.createNewContact(account, friend.login, "+447700900123", true, batch);
		buddy.addName("Alice");
		buddy.addPhone("+447700900123", "07700 900123", 2, friend.login, false);
		batch.execute();
		Contact alice = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber("+447700900123", friend.login, false);

		setBlocked(alice, true);
		assertTrue(server.contacts.isBlocked(me.login, friend.login));
		assertTrue(ContactsDAOProvider.getProvider().fetchByContactId(alice.getId()).getFirstBuddyPhone().isBlocked());
		HttpActionResponse list = HttpRequestTask.execute(context, new BlockHttpAction(true, null));
		assertEquals("{\"in\":[\"" + friend.login + "\"]}", list.getObj());

		setBlocked(alice, false);
		assertFalse(server.contacts.isBlocked(me.login, friend.login));
		assertFalse(ContactsDAOProvider.getProvider().fetchByContactId(alice.getId()).getFirstBuddyPhone().isBlocked());
	}
}
