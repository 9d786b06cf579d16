/*
 * Records the SIP manager's callbacks in mEvents as strings, either "result <rc> after
 * <previousRc>" or "accounts", and checks their sequence and the drawer's registration icon. Each
 * test gets its own RegisteredUser, which tearDown closes. Network changes are simulated through
 * Robolectric's ConnectivityManager shadow and CONNECTIVITY_ACTION broadcasts.
 */
package unique.packagename.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * The app's SIP side from its start: registration with the loopback SIP server, whose accounts are those of the web
 * API replacement, and its voicemail indication. (A buddy's MESSAGE and INFO reaching the app: messages.ChatTest; his
 * presence NOTIFY: features.presence.WebPresenceManagerTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	private RegisteredUser mUser;
	/**
	 * A CopyOnWriteArrayList lets the tests read and print the list while callbacks add to it.
	 */
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		// The listener is registered before any launch, so it catches the first registration
		// result.
		VippieApplication.getSipManager().registerListener(new ISipManager.SipManagerListener() {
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
		});
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	/** the drawer's registration icon */
	private static int stateIcon(TabsFragmentActivity tabs) {
		// Reads the resource id the icon's drawable was created from, so it can be compared
		// directly with R.drawable ids.
		return shadowOf(((ImageView) tabs.findViewById(R.id.avatar_status_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void registersAndRegistersAgainOnANewNetwork() {
		TabsFragmentActivity tabs = mUser.launch();
		AppFlow.waitFor(() -> mEvents.size() == 2);
		// A first registration reports 200 with -1 as the previous code, followed by the accounts
		// callback.
		assertEquals("[result 200 after -1, accounts]", mEvents.toString());
		assertTrue(stateIcon(tabs) != R.drawable.presence_offline);

		// The phone moves to Wi-Fi
		RegisteredUser.switchNetwork(ConnectivityManager.TYPE_WIFI);
		// Registering again on the new network shows up as a 200 after the earlier 200.
		AppFlow.waitFor(() -> mEvents.contains("result 200 after 200"));
	}

	@Test
	public void registersAgainWhenTheSameNetworkComesBack() {
		mUser.launch();
		AppFlow.waitFor(() -> mEvents.size() == 2);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so the same object can be made active again after the drop.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// the phone's network drops, then comes back with the same address
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Runs the queued disconnect broadcast while the disconnected info is still active, before
		// the original network is restored.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		AppFlow.waitFor(() -> mEvents.contains("result 200 after 200"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_PASSWORD, "wrong");
		// Launched through AppFlow instead of mUser.launch, with services started only after the
		// version check and the wrong password already stored.
		TabsFragmentActivity tabs = (TabsFragmentActivity) AppFlow.launch();
		AppFlow.waitFor(() -> VippieApplication.wasHelloChecked());
		mUser.startServices();
		AppFlow.waitFor(() -> !mEvents.isEmpty());

		// The server refuses with 403, and nothing else has been recorded at this point.
		assertEquals("[result 403 after -1]", mEvents.toString());
		AppFlow.waitFor(() -> stateIcon(tabs) == R.drawable.presence_offline);
	}

	@Test
	public void newVoicemailStartsTheSync() throws Exception {
		mUser.launch();

		// The SIP server deposits a voicemail for the user's login, and the app must react by
		// starting EventsSyncService.
		mUser.sip.depositVoicemail(mUser.account.login);
		AppFlow.waitFor(() -> {
			// Each poll takes the next started service off the shadow's queue, so services started
			// before the sync one are passed over.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			return started != null && EventsSyncService.class.getName().equals(started.getComponent().getClassName());
		});
	}
}
