package unique.packagename.contacts.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * In a chat the picker's "contact" opens the system's contact picker; the card screen shows the picked
 * contact and sends a contact card whose text names it, its number and, for an app user, his login. A received
 * card is saved to the phone book from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateVcardFromContactActivityTest {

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
	public void sendsTheCardOfAnAppUserAndSavesAReceivedOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		WebApiServer.Account alice = mUser.web.createAccount("48", "48600100500", "alicepw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.addPhoneBookContact("Alice", "+48 600 100 500");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView actions = (RecyclerView) chat.findViewById(R.id.list);
		actions.measure(1080, 1920);
		actions.layout(0, 0, 1080, 1920);
		actions.getChildAt(4).performClick(); // contact
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the system's contact picker hands back the contact the user tapped
		long aliceId;
		try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + "='Alice'", null, null)) {
			c.moveToFirst();
			aliceId = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
		}
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aliceId)));
		CreateVcardFromContactActivity card = AppFlow.next(CreateVcardFromContactActivity.class);
		assertEquals("Alice", ((TextView) card.findViewById(R.id.name)).getText().toString());
		card.findViewById(R.id.send).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());

		String body = awaitBody(bob, "type:'5'");
		assertTrue(body, body.contains("FN:Alice") && body.contains("TEL:+48600100500") && body.contains(alice.login));

		// bob sends a card of a number without the app; its row saves it to the phone
		bob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain",
				"~[ID:r5]~[ATT RID:'' type:'5' ext:'vcf']BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dave\r\nTEL:+48600100600\r\nEND:VCARD\r\n");
		View[] save = new View[1];
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			list.setSelection(list.getCount() - 1); // the user scrolls down to it
			return (save[0] = shown(chat.getWindow().getDecorView(), "Dave")) != null;
		});
		save[0].performClick();
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(accounts).clickOnItem(accounts.getListView().getCount() - 1); // the phone
		try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + "='Dave'", null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	/** the "save contact" action of the shown card row naming that contact */
	private static View shown(View view, String name) {
		if (view.getId() == R.id.name_contact_vCard && view.isShown() && name.equals(((TextView) view).getText().toString())) {
			View row = view;
			while (row.findViewById(R.id.action_right) == null) {
				row = (View) row.getParent();
			}
			return row.findViewById(R.id.action_right);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shown(((ViewGroup) view).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** the body of the next message the buddy gets that holds the given text */
	private static String awaitBody(SipUserAgent bob, String text) {
		String[] body = new String[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && (body[0] = new String(got.getRawContent(), "UTF-8")).contains(text);
		});
		return body[0];
	}
}
