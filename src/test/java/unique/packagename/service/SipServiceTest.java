package unique.packagename.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;

import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.sip.LoopbackSipServer;
import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.sip.IOnSipInfoListener;

/**
 * The app's SIP side against the loopback SIP server, whose accounts are those of the web API replacement, with a
 * second user agent (bob) as the other party.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	private WebApiServer mWeb;
	private WebApiServer.Account mAlice;
	private WebApiServer.Account mBob;
	private LoopbackSipServer mServer;
	private ServiceController<SipService> mService;
	private final List<SipUserAgent> mAgents = new CopyOnWriteArrayList<SipUserAgent>();
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();

	private final ISipManager.SipManagerListener mListener = new ISipManager.SipManagerListener() {
		public void onRegistrationStarted(ISipManager manager) {
		}

		public void onRegistrationResult(ISipManager manager, int rc, int previousRc, String message) {
			mEvents.add("result " + rc + " after " + previousRc);
		}

		public void onReady(ISipManager manager) {
		}

		public void onOpen(ISipManager manager) {
		}

		public void onClose(ISipManager manager) {
		}

		public void onAccounts(ISipManager manager) {
			mEvents.add("accounts");
		}
	};

	@Before
	public void setUp() throws Exception {
		mWeb = AppFlow.startServer();
		mAlice = mWeb.createAccount("48", "600100200", "secret");
		mBob = mWeb.createAccount("48", "600100300", "bobs");
		mServer = new LoopbackSipServer(user -> {
			WebApiServer.Account account = mWeb.findAccount(user);
			return account == null ? null : account.password;
		});
	}

	@After
	public void tearDown() {
		if (mService != null) {
			mService.destroy();
		}
		for (SipUserAgent agent : mAgents) {
			agent.close();
		}
		mServer.close();
		mWeb.stop();
	}

	/** Alice, registered with the given password in the settings, starts the app's SIP side as the app does. */
	private void startAs(String password) throws Exception {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, mAlice.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, password);
		editor.setSetting(SettingsEditor.KEY_SIP_SERVER, mServer.getDomain());
		editor.commit();
		VippieApplication.getSipManager().registerListener(mListener);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		VippieApplication.register();
		// The host's part: it starts the service the app asked for.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SipService.class.getName(), started.getComponent().getClassName());
		mService = Robolectric.buildService(SipService.class, started).create();
		AppFlow.waitFor(() -> !mEvents.isEmpty());
	}

	private SipUserAgent bob() throws Exception {
		SipUserAgent bob = new SipUserAgent(mBob.login, "bobs", mServer.getDomain());
		mAgents.add(bob);
		bob.register(3600);
		assertEquals(200, bob.responses.poll(5, TimeUnit.SECONDS).getStatusCode());
		return bob;
	}

	private String alice() {
		return "sip:" + mAlice.login + "@" + mServer.getDomain();
	}

	@Test
	public void registersWithTheServer() throws Exception {
		startAs("secret");
		AppFlow.waitFor(() -> mEvents.size() == 2);

		assertEquals("[result 200 after -1, accounts]", mEvents.toString());
		assertTrue(VippieApplication.getSipManager().isRegistered());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		startAs("wrong");

		assertEquals("[result 403 after -1]", mEvents.toString());
		assertFalse(VippieApplication.getSipManager().isRegistered());
	}

	@Test
	public void sipInfoReachesTheInfoListeners() throws Exception {
		final List<String> infos = new CopyOnWriteArrayList<String>();
		VippieApplication.getSipManager().getMassagesManager().addInfoListener(new IOnSipInfoListener() {
			public void onSipInfo(SipUri contactSipUri, String info) {
				infos.add(contactSipUri.getUser() + ": " + info);
			}
		});
		startAs("secret");
		SipUserAgent bob = bob();

		bob.sendInfo(alice(), "info/typing+xml", "<?xml version=\"1.0\"?><info>typing</info>");
		AppFlow.waitFor(() -> !infos.isEmpty());

		assertEquals(mBob.login + ": <?xml version=\"1.0\"?><info>typing</info>", infos.get(0));
	}

	@Test
	public void presenceIsPublishedAndNotified() throws Exception {
		MyProfileProvider.getProfile().edit().setPresenceText("at lunch").commit();
		final List<String> seenByBob = new CopyOnWriteArrayList<String>();
		final List<Intent> changes = new CopyOnWriteArrayList<Intent>();
		startAs("secret");
		SipUserAgent bob = new SipUserAgent(mBob.login, "bobs", mServer.getDomain()) {
			protected void onPresence(String uri, int status, String note) {
				seenByBob.add(status + " " + note);
			}
		};
		mAgents.add(bob);
		bob.register(3600);
		bob.subscribe(alice(), true);

		VippieApplication.getSipManager().getPresenceManager().registerPresenceChangedReceiver(
				RuntimeEnvironment.getApplication(), SipUri.parse(bob.getAddress()), 0, new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						changes.add(intent);
					}
				});
		// The presence manager asks the web API a second after the notice: the clock has to move on.
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !changes.isEmpty() && seenByBob.contains("2 at lunch");
		});
	}

	@Test
	public void voicemailIndicationIsBroadcast() throws Exception {
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				bodies.add(intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY));
			}
		}, new IntentFilter(SipServiceCallbacks.INTENT_MWI));
		startAs("secret");

		mServer.depositVoicemail(mAlice.login);
		AppFlow.waitFor(() -> !bodies.isEmpty());

		assertTrue(bodies.get(0), bodies.get(0).contains("Voice-Message: 1/0"));
	}

	@Test
	public void messageGoesToTheOtherParty() throws Exception {
		startAs("secret");
		SipUserAgent bob = bob();
		final EventData data = new EventData(SipUri.parse(bob.getAddress()), System.currentTimeMillis(), 0)
				.setConfId("c1").setData("data1", "hello");
		final List<Integer> results = new CopyOnWriteArrayList<Integer>();

		// As MessageEventFactory sends it.
		ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
			public void run(SipService service) {
				results.add(service.sendMessage(data));
			}
		});
		Request message = bob.awaitRequest(Request.MESSAGE, 5000);

		assertEquals("[0]", results.toString());
		assertEquals("~[ID:c1]hello", new String(message.getRawContent(), "UTF-8"));
	}
}
