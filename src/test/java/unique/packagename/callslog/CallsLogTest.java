package unique.packagename.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.sync.EventsSyncAdapter;
import unique.packagename.notification.NotificationService;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The Calls log tab of a registered user: calls and voicemails the servers' history holds, under the all, missed
 * and voicemail filters.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

	private static final String SDP = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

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
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.name)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.calllog_row_status)).getText()).append("\n");
		}
		return sb.toString();
	}

	/** bob calls alice and hangs up before she answers, then leaves a voicemail; the app syncs them on the MWI */
	private void missedCallAndVoicemailFromBob(ListView list) throws Exception {
		SipUserAgent bob = mUser.buddy("600100300", "bobs");
		CountDownLatch logged = new CountDownLatch(1);
		mUser.sip.setCallLog((from, to, seconds) -> {
			mUser.web.history.call(from, to, seconds);
			logged.countDown();
		});
		String bobLogin = bob.getAddress().replaceAll("sip:(.*)@.*", "$1");
		SipUserAgent.Call call = bob.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), SDP);
		AppFlow.waitFor(() -> call.state == 3);
		bob.hangup(call);
		assertTrue(logged.await(10, TimeUnit.SECONDS));
		mUser.web.history.voicemail(mUser.account.login, bobLogin, 7);
		mUser.sip.depositVoicemail(mUser.account.login);
		run(() -> list.getAdapter().getCount() == 2);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** runs the app's services and its clock until the condition holds */
	private void run(Callable<Boolean> condition) {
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
		tabStrip.getChildAt(2).performClick();
		CallsLogCursorFragment log = callsLog(tabs);
		ListView list = log.getListView();
		AppFlow.waitFor(() -> list.getAdapter() != null);
		// an empty log: no rows, all calls selected
		assertEquals("", rows(list));
		assertTrue(log.getView().findViewById(R.id.call_log_filter_in_out).isSelected());
		// the history synced once (Messages > Refresh): what comes after it is notified
		tabStrip.getChildAt(1).performClick();
		shadowOf(tabs).clickMenuItem(R.id.action_refresh);
		Account account = Authenticator.getAccount(tabs);
		run(() -> AccountManager.get(tabs).getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED) != null);

		missedCallAndVoicemailFromBob(list);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE));
		TextView badge = (TextView) tabStrip.getChildAt(2).findViewById(R.id.tab_badge);
		run(() -> notifications.getNotification(NotificationService.MISS_CALL_ID_NOTIFICATION) != null
				&& notifications.getNotification(NotificationService.VOICEMAIL_ID_NOTIFICATION) != null && badge.isShown());
		assertEquals("2", badge.getText().toString());
		assertEquals("Missed call", shadowOf(notifications.getNotification(NotificationService.MISS_CALL_ID_NOTIFICATION)).getContentTitle());
		assertEquals("u1000002", shadowOf(notifications.getNotification(NotificationService.VOICEMAIL_ID_NOTIFICATION)).getContentText());

		// seen: the tab shows them, the notifications and the badge go
		tabStrip.getChildAt(2).performClick();
		run(() -> notifications.size() == 0 && !badge.isShown());
		assertEquals("u1000002: Missed call\nu1000002: Voicemail (00:00:07)\n", rows(list));
		log.getView().findViewById(R.id.call_log_filter_missed).performClick();
		run(() -> list.getAdapter().getCount() == 1);
		assertEquals("u1000002: Missed call\n", rows(list));
		log.getView().findViewById(R.id.call_log_filter_voicemail).performClick();
		run(() -> rows(list).equals("u1000002: Voicemail (00:00:07)\n"));
		assertTrue(log.getView().findViewById(R.id.call_log_filter_voicemail).isSelected());
	}
}
