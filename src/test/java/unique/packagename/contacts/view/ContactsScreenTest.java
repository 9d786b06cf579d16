/*
 * Robolectric tests that drive the contacts tab of a launched app as a registered user. setUp
 * creates a web account for one number, adds two phone book entries of which only the first
 * matches that account, syncs them, launches the tabs and keeps their contacts list. Each test
 * first waits for the list's rows, then clicks rows, the avatar, the filter buttons or the search
 * view. It checks which activity is started next through the Robolectric shadow. tearDown closes
 * the user after every test.
 */
package unique.packagename.contacts.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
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

import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** Browsing and searching the Contacts tab, a contact's details, the quick contact badge. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

	/**
	 * Built anew in setUp and closed in tearDown, so no test sees another's contacts, starred
	 * state or account.
	 */
	private RegisteredUser mUser;
	private TabsFragmentActivity mTabs;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		// Only the first phone book entry below carries this number. So the default filter lists
		// that entry alone, and only its details offer the free actions, while the second entry
		// stays a plain phone book contact.
		mUser.web.createAccount("48", "48600100300", "pw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.addPhoneBookContact("Carol", "+48 600 100 400");
		mUser.syncContacts();
		mTabs = mUser.launch();
		// The list is looked up once and reused. Filter clicks and searches change what its
		// adapter shows, not which ListView it is.
		mList = RegisteredUser.contactsList(mTabs);
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/**
	 * Waits until the list shows exactly these names. Called with no names, it waits for an empty
	 * list, as after picking the favourites filter before anything is starred.
	 */
	private void showing(String... names) {
		RegisteredUser.waitForContacts(mList, names);
	}

	@Test
	public void browseAppUsersAllAndFavouritesAndSearch() {
		showing("Bob");
		// getView with a null convertView inflates a fresh row for position 0. Clicking its
		// actions button opens a popup, which the application shadow then hands back as its latest
		// popup window.
		mList.getAdapter().getView(0, null, mList).findViewById(R.id.contacts_actions).performClick();
		View actions = shadowOf(mTabs.getApplication()).getLatestPopupWindow().getContentView();
		actions.findViewById(R.id.contact_actions_sms).performClick();
		assertEquals(MessagesFragmentActivity.class.getName(), shadowOf(mTabs).getNextStartedActivity().getComponent().getClassName());

		// Favourites is empty here because nothing is starred yet; the details test stars the
		// first contact from its menu and then sees it under favourites.
		mTabs.findViewById(R.id.contacts_filter_all).performClick();
		showing("Bob", "Carol");
		mTabs.findViewById(R.id.contacts_filter_favorites).performClick();
		showing();

		mTabs.findViewById(R.id.contacts_filter_all).performClick();
		// The search view is the action view of the options menu's search item. setQuery with
		// submit false filters as the text changes, and "car" leaves only the second contact.
		SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(mTabs).getOptionsMenu().findItem(R.id.action_search));
		search.setQuery("car", false);
		showing("Carol");
	}

	/** the details of the list's row, with its only number's row */
	private View openNumber(int row) {
		// The row is clicked with a null view and the adapter's own id for that position, which is
		// enough for the list's item click listener.
		mList.performItemClick(null, row, mList.getAdapter().getItemId(row));
		ViewGroup numbers = (ViewGroup) AppFlow.next(ContactInfoActivity.class).findViewById(R.id.contact_numbers_list);
		// The numbers are filled in after the activity starts, so the test waits. Each contact
		// here has one number, and the single child is that number's row.
		waitFor(() -> numbers.getChildCount() == 1);
		return numbers.getChildAt(0);
	}

	@Test
	public void detailsOfAnAppUserAndOfAPhoneBookEntry() {
		showing("Bob");
		View number = openNumber(0);
		ContactInfoActivity info = (ContactInfoActivity) number.getContext();
		TextView rate = (TextView) number.findViewById(R.id.call_rate);
		// The rate appears only once it has been fetched, so the text is checked after the view
		// becomes visible.
		waitFor(() -> rate.getVisibility() == View.VISIBLE);
		assertTrue(rate.getText().toString().contains("0.02"));

		// Parallel arrays: clicking actions[i] must start screens[i]. The loop runs over
		// actions.length, so both arrays must keep the same length and order.
		int[] actions = { R.id.vippie_freecall, R.id.vippie_freevid, R.id.vippie_freesms, R.id.contact_int_call, R.id.contact_int_sms };
		Class<?>[] screens = { CallActivity.class, CallActivity.class, MessagesFragmentActivity.class, CallthroughActivity.class,
				MessagesFragmentActivity.class };
		for (int i = 0; i < actions.length; i++) {
			number.findViewById(actions[i]).performClick();
			// getNextStartedActivity pops the most recent started intent, so each click is checked
			// before the next one is made.
			assertEquals(screens[i].getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		}

		shadowOf(info).clickMenuItem(R.id.action_contact_edit);
		assertEquals(Intent.ACTION_EDIT, shadowOf(info).getNextStartedActivity().getAction());
		shadowOf(info).clickMenuItem(R.id.action_contact_favorite);
		info.finish();
		// After the details screen finishes, the starred contact is the only one under the
		// favourites filter.
		mTabs.findViewById(R.id.contacts_filter_favorites).performClick();
		showing("Bob");

		// no app user: paid actions only
		mTabs.findViewById(R.id.contacts_filter_all).performClick();
		showing("Bob", "Carol");
		// With the all filter the rows are ordered as in the showing call, so row 1 is the entry
		// that has no account.
		number = openNumber(1);
		// A number without an account hides the free row and keeps only the paid row.
		assertEquals(View.GONE, number.findViewById(R.id.vippie_free_row).getVisibility());
		assertEquals(View.VISIBLE, number.findViewById(R.id.contact_int_row).getVisibility());
	}

	@Test
	public void badgeFromTheAvatar() {
		showing("Bob");
		mList.getAdapter().getView(0, null, mList).findViewById(R.id.avatar_image).performClick();
		ContactBadgeFragmentActivity badge = AppFlow.next(ContactBadgeFragmentActivity.class);
		assertEquals("Bob", ((TextView) badge.findViewById(R.id.contact_badge_name)).getText().toString());

		// The same parallel-array rule applies here; the badge's last action opens the contact's
		// details instead of a call or chat.
		int[] actions = { R.id.contact_badge_call, R.id.contact_badge_video, R.id.contact_badge_chat, R.id.contact_badge_info };
		Class<?>[] screens = { CallActivity.class, CallActivity.class, MessagesFragmentActivity.class, ContactInfoActivity.class };
		for (int i = 0; i < actions.length; i++) {
			badge.findViewById(actions[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(badge).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
