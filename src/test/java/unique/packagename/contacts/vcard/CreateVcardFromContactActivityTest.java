package unique.packagename.contacts.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contacts.ContactsProviderStandIn;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.settings.SettingsEditor;

/**
 * J41: in a chat the user picks a phone book contact to share; the card screen shows it and sends a contact card
 * whose text names the contact, its number and, for an app user, his login (so the receiver can message him).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateVcardFromContactActivityTest {

	private WebApiServer server;

	@After
	public void tearDown() {
		server.stop();
		ContactsRepositoryImpl.getInstance().close();
	}

	@Test
	public void sendsTheCardOfAnAppUserWithHisLogin() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		server = AppFlow.startServer();
		WebApiServer.Account me = server.createAccount("44", "447700900777", "Pw123456b");
		WebApiServer.Account alice = server.createAccount("44", "447700900123", "Pw123456a");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, me.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, me.password);
		editor.commit();
		Authenticator.registerAppAccount(context, me.login, me.password, "token");
		Account account = Authenticator.getAccount(context);
		android.accounts.AccountManager.get(context).setUserData(account, "contacts_sync_upload_contact_enable", "true");
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, "me@example.com");
		raw.put(RawContacts.ACCOUNT_TYPE, "com.example.phonebook");
		long rawId = Long.parseLong(context.getContentResolver().insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
		insertData(context, rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Alice");
		insertData(context, rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+447700900123");
		new ContactsSyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		Cursor contacts = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + "='Alice'", null, null);
		contacts.moveToFirst();
		long contactId = contacts.getLong(contacts.getColumnIndex(ContactsContract.Contacts._ID));
		contacts.close();

		// the system contact picker's answer, as the chat hands it on
		CreateVcardFromContactActivity activity = Robolectric.buildActivity(CreateVcardFromContactActivity.class,
				CreateVcardFromContactActivity.newInstance(context, contactId, null, new SipUri("+447700900555"), 0, null, null)).setup().get();
		assertEquals("Alice", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		activity.findViewById(R.id.send).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Cursor c = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
				EventsContract.DataColumns.JOINED_PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ContactVCardEventData sent = new ContactVCardEventData(c);
		c.close();
		assertTrue(sent.getVCardString(), sent.getVCardString().contains("TEL:+447700900123"));
		// what the receiver reads from the card
		ContactVCardEventData received = new ContactVCardEventData();
		received.parseVCard(sent.getMessageBody());
		assertEquals("Alice", received.getContactName());
		assertEquals(alice.login, received.getContactLogin());
	}

	private static void insertData(Context context, long rawId, String mime, String column, String value) {
		ContentValues data = new ContentValues();
		data.put(Data.RAW_CONTACT_ID, rawId);
		data.put(Data.MIMETYPE, mime);
		data.put(column, value);
		context.getContentResolver().insert(Data.CONTENT_URI, data);
	}
}
