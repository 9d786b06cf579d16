package unique.packagename.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.jalvatra.pjsipwrapper.PJSIPListener;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.AppSettings;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.WifiLockHelper;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

/**
 * The SIP hub. While it runs it owns the SIP stack (PJSIPWrapper, from the native library loaded here), runs the
 * app's ServiceRunnables on its own thread and turns the stack's events into the SipServiceCallbacks broadcasts
 * and the SipManager's listener calls.
 */
public class SipService extends Service implements PJSIPListener {

	static {
		System.loadLibrary("pjsipjni");
	}

	private static final String TAG = "SipService";
	private static final Pattern FROM_HEADER = Pattern.compile("(?im)^(?:From|f)\\s*:\\s*([^<\\r\\n]*<sips?:[^>]+>|sips?:[^>;\\s]+)");

	private HandlerThread mThread;
	private Handler mHandler;
	private volatile int mAccountId = -1;
	/** the events sent to each addressee, in order, until their send status comes */
	private final Map<String, Queue<EventData>> mSent = new HashMap<>();
	/** a network that comes up or changes while an account is there gets it registered again (Wi-Fi kept on meanwhile) */
	private final NetworkConnectionMonitor mNetworkMonitor = new NetworkConnectionMonitor(this);

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread(TAG);
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		PJSIPWrapper.setListener(this);
		PJSIPWrapper.create();
		PJSIPWrapper.init(this, 0, "Vippie/" + VippieApplication.getAppVersion(), false, false, false);
		sendBroadcast(new Intent(SipServiceCallbacks.INTENT_SERVICE_INITED).setPackage(getPackageName()));
		VippieApplication.getSipManager().onServiceCreated(this);
		WifiLockHelper.acquireWifiLock(this);
		mNetworkMonitor.init();
		mNetworkMonitor.addListener(new INetworkConnectionMonitorListener() {
			@Override
			public void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean connected, Context context) {
				if (connected && mAccountId >= 0) {
					VippieApplication.getSipManager().createOrModifyAccount();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		mNetworkMonitor.release();
		WifiLockHelper.releaseWifiLock();
		VippieApplication.getSipManager().onServiceDestroyed();
		PJSIPWrapper.setListener(null);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PJSIPWrapper.release();
			}
		});
		mThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs the work on the service's thread.
	 */
	public void post(final ServiceRunnable runnable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				runnable.run(SipService.this);
			}
		});
	}

	/**
	 * The stack's id of the account; below 0 while there is none.
	 */
	public int getAccountID() {
		return mAccountId;
	}

	/**
	 * Registers the account of the settings with their SIP server, in place of the one registered before. The
	 * result comes back through onRegState.
	 */
	public void registerAccount() {
		AndroidSettings settings = VippieApplication.getSettings();
		mAccountId = PJSIPWrapper.registerAccount(settings.getSipServer(), settings.getUserName(),
				settings.getPassword(), settings.getUserName(), settings.getDisplayName(), null, false, false, false,
				null);
	}

	/**
	 * The address of a user of the account's SIP server.
	 */
	private static String address(SipUri uri) {
		return "sip:" + uri.getUser() + "@" + VippieApplication.getSettings().getSipServer();
	}

	public void rejectCall(int callId) {
		PJSIPWrapper.hangupCall(callId);
	}

	/**
	 * Calls the parking user, which takes over the call named by the Replaces header.
	 */
	public int makeCallToParking(SipUri uri, boolean video, String replacesHeader) {
		return PJSIPWrapper.makeCallToParking(mAccountId, uri.toString(), video, replacesHeader);
	}

	public void publishMyPresence(int status, String text) {
		AppSettings.setPresence(this, status, text);
		PJSIPWrapper.publishMyPresence(status, 0, text);
	}

	public void subscribeForPresence(SipUri uri, boolean subscribe) {
		PJSIPWrapper.subscribeForPresence(address(uri), subscribe);
	}

	/**
	 * Sends an INFO request outside any call, e.g. the typing notice of a chat.
	 */
	public int sendInfo(String content, SipFormattedUri to, String contentType, String cseq) {
		return PJSIPWrapper.sendInfo(-1, contentType, content, "INFO", address(to), cseq);
	}

	private void broadcast(Intent intent) {
		sendBroadcast(intent.setPackage(getPackageName()));
	}

	@Override
	public void onRegState(int aid, final int code, final String reason) {
		Log.d(TAG + " registration state: " + code + " " + reason);
		broadcast(new Intent(SipServiceCallbacks.INTENT_REGSTATE_CHANGED)
				.putExtra(SipServiceCallbacks.EXTRA_REGSTATE, code)
				.putExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO, reason));
		VippieApplication.getSipManager().onRegistrationResult(code, reason);
	}

	@Override
	public void onCallState(int aid, int callId, int state, String hostname) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED)
				.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, callId)
				.putExtra(SipServiceCallbacks.EXTRA_CALLSTATE, state)
				.putExtra(SipServiceCallbacks.EXTRA_STATUS_INFO, hostname));
	}

	@Override
	public void onIncomingCall(int callId, String from, boolean video) {
		Log.d(TAG + " incoming call " + callId + " from " + from);
		// The call screen rings and answers; its extras say which call it is. One already open takes it
		// as its second call.
		startActivity(new Intent(this, CallActivity.getClassInstance()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra("EXTRA_CALL_ID", callId).putExtra(CallActivity.EXTRA_CALL_URI, SipUri.parse(from))
				.putExtra(CallActivity.EXTRA_CALL_TYPE, 0).putExtra(CallActivity.EXTRA_CALL_VIDEO, video));
	}

	/**
	 * Sends the event as a SIP MESSAGE; 0 when it went out. Its delivery status comes back through
	 * onMessageSendStatus.
	 */
	public int sendMessage(EventData data) {
		String to = address(data.getRemoteSipUri());
		synchronized (mSent) {
			Queue<EventData> queue = mSent.get(to);
			if (queue == null) {
				mSent.put(to, queue = new ArrayDeque<>());
			}
			queue.add(data);
		}
		int result = PJSIPWrapper.sendSMS(mAccountId, to, null, data.getSipMessageBody(), "text/plain", data.getConfId(), null);
		if (result != 0) {
			// no send status comes for a message that did not go out
			synchronized (mSent) {
				Queue<EventData> queue = mSent.get(to);
				if (queue != null) {
					queue.remove(data);
				}
			}
		}
		return result;
	}

	@Override
	public void onMessageReceived(String sender, String recepient, String message, String id) {
		Log.d(TAG + " message from " + sender + ": " + message);
		// The message parser takes the receipt header (~[ID:x]) and the thread; a sub factory then takes
		// the rest of a body it knows, as the history sync does; a plain text stays with the message factory.
		IEventFactory factory = EventFactoryProvider.getFactoryByType(3, 0);
		IEventFactory groupChat = EventFactoryProvider.getFactoryByType(4, 0);
		boolean isGroupChat = groupChat.getParser().matchBodyTo(message);
		if (isGroupChat) {
			factory = groupChat;
		}
		SipUri from = SipUri.parse(sender);
		EventData data = factory.newData(new EventData(from, System.currentTimeMillis(), 1));
		String body = factory.getParser().parseBody(data, message, from);
		if (isGroupChat) {
			// the group's event (its id, sender and kind were in the body) goes to its subtype's factory
			data.setType(4);
			factory = EventFactoryProvider.getFactoryByType(4, data.getSubtype());
			if (factory == null) {
				return;
			}
			data = factory.newData(data);
		} else for (IEventFactory subFactory : EventFactoryProvider.getSipFactorySubParsers()) {
			if (subFactory.getParser().matchBodyTo(body)) {
				factory = subFactory;
				data = factory.newData(data);
				factory.getParser().parseBody(data, body, from);
				break;
			}
		}
		List<EventData> known = factory.findMatched(getContentResolver(), data);
		if (known == null || known.isEmpty()) {
			// the processors link it to the message it replies to, as for the history sync's events
			for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
				processor.process(this, data);
			}
			// a text from the other party is unread until its chat is opened
			data.setIsNew(data.isIncoming());
			data.saveForProcessing(this);
		}
		else for (EventData event : known) {
			if (event.getState() < data.getState()) {
				event.setState(data.getState());
				event.saveAndFinishProcessing(this);
			}
		}
	}

	@Override
	public void onMessageSendStatus(String sender, String recepient, int code) {
		Log.d(TAG + " message to " + recepient + ": " + code);
		EventData data;
		synchronized (mSent) {
			Queue<EventData> queue = mSent.get(recepient);
			data = queue == null ? null : queue.poll();
		}
		if (data != null) {
			IEventFactory factory = EventFactoryProvider.getFactoryByType(data.getType(), data.getSubtype());
			// the event as stored now (starred, read or deleted since it went out), with the bytes its sending moved
			try (Cursor c = getContentResolver().query(DataColumns.CONTENT_URI, DataColumns.PROJECTION, "_id=?",
					new String[] { Long.toString(data.getId()) }, null)) {
				if (c != null && c.moveToFirst()) {
					long bytes = data.getTransferredBytes();
					data = factory.newData(c);
					data.setTransferredBytes(bytes);
				}
			}
			factory.dispatchEventConf(this, data, code / 100 == 2 ? IEventFactory.Status.OK : IEventFactory.Status.ERROR, code);
		}
	}

	@Override
	public void onAudioMediaState(int callId, int state) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED)
				.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, callId)
				.putExtra(SipServiceCallbacks.EXTRA_AUDIO_MEDIA_STATE, state));
	}

	@Override
	public void onVideoMediaState(int callId, int state) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED)
				.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, callId)
				.putExtra(SipServiceCallbacks.EXTRA_IS_VIDEO_CALL_REQUESTED, state != 0));
	}

	@Override
	public void onRemoteVideoOffer(int callId) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_REMOTE_VIDEO_OFFER)
				.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, callId));
	}

	@Override
	public void onMwi(int aid, String body) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_MWI).putExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY, body));
	}

	@Override
	public void onPresence(String uri, int status, String note) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE).putExtra(SipServiceCallbacks.EXTRA_URI, uri));
	}

	@Override
	public void onPresenceSubscriptionRequest(String uri) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST)
				.putExtra(SipServiceCallbacks.EXTRA_URI, uri));
	}

	@Override
	public void onRlmiNotify(String uri, String body) {
		broadcast(new Intent(SipServiceCallbacks.INTENT_SIP_PRESENCE_NOTIFY)
				.putExtra(SipServiceCallbacks.EXTRA_URI, uri)
				.putExtra(SipServiceCallbacks.EXTRA_CONTENT, body));
	}

	/**
	 * The stack hands over the whole INFO request; the sender (with the name it gives) is read from its From header.
	 */
	@Override
	public void onInfo(String body) {
		Matcher from = FROM_HEADER.matcher(body);
		broadcast(new Intent(SipServiceCallbacks.INTENT_SIP_INFO_MSG)
				.putExtra(SipServiceCallbacks.EXTRA_URI, from.find() ? from.group(1) : null)
				.putExtra(SipServiceCallbacks.EXTRA_SIP_INFO_BODY, body));
	}
}
