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

/** J50: the search of the Messages tab finds chats by name and messages by text, and opens the chat found. */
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

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void findsMessagesAndOpensTheirChat() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		WebApiServer.Account bob = mUser.web.createAccount("48", "600100300", "pw");
		WebApiServer.Account carol = mUser.web.createAccount("48", "600100400", "pw");
		mUser.web.history.message(bob.login, mUser.account.login, "~[ID:b1]at the lake?");
		mUser.web.history.message(carol.login, mUser.account.login, "~[ID:c1]the lake is cold");
		mUser.web.history.message(bob.login, mUser.account.login, "~[ID:b2]see you");
		mUser.messages(tabs);
		mUser.syncHistory(tabs);

		tabs.findViewById(R.id.action_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SearchView search = find(tabs.getWindow().getDecorView(), SearchView.class);
		search.setQuery("lake", false);
		ExpandableListView results = (ExpandableListView) tabs.findViewById(R.id.search_results_list);
		// the section of messages with both texts that have the word; no chat is named so, no contact either
		AppFlow.waitFor(() -> results.getCount() == 3);
		assertEquals("Messages", ((TextView) results.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((TextView) results.getChildAt(1).findViewById(R.id.body)).getText().toString().contains("lake"));

		results.performItemClick(results.getChildAt(1), 1, results.getItemIdAtPosition(1));
		AppFlow.next(MessagesFragmentActivity.class);

		search.setQuery("", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(results.isShown());
	}
}
