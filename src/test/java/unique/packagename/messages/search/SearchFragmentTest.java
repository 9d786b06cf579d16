/*
 * Drives the Messages tab's search end to end under Robolectric: a registered user gets a
 * phone-book contact and texts from two other accounts in synced history, then the test types a
 * query into the search view and checks the grouped results list. It taps a matching message and
 * then a matching contact, each of which must start the chat activity. Finally it clears the
 * query, which must hide the results. Each test gets a fresh RegisteredUser in setUp that tearDown
 * closes, so no state carries between tests.
 */
package unique.packagename.messages.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** The search of the Messages tab finds messages by text and contacts by name, and opens the chat of either. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/**
	 * Depth-first walk of the view tree that returns the first view, the root itself first, that
	 * is an instance of type, or null when none is; it reaches the SearchView from the window's
	 * decor view.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The loop condition fails at once for a view that is not a group, so a leaf that does not
		// match falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void findsMessagesAndContactsAndOpensTheirChats() throws Exception {
		// An account is made for the same number as the phone-book contact added next.
		mUser.web.createAccount("48", "48600100500", "pw");
		mUser.addPhoneBookContact("Dana Lake", "+48 600 100 500");
		mUser.syncContacts();
		TabsFragmentActivity tabs = mUser.launch();
		WebApiServer.Account bob = mUser.web.createAccount("48", "600100300", "pw");
		WebApiServer.Account carol = mUser.web.createAccount("48", "600100400", "pw");
		mUser.web.history.message(bob.login, mUser.account.login, "~[ID:b1]at the lake?");
		mUser.web.history.message(carol.login, mUser.account.login, "~[ID:c1]the lake is cold");
		mUser.web.history.message(bob.login, mUser.account.login, "~[ID:b2]see you");
		mUser.messages(tabs);
		mUser.syncHistory(tabs);

		// The looper is idled after the click so the search view exists in the decor view before
		// the lookup.
		tabs.findViewById(R.id.action_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SearchView search = find(tabs.getWindow().getDecorView(), SearchView.class);
		search.setQuery("lake", false);
		ExpandableListView results = (ExpandableListView) tabs.findViewById(R.id.search_results_list);
		// the section of messages with both texts that have the word, then the contacts so named; no chat is
		AppFlow.waitFor(() -> results.getExpandableListAdapter().getGroupCount() == 2 && results.getCount() >= 4);
		// Row 0 is the Messages group header and row 1 its first text, so the positions used below
		// count headers as rows.
		assertEquals("Messages", ((TextView) results.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((TextView) results.getChildAt(1).findViewById(R.id.body)).getText().toString().contains("lake"));

		// performItemClick on an ExpandableListView takes the flat position, so position 1 is the
		// first matching text.
		results.performItemClick(results.getChildAt(1), 1, results.getItemIdAtPosition(1));
		AppFlow.next(MessagesFragmentActivity.class);
		// scrolled down to the contacts
		results.setSelection(3);
		// With two matching texts the flat list is: 0 the Messages header, 1 and 2 the texts, 3
		// the Contacts header, 4 the contact; that gives a count of 5 once the last row is
		// visible.
		AppFlow.waitFor(() -> results.getCount() == 5 && results.getLastVisiblePosition() == 4);
		// getChildAt takes an index among the visible rows, so each flat position is shifted by
		// the first visible one; after scrolling, row 3 may sit at child 0 or later.
		View header = results.getChildAt(3 - results.getFirstVisiblePosition());
		View contact = results.getChildAt(4 - results.getFirstVisiblePosition());
		assertEquals("Contacts", ((TextView) header.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Dana Lake", ((TextView) contact.findViewById(R.id.contacts_row_name)).getText().toString());
		results.performItemClick(contact, 4, results.getItemIdAtPosition(4));
		AppFlow.next(MessagesFragmentActivity.class);

		// The looper must run after the empty query before the list's visibility is checked.
		search.setQuery("", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(results.isShown());
	}
}
