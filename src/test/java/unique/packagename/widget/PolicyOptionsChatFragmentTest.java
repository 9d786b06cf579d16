/*
 * Robolectric test of muting a chat from two places. A buddy's SIP agent sends a message, so the
 * Messages tab gets one thread. The contact's mute switch then sets a mute through a period
 * dialog, and a long-press on the thread picks unmute. Reopening the contact must show the switch
 * off.
 */
package unique.packagename.widget;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * From a contact's chat options: its mute switch and the Messages tab's long-press share one mute, read again on
 * each opening.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyOptionsChatFragmentTest {

	private RegisteredUser mUser;
	private SipUserAgent mBob;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		// Bob's own SIP agent, used later to send the message. tearDown closes it before the user.
		mBob = mUser.buddy("48600100300", "bobs");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		// Bob is also put in the phone book under the same number and synced, so the thread and
		// the contact screen resolve to him.
		mUser.syncContacts();
	}

	@After
	public void tearDown() {
		mBob.close();
		mUser.close();
	}

	@Test
	public void muteSwitchMutesTheChat() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		ListView threads = mUser.messages(tabs);
		mBob.sendMessage("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), "text/plain", "~[ID:p1]hi alice");
		// Waits for the incoming message to appear as the only thread.
		AppFlow.waitFor(() -> threads.getChildCount() == 1);

		ContactInfoActivity info = RegisteredUser.openFirstContact(tabs);
		AppFlow.waitFor(() -> info.findViewById(R.id.contact_info_options_mute_switch) != null);
		info.findViewById(R.id.contact_info_options_mute_switch).performClick();
		// Lets the dialog that the switch posted show before it is fetched as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView periods = (ListView) dialog.findViewById(R.id.list_view);
		// Picks the second period (index 1), then confirms it with the positive button.
		periods.performItemClick(periods.getChildAt(1), 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Leaves the contact screen so the tabs, and their thread list, are in front again.
		AppFlow.back(info);

		AppFlow.longPress(threads, 0);
		AppFlow.pickAction(tabs, R.string.contact_info_custom_unmute);
		// The contact is opened anew, so the switch reflects the mute as stored now, not the first
		// screen's state.
		ContactInfoActivity again = RegisteredUser.openFirstContact(tabs);
		AppFlow.waitFor(() -> again.findViewById(R.id.contact_info_options_mute_switch) != null);
		// unmuted from the chats list meanwhile
		assertFalse(((SwitchCompat) again.findViewById(R.id.contact_info_options_mute_switch)).isChecked());
	}
}
