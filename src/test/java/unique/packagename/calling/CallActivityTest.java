package unique.packagename.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.vippie2.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import stubs.webapi.GroupChatApi;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.cloud.CloudMessagingService;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Calls between the registered user (alice) and bob, a second user agent on the loopback SIP
 * server, from the app's start. No media flows: the peer connection stand-in only negotiates.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	private static final String BOB_SDP = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";

	private RegisteredUser mUser;
	private SipUserAgent mBob;
	private SipUserAgent mCarol;
	private TabsFragmentActivity mTabs;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mBob = mUser.buddy("48600100300", "bobs");
		mCarol = mUser.buddy("48600100400", "carols");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.addPhoneBookContact("Carol", "+48 600 100 400");
		mUser.syncContacts();
		mTabs = mUser.launch();
	}

	@After
	public void tearDown() {
		// The process-wide peer connection client outlives the test's app: it closes the calls a test left open.
		if (!PeerConnectionClient.getInstance().getCalls().isEmpty()) {
			PeerConnectionClient.getInstance().close();
		}
		mBob.close();
		mCarol.close();
		mUser.close();
	}

	/** Contacts tab → Bob's row → his details, where each number has its call buttons */
	private ContactInfoActivity openBob() {
		return openContact(0);
	}

	/** Contacts tab → the contact of this row (0 Bob, 1 Carol) → his details */
	private ContactInfoActivity openContact(int row) {
		ListView contacts = RegisteredUser.contactsList(mTabs);
		AppFlow.waitFor(() -> contacts.getCount() > row);
		contacts.performItemClick(contacts.getChildAt(row), row, contacts.getItemIdAtPosition(row));
		return AppFlow.next(ContactInfoActivity.class);
	}

	/** Alice calls bob with the free call button of his details; bob's phone rings, then he answers. */
	private CallActivity callBob() throws Exception {
		return call(mBob, 0);
	}

	/** Alice calls the contact of this row with the free call button of his details; his phone rings, then he answers. */
	private CallActivity call(SipUserAgent callee, int row) throws Exception {
		ContactInfoActivity info = openContact(row);
		View freeCall = info.findViewById(R.id.vippie_freecall);
		AppFlow.waitFor(() -> freeCall.isShown());
		freeCall.performClick();
		CallActivity call = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> !callee.incomingCalls.isEmpty());
		SipUserAgent.Call incoming = callee.incomingCalls.poll();
		TextView status = (TextView) call.findViewById(R.id.call_status);
		AppFlow.waitFor(() -> call.getString(R.string.call_state_outgoing).equals(status.getText().toString()));
		callee.answer(incoming, 200, BOB_SDP);
		// Connected: the status shows the call's time.
		AppFlow.waitFor(() -> call.iceConnected && status.getText().toString().matches("\\d+:\\d\\d"));
		return call;
	}

	@Test
	public void freeCallEndedByTheOtherParty() throws Exception {
		CallActivity call = callBob();

		mBob.hangup(mBob.getCalls().iterator().next());

		AppFlow.waitFor(() -> call.isFinishing());
	}

	@Test
	public void freeCallEndedByTheUser() throws Exception {
		CallActivity call = callBob();
		// The call in progress shows in the notifications, ongoing
		NotificationManager notifications = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue((shadowOf(notifications).getNotification(14).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		call.findViewById(R.id.call_hangup_btn).performClick();

		AppFlow.waitFor(() -> call.isFinishing() && mBob.getCalls().iterator().next().state == 6);
		assertNull(shadowOf(notifications).getNotification(14));
	}

	@Test
	public void incomingCallAnswered() throws Exception {
		SipUserAgent.Call outgoing = mBob.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), BOB_SDP);
		CallActivity call = ringing();

		call.findViewById(R.id.call_accept_btn).performClick();

		AppFlow.waitFor(() -> call.iceConnected && outgoing.state == 5);
	}

	@Test
	public void incomingCallRejected() throws Exception {
		SipUserAgent.Call outgoing = mBob.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), BOB_SDP);
		CallActivity call = ringing();

		call.findViewById(R.id.call_hangup_btn).performClick();

		AppFlow.waitFor(() -> call.isFinishing() && outgoing.state == 6 && outgoing.lastCode >= 400);
	}

	/** an incoming call nobody answers stops ringing after 60 s */
	@Test
	public void incomingCallUnanswered() throws Exception {
		SipUserAgent.Call outgoing = mBob.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), BOB_SDP);
		CallActivity call = ringing();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

		AppFlow.waitFor(() -> call.isFinishing() && outgoing.state == 6 && outgoing.lastCode >= 400);
	}

	/** the call screen that SipService starts for an incoming call, ringing */
	private CallActivity ringing() {
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		CallActivity call = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> call.findViewById(R.id.call_incoming_panel).isShown());
		return call;
	}

	@Test
	public void inCallControls() throws Exception {
		CallActivity call = callBob();
		SipUserAgent.Call bobsCall = mBob.getCalls().iterator().next();

		call.findViewById(R.id.call_mute_btn).performClick();
		call.findViewById(R.id.call_speaker_btn).performClick();
		call.findViewById(R.id.call_hold_btn).performClick();

		assertTrue(call.isMicrophoneMute() && call.isSpeakerOn());
		// Hold goes out as a re-INVITE offering to receive nothing.
		AppFlow.waitFor(() -> bobsCall.remoteSdp.contains("a=sendonly") || bobsCall.remoteSdp.contains("a=inactive"));

		// The chat with Bob opens over the call
		call.findViewById(R.id.call_chat_btn).performClick();
		AppFlow.next(MessagesFragmentActivity.class);
	}

	/** mute and speaker on, then Bob hangs up: once the call screen closes the phone's speaker is off, its microphone on and its audio mode normal again */
	@Test
	public void inCallControlsAreUndoneWhenTheOtherPartyHangsUp() throws Exception {
		CallActivity call = callBob();
		call.findViewById(R.id.call_mute_btn).performClick();
		call.findViewById(R.id.call_speaker_btn).performClick();
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());

		mBob.hangup(mBob.getCalls().iterator().next());

		AppFlow.waitFor(() -> call.isFinishing());
		assertFalse(audio.isMicrophoneMute());
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	/** the phone at a number, which the provider's gateway reaches: a user agent under that number */
	private SipUserAgent phone(String number) throws Exception {
		mUser.web.createAccount("48", number, "gsm").username = "+" + number;
		SipUserAgent phone = new SipUserAgent("+" + number, "gsm", mUser.sip.getDomain());
		phone.register(3600);
		return phone;
	}

	/** Calls log tab → dial pad → a typed number goes out as a paid call (call-through off) */
	@Test
	public void dialPadCallsANumber() throws Exception {
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_CALL_THRU_ENABLE, false);
		SipUserAgent phone = phone("48221234567");
		mTabs.getTabsContainer().getChildAt(TabsFragmentActivity.Tabs.TAB_CALLSLOG.getValue()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment page : mTabs.getSupportFragmentManager().getFragments()) {
			if (page instanceof CallsLogCursorFragment) {
				page.getView().findViewById(R.id.dialpad_button_recents).performClick();
			}
		}
		DialerFragmentActivity dialer = AppFlow.next(DialerFragmentActivity.class);
		((EditText) dialer.findViewById(R.id.dialer_number)).setText("+48 22 123 45 67");

		dialer.findViewById(R.id.dialer_call).performClick();

		AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> !phone.incomingCalls.isEmpty());
		phone.close();
	}

	/** Bob's details → paid call to his number, which his phone answers */
	@Test
	public void paidCallToAContactsNumber() throws Exception {
		VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_CALL_THRU_ENABLE, false);
		SipUserAgent phone = phone("48600100300");
		View paidCall = openBob().findViewById(R.id.contact_int_call);
		AppFlow.waitFor(() -> paidCall.isShown());

		paidCall.performClick();

		CallActivity call = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> !phone.incomingCalls.isEmpty());
		phone.answer(phone.incomingCalls.poll(), 200, BOB_SDP);
		AppFlow.waitFor(() -> call.iceConnected);
		phone.close();
	}

	/** Bob's details → paid call with call-through on: the access numbers, of which the one picked is dialled by the phone */
	@Test
	public void paidCallThroughAnAccessNumber() throws Exception {
		View paidCall = openBob().findViewById(R.id.contact_int_call);
		AppFlow.waitFor(() -> paidCall.isShown());

		paidCall.performClick();

		ListView numbers = (ListView) ((ViewGroup) AppFlow.next(CallthroughActivity.class).findViewById(android.R.id.content)).getChildAt(0);
		AppFlow.waitFor(() -> numbers.getCount() == 2);
		assertEquals("United Kingdom  442035550100," + mUser.account.password, numbers.getItemAtPosition(0));
		numbers.performItemClick(null, 0, 0);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("442035550100," + mUser.account.password + ",+48600100300", dial.getData().getSchemeSpecificPart());
	}

	/** Alice calls the contact of this row with video, he answers with video, then she turns her camera off. */
	private CallActivity videoCallWithTheCameraOff(SipUserAgent callee, int row) throws Exception {
		// The host's part: the phone's front and back cameras.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo camera = new Camera.CameraInfo();
			camera.facing = facing;
			ShadowCamera.addCameraInfo(facing, camera);
		}
		View freeVideo = openContact(row).findViewById(R.id.vippie_freevid);
		AppFlow.waitFor(() -> freeVideo.isShown());

		freeVideo.performClick();

		CallActivity call = AppFlow.next(CallActivity.class);
		AppFlow.waitFor(() -> !callee.incomingCalls.isEmpty());
		SipUserAgent.Call incoming = callee.incomingCalls.poll();
		assertTrue(incoming.remoteSdp.matches("(?s).*m=video [1-9].*"));
		callee.answer(incoming, 200, BOB_SDP + "m=video 40002 RTP/AVP 100\r\na=rtpmap:100 VP8/90000\r\na=sendrecv\r\n");
		AppFlow.waitFor(() -> call.iceConnected);
		call.findViewById(R.id.call_video_btn).performClick();
		AppFlow.waitFor(() -> videoInfo(callee, false));
		return call;
	}

	/** whether the other party was told that the user's camera is on (or off) */
	private static boolean videoInfo(SipUserAgent callee, boolean enabled) {
		return callee.received.stream().anyMatch(r -> "INFO".equals(r.getMethod())
				&& new String(r.getRawContent()).contains("\"isMediaStreamTrackEnable\":" + enabled));
	}

	/** Bob's details → free video call; once connected the user turns his camera off, which Bob is told of */
	@Test
	public void videoCall() throws Exception {
		videoCallWithTheCameraOff(mBob, 0);
	}

	/** camera off, camera on, hang-up: the camera's late media state change must not break the hang-up */
	@Test
	public void videoCallHungUpAfterTheCameraIsBackOn() throws Exception {
		CallActivity call = videoCallWithTheCameraOff(mCarol, 1);
		call.findViewById(R.id.call_video_btn).performClick();
		AppFlow.waitFor(() -> videoInfo(mCarol, true));

		call.findViewById(R.id.call_hangup_btn).performClick();

		AppFlow.waitFor(() -> call.isFinishing() && mCarol.getCalls().iterator().next().state == 6);
	}

	@Test
	public void callReconnectsOnANewNetwork() throws Exception {
		callBob();

		// The phone moves to Wi-Fi; the call screen calls bob again over it
		RegisteredUser.switchNetwork(ConnectivityManager.TYPE_WIFI);
		AppFlow.waitFor(() -> !mBob.incomingCalls.isEmpty());
		assertTrue(mBob.incomingCalls.poll().remote.contains(mUser.account.login));
	}

	/** the button opens the contacts on the call screen, where the user picks Carol */
	private void pickCarol(CallActivity call, int button) {
		pick(call, button, 1);
	}

	/** the button opens the contacts on the call screen, where the user picks the contact of this row (0 Bob, 1 Carol) */
	private void pick(CallActivity call, int button, int row) {
		call.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView contacts = ((ContactsListFragment) call.getSupportFragmentManager().findFragmentByTag("calling.extraContentFragment")).getListView();
		AppFlow.waitFor(() -> contacts.getCount() == 2);
		contacts.performItemClick(contacts.getChildAt(row), row, contacts.getItemIdAtPosition(row));
	}

	/** During a call with Bob the user adds Carol: Bob is held, Carol's phone rings */
	@Test
	public void addACall() throws Exception {
		CallActivity call = callBob();
		SipUserAgent.Call bobsCall = mBob.getCalls().iterator().next();

		pickCarol(call, R.id.call_add_btn);

		AppFlow.waitFor(() -> bobsCall.remoteSdp.contains("a=sendonly") || bobsCall.remoteSdp.contains("a=inactive"));
		AppFlow.waitFor(() -> !mCarol.incomingCalls.isEmpty());
	}

	/** During a call with Bob the user transfers him to Carol, picked from the contacts */
	@Test
	public void transferToAContact() throws Exception {
		CallActivity call = callBob();

		pickCarol(call, R.id.call_transfer_btn);

		String carol = mCarol.getAddress().substring(4, mCarol.getAddress().indexOf('@') + 1);
		AppFlow.waitFor(() -> mBob.received.stream().anyMatch(r -> "REFER".equals(r.getMethod())
				&& r.getHeader("Refer-To").toString().contains(carol)));
	}

	/** The user transfers Carol to Bob; Carol, who calls Bob as asked, then hangs up on the user: the call screen ends */
	@Test
	public void transferredCallEndsWhenTheOtherPartyHangsUp() throws Exception {
		CallActivity call = call(mCarol, 1);
		pick(call, R.id.call_transfer_btn, 0);
		String bob = mBob.getAddress().substring(4, mBob.getAddress().indexOf('@') + 1);
		AppFlow.waitFor(() -> mCarol.received.stream().anyMatch(r -> "REFER".equals(r.getMethod())
				&& r.getHeader("Refer-To").toString().contains(bob)));

		mCarol.hangup(mCarol.getCalls().iterator().next());

		AppFlow.waitFor(() -> call.isFinishing());
	}

	/** the push the provider sends when bob calls while the app sleeps: Firebase hands it to the app's service */
	private CallActivity pushedCall(String type) {
		Map<String, String> push = new HashMap<>();
		push.put("key", type);
		push.put("cl", mBob.getAddress().substring(4, mBob.getAddress().indexOf('@')));
		push.put("cdn", "Bob");
		push.put("ci", "parked-1");
		Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
		if (!"ic".equals(type)) {
			return null;
		}
		CallActivity call = ringing();
		// it rings a second, its media ready
		long later = System.currentTimeMillis() + 1000;
		AppFlow.waitFor(() -> call.peerConnectionClient != null && System.currentTimeMillis() > later);
		return call;
	}

	/** An incoming call by push: the call screen rings at once; accepting takes the call parked at the server (user 9999) */
	@Test
	public void pushedCallAnswered() throws Exception {
		mUser.web.createAccount("48", "", "park").username = "9999";
		SipUserAgent parking = new SipUserAgent("9999", "park", mUser.sip.getDomain());
		parking.register(3600);
		CallActivity call = pushedCall("ic");

		call.findViewById(R.id.call_accept_btn).performClick();

		AppFlow.waitFor(() -> !parking.incomingCalls.isEmpty());
		SipUserAgent.Call parked = parking.incomingCalls.poll();
		assertTrue(parked.remote.contains(mUser.account.login));
		parking.answer(parked, 200, BOB_SDP);
		AppFlow.waitFor(() -> call.iceConnected);
		parking.close();
	}

	/** Bob gives up before the user answers: the missed-call push closes the ringing screen */
	@Test
	public void pushedCallCancelled() throws Exception {
		CallActivity call = pushedCall("ic");

		pushedCall("mc");

		AppFlow.waitFor(() -> call.isFinishing());
	}

	/** Bob blocks the user: the history sync tells the app, and the free call to him is refused with the code's message */
	@Test
	public void callToAContactWhoBlockedTheUser() throws Exception {
		String bob = mBob.getAddress().substring(4, mBob.getAddress().indexOf('@'));
		HttpURLConnection block = (HttpURLConnection) new URL(mUser.web.url() + "/block.ashx?b=" + mUser.account.login).openConnection();
		block.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((bob + ":bobs").getBytes()));
		assertEquals(200, block.getResponseCode());
		mUser.messages(mTabs);
		mUser.syncHistory(mTabs);
		// the block reaches Bob's phone book row in real time, on the sync's thread
		AppFlow.waitFor(() -> {
			try (Cursor c = mTabs.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.SYNC4 + "='1'", null, null)) {
				return c.getCount() > 0;
			}
		});
		mTabs.getTabsContainer().getChildAt(TabsFragmentActivity.Tabs.TAB_CONTACTS.getValue()).performClick();
		View freeCall = openBob().findViewById(R.id.vippie_freecall);
		AppFlow.waitFor(() -> freeCall.isShown());

		freeCall.performClick();

		assertEquals(mTabs.getString(R.string.blocked_calls_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The password was changed elsewhere: the app's next registration is refused, and a call to Bob is refused too, with the code's message */
	@Test
	public void callWhileNotRegistered() throws Exception {
		mUser.account.password = "changed";
		RegisteredUser.switchNetwork(ConnectivityManager.TYPE_WIFI);
		AppFlow.waitFor(() -> !VippieApplication.getSipManager().isRegistered());
		View freeCall = openBob().findViewById(R.id.vippie_freecall);
		AppFlow.waitFor(() -> freeCall.isShown());

		freeCall.performClick();

		CallActivity call = AppFlow.next(CallActivity.class);
		TextView status = (TextView) call.findViewById(R.id.call_status);
		// the server asks for the credentials and refuses them: the stack reports no status, so the call just ends
		AppFlow.waitFor(() -> call.isFinishing());
		assertEquals(call.getString(R.string.call_state_disconnected), status.getText().toString());
		assertTrue(mBob.incomingCalls.isEmpty());
	}

	/** A phone call rings during the call with Bob: Bob is held; once the phone call ends, resumed */
	@Test
	public void nativeCallHoldsTheCall() throws Exception {
		CallActivity call = callBob();
		SipUserAgent.Call bobsCall = mBob.getCalls().iterator().next();
		Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		call.sendBroadcast(phoneState.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));

		AppFlow.waitFor(() -> bobsCall.remoteSdp.contains("a=sendonly") && call.peerConnectionClient.getActiveCall().isLocalHeld());
		call.sendBroadcast(phoneState.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		AppFlow.waitFor(() -> bobsCall.remoteSdp.contains("a=sendrecv"));
	}

	/** Keys typed in the call screen's dial input go to the call's connection as DTMF tones */
	@Test
	public void dtmfTonesGoToTheCall() throws Exception {
		EditText keys = (EditText) callBob().findViewById(R.id.call_dtmf_input);

		keys.append("1");
		keys.append("#");

		AppFlow.waitFor(() -> "1#".equals(PeerConnectionClient.getInstance().peerConnection.dtmfTones()));
	}

	/** Carol calls the user: the platform hands SipService's intent, reordered to the front, to the call screen */
	private SipUserAgent.Call carolCalls(CallActivity call) throws Exception {
		SipUserAgent.Call carols = mCarol.invite("sip:" + mUser.account.login + "@" + mUser.sip.getDomain(), BOB_SDP.replace("o=bob 1", "o=carol 2"));
		AppFlow.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue((ring.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		call.onNewIntent(ring);
		// it rings, its media ready
		AppFlow.waitFor(() -> call.findViewById(R.id.call_second_audio_btn).isShown() && call.peerConnectionClient.isInMultiCall());
		return carols;
	}

	/** Carol's calls ring on the screen of the call with Bob: the user rejects one, takes the next (Bob is held), then switches back */
	@Test
	public void callWaiting() throws Exception {
		CallActivity call = callBob();
		SipUserAgent.Call bobsCall = mBob.getCalls().iterator().next();
		SipUserAgent.Call rejected = carolCalls(call);

		call.findViewById(R.id.call_second_end_btn).performClick();
		AppFlow.waitFor(() -> rejected.state == 6 && rejected.lastCode >= 400 && !call.findViewById(R.id.call_second_container).isShown());

		SipUserAgent.Call carols = carolCalls(call);
		call.findViewById(R.id.call_second_audio_btn).performClick();
		TextView name = (TextView) call.findViewById(R.id.call_display_name);
		AppFlow.waitFor(() -> carols.state == 5 && bobsCall.remoteSdp.contains("a=sendonly") && "Carol".equals(name.getText().toString()));

		// the held call's panel switches to it
		call.findViewById(R.id.call_second_container).performClick();
		AppFlow.waitFor(() -> carols.remoteSdp.contains("a=sendonly") && bobsCall.remoteSdp.contains("a=sendrecv") && "Bob".equals(name.getText().toString()));
	}

	/** During the calls with Bob and Carol the user merges them: a group of the three is made and told; once
	 * Bob and Carol leave their calls for it (as their apps do), the user's screen joins its conference room */
	@Test
	public void mergeIntoAConference() throws Exception {
		mUser.web.groupChats.connect(mUser.sip);
		CallActivity call = callBob();
		SipUserAgent.Call bobsCall = mBob.getCalls().iterator().next();
		pickCarol(call, R.id.call_add_btn);
		AppFlow.waitFor(() -> !mCarol.incomingCalls.isEmpty());
		SipUserAgent.Call carols = mCarol.incomingCalls.poll();
		mCarol.answer(carols, 200, BOB_SDP.replace("o=bob 1", "o=carol 2"));
		View merge = call.findViewById(R.id.merge_btn);
		AppFlow.waitFor(() -> merge.isShown());

		merge.performClick();

		Request[] told = new Request[1];
		AppFlow.waitFor(() -> (told[0] = mBob.awaitRequest(Request.MESSAGE, 1)) != null);
		GroupChatApi.Group group = mUser.web.groupChats.groups.values().iterator().next();
		assertTrue(new String(told[0].getRawContent()).startsWith("~[GC M:'NG' GID:" + group.id));
		String bob = mBob.getAddress();
		String carol = mCarol.getAddress();
		assertEquals("[" + mUser.account.login + ", " + bob.substring(4, bob.indexOf('@')) + ", " + carol.substring(4, carol.indexOf('@')) + "]",
				group.members.keySet().toString());
		mBob.hangup(bobsCall);
		mCarol.hangup(carols);
		AppFlow.waitFor(() -> call.isFinishing());
		AppFlow.next(CallGroupChatActivity.class);
		AppFlow.waitFor(() -> group.members.get(mUser.account.login).inConference);
	}
}
