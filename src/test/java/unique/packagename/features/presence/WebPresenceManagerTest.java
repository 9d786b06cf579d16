package unique.packagename.features.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.AppFlow.waitFor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.service.SipServiceCallbacks;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.settings.preference.PreferencePrivacy;

/**
 * Presence of the others as the contact and calls-log screens follow it: the SIP stack tells of a change, the
 * last-seen comes from /presence and goes out as the "onPresenceChanged:" + login broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPresenceManagerTest {

	private WebApiServer mWeb;
	private WebApiServer.Account mBob;

	@Before
	public void setUp() {
		mWeb = AppFlow.startServer();
		WebApiServer.Account alice = mWeb.createAccount("48", "48600100200", "secret");
		mBob = mWeb.createAccount("48", "48600100300", "bobs");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, alice.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.commit();
	}

	@After
	public void tearDown() {
		mWeb.stop();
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
	public void statusAndLastSeenOfAFollowedUserAreBroadcast() throws Exception {
		bobSets("setStatus", "{\"s\":\"away\"}");
		Context context = RuntimeEnvironment.getApplication();
		ISipPresenceManager presence = VippieApplication.getSipManager().getPresenceManager();
		presence.open();
		final List<Intent> changes = new CopyOnWriteArrayList<Intent>();
		SipUri bob = SipUri.parse("sip:" + mBob.login + "@127.0.0.1");
		presence.registerPresenceChangedReceiver(context, bob, -1, new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				changes.add(intent);
			}
		});

		context.sendBroadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE).putExtra(SipServiceCallbacks.EXTRA_URI, bob.toString()));
		// the last-seen request waits a second on the manager's executor
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> !changes.isEmpty());
		assertEquals(4, changes.get(0).getIntExtra("onPresenceChangedStatusExtra", 0));
		assertTrue(changes.get(0).getLongExtra("onPresenceChangedTimestampExtra", 0) > System.currentTimeMillis() - 60000);

		bobSets("setSettings", "{\"ss\":\"nobody\",\"sls\":\"nobody\"}");
		context.sendBroadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE).putExtra(SipServiceCallbacks.EXTRA_URI, bob.toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> changes.size() == 2);
		assertEquals(3, changes.get(1).getIntExtra("onPresenceChangedStatusExtra", 0));
		assertEquals(-1, changes.get(1).getLongExtra("onPresenceChangedTimestampExtra", -1));
	}

	@Test
	public void privacySettingsGoToTheServerAndComeBack() {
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
