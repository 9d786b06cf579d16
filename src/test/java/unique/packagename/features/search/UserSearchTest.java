/*
 * Walks the add-contact screen against the stub server. The test creates two accounts, one also in
 * the phone book, launches the tabs screen and opens the add-contact screen from its floating
 * button; every later step uses that screen as mScreen. search types a term and presses search,
 * returning the results list without waiting; open waits for exactly one visible row, taps it and
 * checks which fragment the details screen holds. Toasts, started intents and list visibility are
 * what the assertions inspect.
 */
package unique.packagename.features.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactInfoFragment;
import unique.packagename.contacts.FoundUserInfoFragment;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Adding a contact from the Contacts tab: too short a term is refused, /search.ashx finds app users
 * by number or e-mail (a phone book contact opens its details, anyone else the found user's card,
 * which saves him through the system's contact editor), nobody found leaves no rows, and the create
 * tab opens the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

	private RegisteredUser mUser;
	private AddContactActivity mScreen;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/**
	 * Returns before results arrive, so callers must wait on the list themselves.
	 */
	private ListView search(String term) {
		((EditText) mScreen.findViewById(R.id.add_contact_search_box)).setText(term);
		mScreen.findViewById(R.id.add_contact_search_button).performClick();
		return (ListView) mScreen.findViewById(R.id.search_results_list);
	}

	/** searches, taps the only row found and gives the details screen that opens */
	private ContactInfoActivity open(String term, Class<?> fragment) {
		ListView results = search(term);
		// Exactly one row must be found; zero or several rows make the wait time out.
		waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() == 1);
		results.performItemClick(null, 0, 0);
		ContactInfoActivity info = AppFlow.next(ContactInfoActivity.class);
		assertEquals(fragment, info.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		return info;
	}

	@Test
	public void findAppUsersOrCreateAContact() {
		WebApiServer.Account bob = mUser.web.createAccount("48", "48600100300", "pw");
		WebApiServer.Account ann = mUser.web.createAccount("44", "447700900123", "pw");
		ann.email = "ann@example.com";
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		TabsFragmentActivity tabs = mUser.launch();
		tabs.findViewById(R.id.contacts_add_fab).performClick();
		mScreen = AppFlow.next(AddContactActivity.class);

		search("ab");
		// Two characters are refused at once with a toast, so no wait is needed.
		assertEquals("Enter at least 3 characters", ShadowToast.getTextOfLatestToast());

		// The spaced number matches Bob's account "48600100300", and his phone book entry makes
		// the details screen open.
		open("+48 600 100 300", ContactInfoFragment.class);
		ContactInfoActivity card = open("ann@example.com", FoundUserInfoFragment.class);
		card.findViewById(R.id.panel_found_user_add_new).performClick();
		// Item 0 of the dialog saves the found user through the system editor.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent saved = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, saved.getAction());
		// The phone passed to the editor is the account number without its plus.
		assertEquals("447700900123", saved.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		ListView results = search("nobody@example.com");
		// With nobody found the list is hidden and its adapter empty.
		waitFor(() -> results.getVisibility() == View.GONE);
		assertEquals(0, results.getAdapter().getCount());

		TabLayout tabsOfScreen = (TabLayout) mScreen.findViewById(R.id.add_contact_tabs);
		((ViewGroup) tabsOfScreen.getChildAt(0)).getChildAt(1).performClick();
		Intent editor = shadowOf(mScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());
	}
}
