/*
 * Covers both new-chat routes from the Messages tab: a free chat opened by contact name, and a
 * paid message started by typing a number into the create screen's search, whose footer row offers
 * that number. Both routes send through the chat's compose bar and read the raw body the receiving
 * SIP agent gets. The paid route then checks that the thread list marks the chat as external.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.view.ListFragmentFooter;
import unique.packagename.tabs.TabsFragmentActivity;

/** New chats from the Messages tab's button: a free one with a contact, a paid SMS to a typed number. */
@RunWith(RobolectricTestRunner.class)
public class MessageCreateTest {

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** sends the text from the chat; the first group of the pattern in the MESSAGE the agent gets */
	private static String send(MessagesFragmentActivity chat, String text, SipUserAgent to) throws Exception {
		((EditText) chat.findViewById(R.id.edt_message_content)).setText(text);
		// The helper takes the next MESSAGE the agent gets as this one, without filtering by text.
		chat.findViewById(R.id.btn_message_send).performClick();
		Request[] got = new Request[1];
		// Keeps polling until the agent returns any MESSAGE at all.
		ChatTest.waitUntil(() -> (got[0] = to.awaitRequest(Request.MESSAGE, 0)) != null);
		return new String(got[0].getRawContent(), "UTF-8");
	}

	@Test
	public void freeChatWithAPickedContact() throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobs");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();

		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		assertEquals("Bob", chat.getName());
		// The sent text follows a closing bracket, the end of the body's header.
		assertTrue(send(chat, "hi bob", bob).endsWith("]hi bob"));
		bob.close();
	}

	@Test
	public void paidSmsToATypedNumber() throws Exception {
		// the provider's SMS gateway reaches the phone at that number: a user agent under it
		mUser.web.createAccount("48", "48600999000", "gsm").username = "+48600999000";
		// An agent registered under the typed number, so the paid message has somewhere to arrive.
		SipUserAgent phone = new SipUserAgent("+48600999000", "gsm", mUser.sip.getDomain());
		phone.register(3600);
		TabsFragmentActivity tabs = mUser.launch();
		ListView threads = mUser.messages(tabs);
		tabs.findViewById(R.id.messages_new_fab).performClick();
		tabs.findViewById(R.id.messages_new_pay_msg).performClick();
		MessageCreateActivity create = AppFlow.next(MessageCreateActivity.class);
		SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(create).getOptionsMenu().findItem(R.id.action_search));
		// Sets the query without submitting it; idling the looper then lets the list filter.
		search.setQuery("+48600999000", false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) create.findViewById(android.R.id.list);
		// The row matching the typed number must be the list's footer, not a contact row.
		View footer = ChatTest.row(list, "+48600999000");
		assertTrue(footer instanceof ListFragmentFooter);
		footer.performClick();
		MessagesFragmentActivity chat = AppFlow.next(MessagesFragmentActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(send(chat, "an sms", phone).endsWith("]an sms"));
		AppFlow.back(chat);
		// After going back, waits until the thread list shows the sent text as a chat's last
		// message.
		ChatTest.waitShows(threads, "an sms");
		// The external marker on the thread row is what sets the paid chat apart.
		assertTrue(ChatTest.row(threads, "an sms").findViewById(R.id.messages_threads_list_row_external).isShown());
		phone.close();
	}
}
