/*
 * Exercises long-press actions and menu items on the Messages tab's thread list. Setup seeds the
 * web API history with one incoming message from each of two accounts and registers a SIP agent
 * only for the first. It then syncs history and waits for two rows. Helpers find a row by its last
 * body, run a long-press action, wait for bob's next MESSAGE while advancing the clock, and
 * relaunch the app. The tests archive, unarchive, read, delete, mute and email chats.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.time.Duration;

import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The chats on the Messages tab: a long-press on a chat, the tab's menu and the archived chats, with the
 * chats of bob and carol from the history.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgThreadsFragmentTest {

	private RegisteredUser mUser;
	private TabsFragmentActivity mTabs;
	private ListView mThreads;
	private SipUserAgent mBob;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mTabs = mUser.launch();
		// The two numbers give the bodies "hi from 600100300" and "hi from 600100400", with IDs
		// m600100300 and m600100400, which the receipts later echo.
		for (String number : new String[] { "600100300", "600100400" }) {
			WebApiServer.Account other = mUser.web.createAccount("48", number, "pw");
			mUser.web.history.message(other.login, mUser.account.login, "~[ID:m" + number + "]hi from " + number);
			// bob (the first) is online
			mBob = mBob != null ? mBob : new SipUserAgent(other.login, "pw", mUser.sip.getDomain());
		}
		// Only the first account has an agent, so receipts are checked for bob alone.
		mBob.register(3600);
		mThreads = mUser.messages(mTabs);
		mUser.syncHistory(mTabs);
		// getChildCount counts attached rows; two means both seeded chats are on screen.
		AppFlow.waitFor(() -> mThreads.getChildCount() == 2);
	}

	@After
	public void tearDown() {
		mBob.close();
		mUser.close();
	}

	/** the position of the chat whose last message is this */
	private static int row(ListView list, String body) {
		// Searches only attached children, so a chat scrolled out of view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (body.equals(((TextView) list.getChildAt(i).findViewById(R.id.body)).getText().toString())) {
				return i;
			}
		}
		// An AssertionError makes a failed lookup show as a test failure that names the body.
		throw new AssertionError("no chat " + body);
	}

	private void longPressAndPick(ListView list, String body, int action) {
		AppFlow.longPress(list, row(list, body));
		// The list's context is the hosting activity, which shows the action picker.
		AppFlow.pickAction((Activity) list.getContext(), action);
	}

	/** the next text bob gets, the clock moving on meanwhile */
	private void receipt(String body) throws Exception {
		Request[] next = new Request[1];
		AppFlow.waitFor(() -> {
			// Advances 200 ms per poll so delayed sends can fire; the first MESSAGE bob gets is
			// then compared as a whole.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return (next[0] = mBob.awaitRequest(Request.MESSAGE, 0)) != null;
		});
		assertEquals(body, new String(next[0].getRawContent(), "UTF-8"));
	}

	/** the Messages tab of the app started again */
	private ListView reopen() {
		// Replaces mTabs and mThreads so later helpers act on the relaunched screen.
		mTabs = (TabsFragmentActivity) AppFlow.launch();
		return mThreads = mUser.messages(mTabs);
	}

	@Test
	public void chatsAreArchivedAndBack() {
		longPressAndPick(mThreads, "hi from 600100300", R.string.archive_chat);
		AppFlow.waitFor(() -> mThreads.getChildCount() == 1);

		shadowOf(mTabs).clickMenuItem(R.id.action_show_archived);
		ArchivedEventsActivity archived = AppFlow.next(ArchivedEventsActivity.class);
		ListView list = (ListView) archived.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> list.getChildCount() == 1);
		longPressAndPick(list, "hi from 600100300", R.string.unarchive_chat);
		// Unarchiving must both empty the archive list and bring the second row back to the tab.
		AppFlow.waitFor(() -> list.getChildCount() == 0 && mThreads.getChildCount() == 2);

		shadowOf(mTabs).clickMenuItem(R.id.action_archive_all);
		AppFlow.waitFor(() -> mThreads.getChildCount() == 0);
		// Relaunching checks that archive-all holds beyond the current screen.
		ListView reopened = reopen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, reopened.getChildCount());
		shadowOf(mTabs).clickMenuItem(R.id.action_show_archived);
		ListView all = (ListView) AppFlow.next(ArchivedEventsActivity.class).findViewById(android.R.id.list);
		AppFlow.waitFor(() -> all.getChildCount() == 2);
	}

	@Test
	public void chatsAreReadAndDeleted() throws Exception {
		// bob learns his text was delivered, then read
		receipt("~[CONF:m600100300]");
		int row = row(mThreads, "hi from 600100300");
		// Before marking as read, the unread number view on the row is visible; afterwards it must
		// be GONE.
		assertEquals(View.VISIBLE, mThreads.getChildAt(row).findViewById(R.id.messages_threads_list_number).getVisibility());
		longPressAndPick(mThreads, "hi from 600100300", R.string.mark_as_read);
		// The row is looked up again on each poll, because its position may change after the
		// update.
		AppFlow.waitFor(() -> mThreads.getChildAt(row(mThreads, "hi from 600100300"))
				.findViewById(R.id.messages_threads_list_number).getVisibility() == View.GONE);
		// Marking as read sends bob a READ receipt with the same message ID as the earlier CONF.
		receipt("~[READ:m600100300]");

		longPressAndPick(mThreads, "hi from 600100400", R.string.delete_chat);
		AppFlow.waitFor(() -> mThreads.getChildCount() == 1);
		// Delete-all from the tab menu clears the remaining chat.
		shadowOf(mTabs).clickMenuItem(R.id.action_delete_all);
		AppFlow.waitFor(() -> mThreads.getChildCount() == 0);
	}

	@Test
	public void muteLastsTillUnmuted() {
		longPressAndPick(mThreads, "hi from 600100300", R.string.contact_info_custom_mute);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView periods = (ListView) dialog.findViewById(R.id.list_view);
		// Picks the first period in the dialog's list before confirming.
		periods.performItemClick(periods.getChildAt(0), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After relaunching and waiting for both rows, unmute is picked, then mute is picked again
		// from a fresh long-press.
		reopen();
		AppFlow.waitFor(() -> mThreads.getChildCount() == 2);
		longPressAndPick(mThreads, "hi from 600100300", R.string.contact_info_custom_unmute);
		AppFlow.longPress(mThreads, row(mThreads, "hi from 600100300"));
		AppFlow.pickAction(mTabs, R.string.contact_info_custom_mute);
	}

	@Test
	public void chatGoesOutByEmail() {
		longPressAndPick(mThreads, "hi from 600100400", R.string.send_chat_by_emai);
		// The email action starts a chooser; the actual mail intent is its EXTRA_INTENT.
		Intent chooser = shadowOf(mTabs).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail must be of type message/rfc822 and its text must contain the chat's message.
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("hi from 600100400"));
	}
}
