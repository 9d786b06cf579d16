package unique.packagename.features.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.preference.PreferencePrivacy;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Presence of a registered user (alice) and of bob, whose phone is a second SIP user agent: alice's status set in
 * the drawer goes to /presence and, published over SIP, to bob who follows her; bob's NOTIFY reaches
 * WebPresenceManager, which asks /presence for his last seen and broadcasts "onPresenceChanged:" + login, as the
 * contact and calls-log screens follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPresenceManagerTest {

	private RegisteredUser mApp;
	private WebApiServer mWeb;
	private WebApiServer.Account mBob;
	private SipUserAgent mBobsPhone;
	private final List<String> mSeenByBob = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mApp = new RegisteredUser();
		mWeb = mApp.web;
		mBob = mWeb.createAccount("48", "48600100300", "bobs");
		mBobsPhone = new SipUserAgent(mBob.login, "bobs", mApp.sip.getDomain()) {
			protected void onPresence(String uri, int status, String note) {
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
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((mBob.login + ":bobs").getBytes(), Base64.NO_WRAP));
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("m=" + method + "&pm=" + URLEncoder.encode(json, "UTF-8")).getBytes());
		out.close();
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void myStatusFromTheDrawerGoesToTheServerAndToWhoFollowsMe() throws Exception {
		TabsFragmentActivity tabs = mApp.launch();
		mBobsPhone.subscribe("sip:" + mApp.account.login + "@" + mApp.sip.getDomain(), true);
		final TextView status = (TextView) tabs.findViewById(R.id.contact_info_status);

		status.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("at lunch");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> "at lunch".equals(status.getText().toString()));
		waitFor(() -> "away: at lunch".equals(mWeb.profile.presenceOf(mApp.account.login)));
		waitFor(() -> mSeenByBob.contains("4 at lunch"));
	}

	@Test
	public void statusAndLastSeenOfAFollowedUserComeWithHisNotify() throws Exception {
		mApp.launch();
		bobSets("setStatus", "{\"s\":\"away\"}");
		final List<Intent> changes = new CopyOnWriteArrayList<Intent>();
		// as the contact screen follows a buddy
		VippieApplication.getSipManager().getPresenceManager().registerPresenceChangedReceiver(RuntimeEnvironment.getApplication(),
				SipUri.parse(mBobsPhone.getAddress()), -1, new BroadcastReceiver() {
					public void onReceive(Context c, Intent intent) {
						changes.add(intent);
					}
				});

		mBobsPhone.publish(4, "in a meeting");
		// the last-seen request waits a second on the manager's executor
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !changes.isEmpty();
		});
		Intent last = changes.get(changes.size() - 1);
		assertEquals(4, last.getIntExtra("onPresenceChangedStatusExtra", 0));
		assertTrue(last.getLongExtra("onPresenceChangedTimestampExtra", 0) > System.currentTimeMillis() - 60000);

		// bob hides his status and last seen
		bobSets("setSettings", "{\"ss\":\"nobody\",\"sls\":\"nobody\"}");
		mBobsPhone.publish(4, "hidden");
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return changes.get(changes.size() - 1).getIntExtra("onPresenceChangedStatusExtra", 0) == 3;
		});
		assertEquals(-1, changes.get(changes.size() - 1).getLongExtra("onPresenceChangedTimestampExtra", -1));
	}

	@Test
	public void privacySettingsGoToTheServerAndComeBack() {
		mApp.launch();
		ISipPresenceManager presence = VippieApplication.getSipManager().getPresenceManager();
		final List<Object> heard = new CopyOnWriteArrayList<Object>();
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
		waitFor(() -> heard.size() == 1);
		presence.getSettingsPrivacy();
		waitFor(() -> heard.size() == 2);

		assertEquals("sent", heard.get(0));
		assertEquals(PreferencePrivacy.Type.TYPE_NOBODY, ((Privacy) heard.get(1)).getShowLastSeen());
		assertEquals(PreferencePrivacy.Type.TYPE_EVERYONE, ((Privacy) heard.get(1)).getShowStatus());
	}
}
