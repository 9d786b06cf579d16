/*
 * Drives the app under Robolectric as one registered user against stub SIP and web servers, with a
 * fresh RegisteredUser built before each test and closed after it. missedCallAndVoicemailFromBob
 * produces a buddy's missed call and voicemail. It routes the SIP stub's call log into the web
 * history stub and returns once the calls list shows a voicemail row. The tests read that list
 * through rows and open call details through details. run restarts the services and advances the
 * main looper a second at a time, so each check that depends on a sync or a delayed post gets the
 * work it needs.
 */
package unique.packagename.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.Main;
import unique.packagename.RegisteredUser;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.PeerConnectionClient;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.sync.EventsSyncAdapter;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.notification.NotificationService;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.widget.LinearListView;

/**
 * The Calls log tab of a registered user: calls and voicemails come down with the history sync, under the all,
 * missed and voicemail filters; their notifications and badge, a row's call details, the voicemail link
 * and the voicemail box.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

	/**
	 * Session description bob sends both in his invite and in his answer; the same body serves
	 * both directions in these tests.
	 */
	private static final String SDP = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, failed or not, so each test's user is closed.
		mUser.close();
	}

	/**
	 * Returns the first calls log fragment the tab activity's fragment manager holds; the
	 * AssertionError fails the test if none is found.
	 */
	private static CallsLogCursorFragment callsLog(TabsFragmentActivity tabs) {
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof CallsLogCursorFragment) {
				return (CallsLogCursorFragment) f;
			}
		}
		throw new AssertionError("no calls log");
	}

	/** the text of each row the list shows */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// Each row is built fresh from the adapter with no recycled view, so the text follows the
		// cursor as it is now; an empty adapter gives "", and two rows give "u1000002: Missed
		// call\nu1000002: Voicemail (00:00:07)\n".
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.name)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.calllog_row_status)).getText()).append("\n");
		}
		return sb.toString();
	}

	/** opens the call details of the row with this status */
	private static void details(ListView list, String status) {
		// Rows are scanned in adapter order and only the first whose status equals the given text
		// exactly is used, so "Missed call" does not match "Missed calls (2)".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (status.equals(((TextView) row.findViewById(R.id.calllog_row_status)).getText().toString())) {
				// The click goes to the details container; a click on the row itself, through
				// performItemClick, starts a call instead.
				row.findViewById(R.id.callslog_list_details_container).performClick();
				return;
			}
		}
		throw new AssertionError("no " + status);
	}

	/** bob calls alice and hangs up before she answers, then leaves a voicemail; the app syncs them on the MWI */
	private SipUserAgent missedCallAndVoicemailFromBob(ListView list) throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobs");
		CountDownLatch logged = new CountDownLatch(1);
		// Each call the SIP stub logs is written into the web history stub, where the next history
		// sync finds it; the latch lets the method wait for bob's call to be logged before the
		// voicemail is added.
		mUser.sip.setCallLog((from, to, seconds) -> {
			mUser.web.history.call(from, to, seconds);
			logged.countDown();
		});
		// Keeps only the user part of bob's address, so "sip:abc@host" gives "abc"; it is recorded
		// as the voicemail's caller.
		String bobLogin = bob.getAddress().replaceAll("sip:(.*)@.*", "$1");
		SipUserAgent.Call call = bob.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), SDP);
		AppFlow.waitFor(() -> call.state == 3);
		bob.hangup(call);
		// await returns false on a ten-second timeout, and assertTrue turns that into a failure.
		assertTrue(logged.await(10, TimeUnit.SECONDS));
		mUser.web.history.voicemail(mUser.account.login, bobLogin, 7);
		// The history entry is added before the deposit, so the sync that follows already finds
		// the voicemail.
		mUser.sip.depositVoicemail(mUser.account.login);
		run(() -> rows(list).contains("Voicemail"));
		// Drops the activity starts queued so far, so a later getNextStartedActivity sees only
		// starts made after this point.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return bob;
	}

	/** runs the app's services and its clock until the condition holds */
	private void run(Callable<Boolean> condition) {
		// On every check the services are started again and the main looper advances one second
		// before the condition is tested, so scheduled work runs between checks.
		AppFlow.waitFor(() -> {
			mUser.startServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.call();
		});
	}

	@Test
	public void missedCallAndVoicemailUnderTheFiltersNotifiedUntilSeen() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		LinearLayout tabStrip = tabs.getTabsContainer();
		// Child 2 of the tab strip is the calls log tab and child 1 the messages tab, as the
		// clicks in these tests use them.
		tabStrip.getChildAt(2).performClick();
		CallsLogCursorFragment log = callsLog(tabs);
		ListView list = log.getListView();
		// an empty log: no rows, all calls selected
		AppFlow.waitFor(() -> list.getAdapter() != null && ((CursorAdapter) list.getAdapter()).getCursor() != null);
		assertEquals("", rows(list));
		assertTrue(log.getView().findViewById(R.id.call_log_filter_in_out).isSelected());
		// the history synced once (Messages > Refresh): what comes after it is notified
		tabStrip.getChildAt(1).performClick();
		shadowOf(tabs).clickMenuItem(R.id.action_refresh);
		Account account = Authenticator.getAccount(tabs);
		// Waits until the sync adapter has stored its finished marker on the account, so a first
		// sync has completed before bob calls.
		run(() -> AccountManager.get(tabs).getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED) != null);

		SipUserAgent bob = missedCallAndVoicemailFromBob(list);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE));
		TextView badge = (TextView) tabStrip.getChildAt(2).findViewById(R.id.tab_badge);
		// Both notifications and the shown badge must hold at the same moment; the badge then
		// reads 2, matching the two new entries.
		run(() -> notifications.getNotification(NotificationService.MISS_CALL_ID_NOTIFICATION) != null
				&& notifications.getNotification(NotificationService.VOICEMAIL_ID_NOTIFICATION) != null && badge.isShown());
		assertEquals("2", badge.getText().toString());
		assertEquals("Missed call", shadowOf(notifications.getNotification(NotificationService.MISS_CALL_ID_NOTIFICATION)).getContentTitle());
		assertEquals("u1000002", shadowOf(notifications.getNotification(NotificationService.VOICEMAIL_ID_NOTIFICATION)).getContentText());
		// The notification's intent must reopen the tabs activity on the calls log tab through the
		// start_tab_extra int; -1 is the default returned when the extra is absent, which fails
		// the check.
		Intent open = shadowOf(notifications.getNotification(NotificationService.MISS_CALL_ID_NOTIFICATION).contentIntent).getSavedIntent();
		assertEquals(TabsFragmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(TabsFragmentActivity.Tabs.TAB_CALLSLOG.getValue(), open.getIntExtra("start_tab_extra", -1));

		// seen: the tab shows them, the notifications and the badge go
		tabStrip.getChildAt(2).performClick();
		// Opening the tab counts as seeing the entries: the test waits until every notification is
		// gone and the badge is hidden.
		run(() -> notifications.size() == 0 && !badge.isShown());
		assertEquals("u1000002: Missed call\nu1000002: Voicemail (00:00:07)\n", rows(list));
		log.getView().findViewById(R.id.call_log_filter_missed).performClick();
		run(() -> list.getAdapter().getCount() == 1);
		assertEquals("u1000002: Missed call\n", rows(list));
		// a row calls back: bob answers, then hangs up; the call comes down with the next sync
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		CallActivity callBack = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> !bob.incomingCalls.isEmpty());
		// bob's agent queues incoming invites; the call back is the one polled off that queue.
		SipUserAgent.Call answered = bob.incomingCalls.poll();
		bob.answer(answered, 200, SDP);
		AppFlow.waitFor(() -> answered.state == 5);
		bob.hangup(answered);
		AppFlow.waitFor(() -> callBack.isFinishing());
		// The call back reaches the web history only through a sync, so the test goes to messages
		// and syncs history before returning to the log.
		mUser.messages(tabs);
		mUser.syncHistory(tabs);
		tabStrip.getChildAt(2).performClick();
		log.getView().findViewById(R.id.call_log_filter_in_out).performClick();
		// the day's calls with bob make one row
		run(() -> rows(list).startsWith("u1000002: Missed calls (2)\n"));
		log.getView().findViewById(R.id.call_log_filter_missed).performClick();
		run(() -> rows(list).equals("u1000002: Missed call\n"));
		log.getView().findViewById(R.id.call_log_filter_voicemail).performClick();
		run(() -> rows(list).equals("u1000002: Voicemail (00:00:07)\n"));
		// The filter clicked last stays selected.
		assertTrue(log.getView().findViewById(R.id.call_log_filter_voicemail).isSelected());
	}

	@Test
	public void callDetailsFromARow() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		CallsLogCursorFragment log = callsLog(tabs);
		ListView list = log.getListView();
		// and, from another device, a paid call to a phone number
		mUser.web.history.call(mUser.account.login, "48500600700", 65);
		missedCallAndVoicemailFromBob(list);
		tabs.getTabsContainer().getChildAt(2).performClick();

		// the paid call: paid actions
		details(list, "Outgoing call");
		CallsLogInfoActivity paid = AppFlow.next(CallsLogInfoActivity.class);
		assertEquals("48500600700", ((TextView) paid.findViewById(R.id.callslog_info_name)).getText().toString());
		// A plain number has no free call; its call action opens call through and its message
		// action opens messages.
		assertFalse(paid.findViewById(R.id.freecall).isShown());
		paid.findViewById(R.id.int_call).performClick();
		assertEquals(CallthroughActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
		paid.findViewById(R.id.int_sms).performClick();
		assertEquals(MessagesFragmentActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());

		// bob is no contact: his calls, the free actions and saving his number
		details(list, "Missed call");
		CallsLogInfoActivity info = AppFlow.next(CallsLogInfoActivity.class);
		assertEquals("u1000002", ((TextView) info.findViewById(R.id.callslog_info_name)).getText().toString());
		LinearListView calls = (LinearListView) info.findViewById(R.id.contact_callog_incoming);
		// The incoming list fills after the screen opens; it holds the single missed call from
		// bob.
		AppFlow.waitFor(() -> calls.getChildCount() == 1);
		assertTrue(info.findViewById(R.id.panel_found_user_save).isShown());
		info.findViewById(R.id.freecall).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		info.findViewById(R.id.freesms).performClick();
		assertEquals(MessagesFragmentActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		// Adding bob as a new contact starts the system's insert screen and finishes the details
		// screen.
		info.findViewById(R.id.panel_found_user_add_new).performClick();
		assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(info).getNextStartedActivity().getAction());
		assertTrue(info.isFinishing());

		// bob in the phone book is a buddy: his card, favourite and edit
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		// After the contact sync, the log row carries the phone book name Bob instead of his
		// login.
		AppFlow.waitFor(() -> rows(list).contains("Bob: Missed call"));
		details(list, "Missed call");
		info = AppFlow.next(CallsLogInfoActivity.class);
		assertEquals("Bob", ((TextView) info.findViewById(R.id.callslog_info_name)).getText().toString());
		assertFalse(info.findViewById(R.id.panel_found_user_save).isShown());
		TextView presence = (TextView) info.findViewById(R.id.callslog_info_presence_status);
		// The presence text is polled, with services and clock running, until it reads Offline.
		run(() -> "Offline".equals(presence.getText().toString()));
		shadowOf(info).clickMenuItem(R.id.action_contact_favorite);
		try (Cursor starred = info.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.STARRED + "=1", null, null)) {
			// Exactly one contact in the provider is starred once the favourite menu item is
			// clicked; try-with-resources closes the cursor.
			assertEquals(1, starred.getCount());
		}
		shadowOf(info).clickMenuItem(R.id.action_contact_edit);
		assertEquals(Intent.ACTION_EDIT, shadowOf(info).getNextStartedActivity().getAction());
	}

	@Test
	public void voicemailLinkShowsTheVoicemailsAndARowCallsTheVoicemailBox() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		missedCallAndVoicemailFromBob(callsLog(tabs).getListView());

		Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("vippie://voicemail"))).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TabsFragmentActivity linked = AppFlow.next(TabsFragmentActivity.class);
		// The link opens the pager on the calls log tab with the voicemail filter already
		// selected.
		assertEquals(TabsFragmentActivity.Tabs.TAB_CALLSLOG.getValue(), ((ViewPager) linked.findViewById(R.id.viewpager)).getCurrentItem());
		CallsLogCursorFragment log = callsLog(linked);
		assertTrue(log.getView().findViewById(R.id.call_log_filter_voicemail).isSelected());
		ListView list = log.getListView();
		run(() -> rows(list).equals("u1000002: Voicemail (00:00:07)\n"));

		// A voicemail row calls the voicemail box, user "950msg3", not the person who left the
		// voicemail.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent call = shadowOf(linked).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		SipFormattedUri box = call.getParcelableExtra(CallActivity.EXTRA_CALL_URI);
		assertEquals("950msg3", box.getUser());
	}

	/** Carol's voicemail in the log; its row calls the voicemail box, which answers for the user's voicemail */
	@Test
	public void voicemailBoxAnswersTheCallOfAVoicemailRow() throws Exception {
		// The SIP stub's voicemail box consults the web history stub through hasVoicemail; this is
		// set before launch.
		mUser.sip.setVoicemails(mUser.web.history::hasVoicemail);
		TabsFragmentActivity tabs = mUser.launch();
		ListView list = callsLog(tabs).getListView();
		SipUserAgent carol = mUser.buddy("48600100400", "carols");
		mUser.web.history.voicemail(mUser.account.login, carol.getAddress().replaceAll("sip:(.*)@.*", "$1"), 42);
		mUser.sip.depositVoicemail(mUser.account.login);
		// Only the end of the text is checked: the 42-second voicemail formats as 00:00:42, and
		// carol's name is not asserted.
		run(() -> rows(list).endsWith(": Voicemail (00:00:42)\n"));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));

		CallActivity box = AppFlow.next(CallActivity.class);
		TextView status = (TextView) box.findViewById(R.id.call_status);
		// answered: the call is confirmed and its time shows
		AppFlow.waitFor(() -> {
			ISipCall answered = PeerConnectionClient.getInstance().getActiveCall();
			// The status must look like a running timer, such as "0:05" or "12:34": digits, a
			// colon, then two digits.
			return answered != null && answered.isConfirmed() && status.getText().toString().matches("\\d+:\\d\\d");
		});

		box.findViewById(R.id.call_hangup_btn).performClick();

		// Hanging up must both finish the call screen and clear the peer connection client's
		// active call.
		AppFlow.waitFor(() -> box.isFinishing() && PeerConnectionClient.getInstance().getActiveCall() == null);
		carol.close();
	}
}
