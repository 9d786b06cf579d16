/*
 * Sends a text from a SIP buddy to the app under Robolectric and follows it into the events store,
 * the message notification and the tab badge. It then opens the chat from the notification and
 * mutes that chat. setUp creates the registered user and a buddy agent, and tearDown closes the
 * buddy before the user. The helpers read state straight from the notification manager's shadow
 * and the messages content provider. Each wait idles the main looper in 200 ms steps, so the app's
 * posted work runs while the test polls.
 */
package unique.packagename.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Texts that come in while the user is elsewhere reach the events store, the message notification (a tap opens
 * the chat) and the Messages tab's badge; a muted chat's texts notify no more.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private RegisteredUser mUser;
	private SipUserAgent mBob;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mBob = mUser.buddy("600100300", "bobs");
	}

	@After
	public void tearDown() {
		mBob.close();
		mUser.close();
	}

	/**
	 * Returns the notification posted under the message notification id, or null when none is
	 * showing; the waits use null to tell that reading or muting cleared it.
	 */
	private static Notification messages() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(NotificationService.MESSAGE_ID_NOTIFICATION);
	}

	/**
	 * True only when exactly one unread row (new=1) in the messages table has this body in column
	 * data1; the body is matched without the leading tag the buddy sends.
	 */
	private static boolean stored(String text) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.Message.CONTENT_URI,
				null, "data1=? AND new=1", new String[] { text }, null)) {
			return c.getCount() == 1;
		}
	}

	@Test
	public void textsNotifyUntilTheChatIsMuted() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		ListView threads = mUser.messages(tabs);
		// the history is in step once: from then on the app notifies
		mUser.syncHistory(tabs);
		// The buddy addresses the user by a SIP URI built from the account login and the SIP
		// server's domain.
		String alice = "sip:" + mUser.account.login + "@" + mUser.sip.getDomain();

		mBob.sendMessage(alice, "text/plain", "~[ID:n1]are you there?");
		AppFlow.waitFor(() -> {
			// Each poll moves the paused main looper's clock on by 200 ms, so tasks the app posts
			// with a delay run between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return stored("are you there?") && messages() != null;
		});
		assertEquals("are you there?", shadowOf(messages()).getContentText().toString());
		// The badge is found in the messages tab's view, which sits in the tab container at the
		// enum's index.
		TextView badge = (TextView) tabs.getTabsContainer().getChildAt(TabsFragmentActivity.Tabs.TAB_MESSAGES.getValue())
				.findViewById(R.id.tab_badge);
		// With one unread text the badge must be visible and read "1".
		AppFlow.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

		// a tap on it opens the chat, which reads the text
		messages().contentIntent.send();
		MessagesFragmentActivity chat = AppFlow.next(MessagesFragmentActivity.class);
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Both the notification and the badge must go once the chat has read the text.
			return messages() == null && badge.getVisibility() == View.GONE;
		});
		AppFlow.back(chat);

		// Long-pressing the first thread row opens its action list, from which mute is picked.
		AppFlow.longPress(threads, 0);
		AppFlow.pickAction(tabs, R.string.contact_info_custom_mute);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView periods = (ListView) dialog.findViewById(R.id.list_view);
		// Picks the first mute period in the latest dialog's list before confirming with the
		// positive button.
		periods.performItemClick(periods.getChildAt(0), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mBob.sendMessage(alice, "text/plain", "~[ID:n2]hello?");
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The muted text is still stored as unread, yet no notification appears.
			return stored("hello?") && messages() == null;
		});
	}
}
