/*
 * Runs the block flow against the web API stub, where setUp gives Bob an app account and syncs him
 * into the phone book. blocked reads the block state straight from the server stub. blockSwitch is
 * called inside waitFor, so every check reaches the switch again through
 * RegisteredUser.openFirstContact. The second test blocks Erin by calling /block.ashx over HTTP
 * itself, as another device would, then opens the block list to check how her number shows.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.block.BlockListActivity;
import unique.packagename.block.PickerContactForBlockActivity;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The block switch in an app user's options blocks him on the server and in his app row;
 * the block list (no starter in the code: opened on its own) unblocks him and blocks him again
 * through its picker.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockContactTest {

	private RegisteredUser mUser;
	/**
	 * Bob's server account; its login is the id the block checks use.
	 */
	private WebApiServer.Account mBob;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mBob = mUser.web.createAccount("48", "48600100300", "pw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	private SwitchCompat blockSwitch(TabsFragmentActivity tabs) {
		return (SwitchCompat) RegisteredUser.openFirstContact(tabs).findViewById(R.id.contact_info_block_contact_switch);
	}

	private boolean blocked() {
		return mUser.web.contacts.isBlocked(mUser.account.login, mBob.login);
	}

	@Test
	public void blockFromTheOptionsAndUnblockFromTheBlockList() {
		TabsFragmentActivity tabs = mUser.launch();
		blockSwitch(tabs).performClick();
		// The server must record the block before the switch is expected to read as on.
		waitFor(() -> blocked());
		waitFor(() -> blockSwitch(tabs).isChecked());

		BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		// The item click opens a dialog, and its unblock button does the unblocking; the row view
		// passed is null.
		rows.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.unblock).performClick();
		waitFor(() -> !blocked() && rows.getAdapter().getCount() == 0);
		// Once the list is empty, the message view is visible.
		assertEquals(View.VISIBLE, list.findViewById(R.id.message).getVisibility());

		shadowOf(list).clickMenuItem(R.id.action_block_contact);
		PickerContactForBlockActivity picker = AppFlow.next(PickerContactForBlockActivity.class);
		ListView buddies = ((ContactsListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		waitFor(() -> buddies.getAdapter() != null && buddies.getAdapter().getCount() == 1);
		// The picker offers Bob as its only buddy; picking him blocks him and finishes the picker.
		buddies.performItemClick(null, 0, buddies.getAdapter().getItemId(0));
		waitFor(() -> blocked() && picker.isFinishing());
	}

	/** the block list shows Erin's number, blocked from another device, with one "+" */
	@Test
	public void blockListShowsANumberWithItsPlusOnce() throws Exception {
		WebApiServer.Account erin = mUser.web.createAccount("44", "442079460958", "pw");
		mUser.addPhoneBookContact("Erin", "+44 20 7946 0958");
		mUser.syncContacts();
		mUser.launch();
		// Blocks Erin on the server with basic auth for the user's login, outside the app, so the
		// block list learns of her only from the server.
		HttpURLConnection block = (HttpURLConnection) new URL(mUser.web.url() + "/block.ashx?b=" + erin.login).openConnection();
		block.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((mUser.account.login + ":secret").getBytes()));
		assertEquals(200, block.getResponseCode());

		BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class).setup().get();

		ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Erin", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
		// The number 442079460958 shows as +442079460958, with exactly one plus.
		assertEquals("+442079460958", ((TextView) row.findViewById(R.id.row_number)).getText().toString());
	}
}
