package unique.packagename.features.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.contacts.ContactsProviderStandIn;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.settings.SettingsEditor;

/**
 * Credit transfer from the Account screen to a buddy. The transfer URL of this build is empty, so the request
 * cannot go out and the user is told the transfer failed; the balance stays.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

	@Test
	public void transferToABuddyFailsWithoutATransferServer() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		WebApiServer web = AppFlow.startServer();
		String buddy = web.createAccount("44", "447700900555", "Pw123456a").login;
		String login = web.createAccount("44", "447700900123", "secret").login;
		web.money.credit(login, "5.00");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.commit();
		// the phone book holds the buddy's number; the contacts sync makes it a buddy
		Authenticator.registerAppAccount(context, login, "secret", "token");
		Account account = Authenticator.getAccount(context);
		AccountManager.get(context).setUserData(account, "contacts_sync_upload_contact_enable", "true");
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, "me@example.com");
		raw.put(RawContacts.ACCOUNT_TYPE, "com.example.phonebook");
		ContentValues phone = new ContentValues();
		phone.put(Data.RAW_CONTACT_ID, context.getContentResolver().insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.NUMBER, "+44 7700 900555");
		context.getContentResolver().insert(Data.CONTENT_URI, phone);
		new ContactsSyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
		long contactId = ContactsDAOProvider.getProvider().fetchByPhoneNumber("+447700900555", false).getId();

		AccountFragmentActivity accountScreen = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
		accountScreen.findViewById(R.id.row_transfer).performClick();
		TransferActivity transfer = AppFlow.next(TransferActivity.class);
		transfer.findViewById(R.id.transfer_select_btn).performClick();
		Intent picker = shadowOf(transfer).getNextStartedActivity();
		assertEquals(ContactPickerForTransfer.class.getName(), picker.getComponent().getClassName());
		shadowOf(transfer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("contactId", contactId));
		assertEquals(transfer.getString(R.string.transfer_text_to, buddy),
				((TextView) transfer.findViewById(R.id.transfer_contact)).getText().toString());

		((EditText) transfer.findViewById(R.id.transfer_amount_editText)).setText("2");
		transfer.findViewById(R.id.transfer_send_btn).performClick();
		AppFlow.waitFor(() -> ShadowToast.showedToast(String.format(transfer.getString(R.string.transfer_balance_failed),
				transfer.getString(R.string.transfer_balance_reason_unknown))));
		assertEquals(new BigDecimal("5.00"), web.money.balance(login));
		web.stop();
	}
}
