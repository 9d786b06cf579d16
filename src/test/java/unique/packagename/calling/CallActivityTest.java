package unique.packagename.calling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.sip.LoopbackSipServer;
import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;
import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;
import unique.packagename.settings.SettingsEditor;

/**
 * Calls between the registered user (alice) and bob, a second user agent on the loopback SIP
 * server. No media flows: the peer connection stand-in only negotiates.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	private static final String BOB_SDP = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";

	private WebApiServer mWeb;
	private WebApiServer.Account mBob;
	private LoopbackSipServer mServer;
	private ServiceController<SipService> mService;
	private SipUserAgent mBobAgent;

	@Before
	public void setUp() throws Exception {
		mWeb = AppFlow.startServer();
		WebApiServer.Account alice = mWeb.createAccount("48", "600100200", "secret");
		mBob = mWeb.createAccount("48", "600100300", "bobs");
		mServer = new LoopbackSipServer(user -> {
			WebApiServer.Account account = mWeb.findAccount(user);
			return account == null ? null : account.password;
		});
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, alice.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.setSetting(SettingsEditor.KEY_SIP_SERVER, mServer.getDomain());
		editor.commit();
		// The host's part: permissions granted when the app was installed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MODIFY_AUDIO_SETTINGS",
				"android.permission.RECORD_AUDIO", "android.permission.INTERNET");
		VippieApplication.register();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		mService = Robolectric.buildService(SipService.class, started).create();
		AppFlow.waitFor(() -> VippieApplication.getSipManager().isRegistered());
		mBobAgent = new SipUserAgent(mBob.login, "bobs", mServer.getDomain());
		mBobAgent.register(3600);
	}

	@After
	public void tearDown() {
		mService.destroy();
		mBobAgent.close();
		mServer.close();
		mWeb.stop();
	}

	/** Alice calls bob as a contact's free call button does; bob's phone rings, then he answers. */
	private CallActivity callBob() throws Exception {
		Activity contactScreen = Robolectric.buildActivity(Activity.class).setup().get();
		CallActivity.makeOutgoingSipToSipCall(contactScreen,
				new SipFormattedUri(SipUri.parse(mBobAgent.getAddress()), false), null, false);
		CallActivity call = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> !mBobAgent.incomingCalls.isEmpty());
		SipUserAgent.Call incoming = mBobAgent.incomingCalls.poll();
		TextView status = (TextView) call.findViewById(R.id.call_status);
		AppFlow.waitFor(() -> call.getString(R.string.call_state_outgoing).equals(status.getText().toString()));
		mBobAgent.answer(incoming, 200, BOB_SDP);
		// Connected: the status shows the call's time.
		AppFlow.waitFor(() -> call.iceConnected && status.getText().toString().matches("\\d+:\\d\\d"));
		return call;
	}

	@Test
	public void freeCallEndedByTheOtherParty() throws Exception {
		CallActivity call = callBob();

		mBobAgent.hangup(mBobAgent.getCalls().iterator().next());

		AppFlow.waitFor(() -> call.isFinishing());
	}

	@Test
	public void freeCallEndedByTheUser() throws Exception {
		CallActivity call = callBob();

		call.findViewById(R.id.call_hangup_btn).performClick();

		AppFlow.waitFor(() -> call.isFinishing() && mBobAgent.getCalls().iterator().next().state == 6);
	}

	@Test
	public void incomingCallAnswered() throws Exception {
		SipUserAgent.Call outgoing = mBobAgent.invite(mBobAgent.getAddress().replace(mBob.login,
				VippieApplication.getSettings().getUserName()), BOB_SDP);
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		CallActivity call = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> call.findViewById(R.id.call_incoming_panel).isShown());

		call.findViewById(R.id.call_accept_btn).performClick();

		AppFlow.waitFor(() -> call.iceConnected && outgoing.state == 5);
	}

	@Test
	public void inCallControls() throws Exception {
		CallActivity call = callBob();
		SipUserAgent.Call bobsCall = mBobAgent.getCalls().iterator().next();

		call.findViewById(R.id.call_mute_btn).performClick();
		call.findViewById(R.id.call_speaker_btn).performClick();
		call.findViewById(R.id.call_hold_btn).performClick();

		assertTrue(call.isMicrophoneMute() && call.isSpeakerOn());
		// Hold goes out as a re-INVITE offering to receive nothing.
		AppFlow.waitFor(() -> bobsCall.remoteSdp.contains("a=sendonly") || bobsCall.remoteSdp.contains("a=inactive"));
	}
}
