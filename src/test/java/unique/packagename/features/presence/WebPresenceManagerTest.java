/*
 * Presence and privacy are exercised between the app user and a second SIP agent acting as Bob's
 * phone. Setup creates Bob's account on the stub web server and registers his agent. Its presence
 * callback records each received status and note as a string the tests can poll. bobSets stands in
 * for Bob's own app by posting form requests to /presence with his credentials. The tests cover
 * three paths: the drawer's status dialog, the details-screen header driven by Bob's web settings
 * plus a SIP publish, and the privacy listener's callbacks for a send followed by a get.
 */
package unique.packagename.features.presence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.preference.PreferencePrivacy;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Presence of a registered user (alice) and of bob, whose phone is a second SIP user agent: alice's status set in
 * the drawer goes to /presence and, published over SIP, to bob who follows her; bob's NOTIFY reaches
 * WebPresenceManager, which asks /presence for his status and last seen (as his privacy allows) for his details screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPresenceManagerTest {

	private RegisteredUser mApp;
	private WebApiServer mWeb;
	private WebApiServer.Account mBob;
	private SipUserAgent mBobsPhone;
	/**
	 * A thread-safe list, so tests can poll it while the agent's callback adds entries.
	 */
	private final List<String> mSeenByBob = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mApp = new RegisteredUser();
		mWeb = mApp.web;
		mBob = mWeb.createAccount("48", "48600100300", "bobs");
		mBobsPhone = new SipUserAgent(mBob.login, "bobs", mApp.sip.getDomain()) {
			protected void onPresence(String uri, int status, String note) {
				// Entries read "status note", for example "4 at lunch".
				mSeenByBob.add(status + " " + note);
			}
		};
		mBobsPhone.register(3600);
	}

	@After
	public void tearDown() {
		mBobsPhone.close();
		mApp.close();
	}

	/** Bob's own app sets his status */
	private void bobSets(String method, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(mWeb.url() + "/presence").openConnection();
		// NO_WRAP keeps Base64 from ending the credentials with a newline, which would corrupt the
		// header value.
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((mBob.login + ":bobs").getBytes(), Base64.NO_WRAP));
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// The body is a form with the method and URL-encoded JSON, e.g.
		// m=setSettings&pm=%7B%22ss%22%3A%22nobody%22%2C...
		out.write(("m=" + method + "&pm=" + URLEncoder.encode(json, "UTF-8")).getBytes());
		out.close();
		// getResponseCode sends the request, and the assertion requires the server to accept it.
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void myStatusFromTheDrawerGoesToTheServerAndToWhoFollowsMe() throws Exception {
		TabsFragmentActivity tabs = mApp.launch();
		// Bob subscribes before the status changes so the later publish reaches him as a
		// notification.
		mBobsPhone.subscribe("sip:" + mApp.account.login + "@" + mApp.sip.getDomain(), true);
		final TextView status = (TextView) tabs.findViewById(R.id.contact_info_status);

		status.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second list entry, which the server then records as "away".
		shadowOf(dialog).clickOnItem(1);
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("at lunch");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> "at lunch".equals(status.getText().toString()));
		waitFor(() -> "away: at lunch".equals(mWeb.profile.presenceOf(mApp.account.login)));
		// Status code 4 is the same code Bob publishes for away in the details test.
		waitFor(() -> mSeenByBob.contains("4 at lunch"));
	}

	/** whether a text view under this view shows the text */
	private static boolean shows(View view, String text) {
		// isShown also requires every ancestor to be visible, so text in a hidden part of the
		// header does not count.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		// Depth-first search; the ViewGroup check in the loop condition stops at leaf views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void statusOfABuddyOnHisDetailsFollowsHisNotifyAndPrivacy() throws Exception {
		mApp.addPhoneBookContact("Bob", "+48 600 100 300");
		mApp.syncContacts();
		TabsFragmentActivity tabs = mApp.launch();
		// Bob's server status is set first, so the lookup triggered by his notification finds
		// "away".
		bobSets("setStatus", "{\"s\":\"away\"}");
		mBobsPhone.publish(4, "in a meeting");

		ListView contacts = RegisteredUser.contactsList(tabs);
		waitFor(() -> contacts.getCount() > 0);
		// Bob is the only phone-book contact, so he is at position 0.
		contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getItemIdAtPosition(0));
		ContactInfoActivity bob = AppFlow.next(ContactInfoActivity.class);
		View header = bob.findViewById(R.id.toolbar_header_view);
		// the last-seen request waits a second on the presence manager's executor
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shows(header, bob.getString(R.string.presence_away));
		});

		// bob hides his status and last seen
		bobSets("setSettings", "{\"ss\":\"nobody\",\"sls\":\"nobody\"}");
		// A fresh publish makes the app ask the server again, which now withholds his status and
		// shows him as offline.
		mBobsPhone.publish(4, "hidden");
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shows(header, bob.getString(R.string.presence_offline));
		});
	}

	@Test
	public void privacySettingsGoToTheServerAndComeBack() {
		mApp.launch();
		ISipPresenceManager presence = VippieApplication.getSipManager().getPresenceManager();
		final List<Object> heard = new CopyOnWriteArrayList<Object>();
		// Each callback adds one entry, so the list records responses in the order they arrive.
		presence.setSettingsPrivacyListener(new WebPresenceManager.SettingsPrivacyListener() {
			public void handleSendResponseSuccessful() {
				heard.add("sent");
			}

			public void handleGetResponse(Privacy p) {
				heard.add(p);
			}

			public void onError(FastPostHttp.FullResponse response) {
				heard.add(response);
			}
		});
		Privacy privacy = new Privacy();
		privacy.setShowLastSeen(PreferencePrivacy.Type.TYPE_NOBODY);

		presence.sendSettingsPrivacy(privacy);
		// The send must be answered before the get is issued, which fixes "sent" at index 0 and
		// the fetched privacy at index 1.
		waitFor(() -> heard.size() == 1);
		presence.getSettingsPrivacy();
		waitFor(() -> heard.size() == 2);

		assertEquals("sent", heard.get(0));
		assertEquals(PreferencePrivacy.Type.TYPE_NOBODY, ((Privacy) heard.get(1)).getShowLastSeen());
		// Only last seen was changed, so the status setting comes back as everyone.
		assertEquals(PreferencePrivacy.Type.TYPE_EVERYONE, ((Privacy) heard.get(1)).getShowStatus());
	}
}
