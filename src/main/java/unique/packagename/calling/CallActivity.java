/*
 * Runs the screen for one or more SIP voice or video calls over WebRTC peer connections, from the
 * launching intent until the last call ends. The static helpers build the intent, and onCreate
 * wires the GL video view, the renderers, the audio manager, the proximity sensor, the signaling
 * client and the call and HUD fragments, then creates the first call from the intent. Callbacks
 * from the signaling client (appRtcClient) and from the peer connection client arrive off the UI
 * thread and are mostly re-posted with runOnUiThread. The peer connection client exists only after
 * the GL surface is ready, so signaling parameters that arrive earlier are stored and replayed.
 * disconnect() releases everything in a fixed order and finishes, and finish() first runs any
 * stored post-finish action.
 */
package unique.packagename.calling;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.calling.AppRTCClient;
import com.jalvatra.calling.ConferenceCall;
import com.jalvatra.calling.SipCall;
import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.media.audio.AudioController;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoFragment;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.util.KeyguardUtil;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class CallActivity extends VippieActionBarActivity implements
		AppRTCClient.SignalingEvents, ICallControllingEvents, PeerConnectionEvents,
		ContactInfoFragment.IPhoneNumberChoose,
		ContactsCursorFragmentAbstract.IContactNumberChoose,
		ContactsCursorFragmentAbstract.IPhoneNumberChoose {



	private static final String TAG = "CallActivity";
	/**
	 * Action of the broadcast handled by OnPushCallCancelReceiver. The receiver is registered only
	 * when a push call (type 2) is created, and disconnect() unregisters it.
	 */
	public static final String ON_PUSH_CALL_CANCEL_FILTER = "push.on_call_canceled";
	/**
	 * Values of mPickPhoneMode. showPickPhoneFragment stores one of them, and onPhoneChosen uses
	 * it to choose between adding a call and transferring one.
	 */
	private static final String PICK_PHONE_FOR_TRANSFER = "transferPhone";
	private static final String PICK_PHONE_FOR_ADD = "addPhone";
	/**
	 * Milliseconds before MSG_INCOMING_CALL_NO_RESPONSE fires and disconnect() ends an unanswered
	 * incoming call. callConnected removes the pending message once ICE connects.
	 */
	private static final int NO_PICK_UP_PHONE_DELAY = 60000;
	/**
	 * Read only in onCreate. For outgoing calls, the value is ORed with the video flag to form the
	 * second argument of audioManager.init.
	 */
	public static final String EXTRA_CALL_SPEAKER = "EXTRA_CALL_SPEAKER";

	/**
	 * Tag of the contact picker fragments placed in page_fragment_container. The back stack
	 * listener hides the action bar once no fragment with this tag remains.
	 */
	protected static final String EXTRA_CONTENT_FRAGMENT = "calling.extraContentFragment";

	private static final String HUD_FRAGMENT = "calling.hudFragment";
	static final String MAIN_FRAGMENT = "calling.mainFragment";

	/**
	 * onCreate checks each of these. If any one is missing, the activity finishes with
	 * RESULT_CANCELED before any call or fragment is created.
	 */
	private static final String[] MANDATORY_PERMISSIONS = { "android.permission.MODIFY_AUDIO_SETTINGS",
			"android.permission.RECORD_AUDIO", "android.permission.INTERNET" };

	// Local preview screen position before call is connected.
	private static final int LOCAL_X_CONNECTING = 0;
	private static final int LOCAL_Y_CONNECTING = 0;
	/**
	 * VideoRendererGui takes positions and sizes as percentages of the GL view, so 0, 0, 100, 100
	 * fills it. Before connecting, the local preview fills the screen.
	 */
	private static final int LOCAL_WIDTH_CONNECTING = 100;
	private static final int LOCAL_HEIGHT_CONNECTING = 100;
	// Local preview screen position after call is connected.
	private static final int LOCAL_X_CONNECTED = 2;
	private static final int LOCAL_Y_CONNECTED = 2;
	/**
	 * After connecting, the local preview becomes a 25 by 25 percent box, placed 2 percent from
	 * the top-left corner, over the full-size remote video.
	 */
	private static final int LOCAL_WIDTH_CONNECTED = 25;
	private static final int LOCAL_HEIGHT_CONNECTED = 25;
	// Remote video screen position
	private static final int REMOTE_X = 0;
	private static final int REMOTE_Y = 0;
	private static final int REMOTE_WIDTH = 100;
	private static final int REMOTE_HEIGHT = 100;

	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	/**
	 * Call type values used in this class: 1 for an outgoing call, 0 for an incoming call, 2 for
	 * an incoming push call. Reads default to 1 when the extra is absent.
	 */
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
    public static final String EXTRA_CONTACT = "contact";
	public static final String EXTRA_PUSH_EXTRA_HEADER = "calling.push.header";


	public static final String EXTRA_SCREEN_LOCK = "calling.screenLock";
	/**
	 * onNewIntent ignores intents with this extra set to true, so reopening the screen from the
	 * notification does not start another call.
	 */
	public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "calling.launch.from.notification";

	/**
	 * Message codes handled by ActiveCallViewHandler.
	 */
	private static final int MSG_SET_VIEWS_VISIBILITY = 1;
	private static final int MSG_NETWORK_CHANGED = 3;
	private static final int MSG_INCOMING_CALL_NO_RESPONSE = 4;

	/**
	 * Set to the runtime class in onCreate, so a subclass records itself, and cleared in
	 * onDestroy. getClassInstance falls back to CallActivity when it is null.
	 */
	private static Class<? extends CallActivity> sClassInstance;

    /**
     * External URIs take the GSM path, which has no video flag, so video is dropped for them. All
     * other URIs go SIP to SIP without a contact.
     */
    public static void makeOutgoingCall(Context context,final SipFormattedUri uri,boolean video){
        if(uri.isExternal())
            makeOutgoingSipToGsmCall(context, uri,null);
        else
            makeOutgoingSipToSipCall(context,uri,null,video);
    }

    public static void makeOutgoingCall(Context context,final SipFormattedUri uri,Contact contact,boolean video){
        if(uri.isExternal())
            makeOutgoingSipToGsmCall(context, uri,contact);
        else
            makeOutgoingSipToSipCall(context,uri,contact,video);
    }

    /**
     * Marks the URI external first. When call-through is enabled in settings, the choice of call
     * type is handed to CallthroughActivity. Otherwise this activity is launched directly.
     */
    public static void makeOutgoingSipToGsmCall(Context context,final SipFormattedUri uri,Contact contact) {
		uri.setExternal(true);
        if(VippieApplication.getSettings().isCallThruEnabled()){
            CallthroughActivity.makeCallChosenTypeFromSettings(context, uri,contact);
        }else{
            makeOutgoingSipToGsmCallWithoutCallThru(context,uri,contact);
        }
	}

    public static void makeOutgoingSipToGsmCallWithoutCallThru(Context context,final SipFormattedUri uri,Contact contact){
        uri.setExternal(true);
        context.startActivity(createOutgoingIntentCall(context, uri, contact, false));
    }

    /**
     * The blocked check shows its own dialog and returns true, in which case no activity is
     * started.
     */
    public static void makeOutgoingSipToSipCall(Context context,final SipFormattedUri uri,Contact contact,boolean video) {
        if(!checkIsContactcBlocked(context, contact))
            context.startActivity(createOutgoingIntentCall(context, uri, contact, video));
    }

    /**
     * Returns true only when the contact's first buddy phone reports that the contact blocked the
     * user. The dialog appears only for a non-null context, and its OK button just dismisses it. A
     * null contact or phone counts as not blocked.
     */
    private static boolean checkIsContactcBlocked(Context context,Contact contact) {
        if(contact!=null && contact.getFirstBuddyPhone()!=null){
            if(contact.getFirstBuddyPhone().isContactBlockedYou()) {
                if(context!=null)
                    new AlertDialog.Builder(context)
                        .setTitle(R.string.blocked_calls_title)
                        .setMessage(context.getString(R.string.blocked_calls_body))
                        .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                return true;
            }
        }
        return false;
    }


    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CallActivity instance forward instead of
     * creating a new one. That instance receives the intent in onNewIntent, which adds the call
     * beside the current ones.
     */
    private static Intent createOutgoingIntentCall(Context context,final SipFormattedUri uri,Contact contact,boolean video){
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CALL_URI, uri);
        intent.putExtra(EXTRA_CONTACT, contact);
        intent.putExtra(EXTRA_CALL_VIDEO, video);
        // 1: outgoing call
        intent.putExtra(EXTRA_CALL_TYPE, 1);
        return intent;
    }

    /**
     * Signaling client. disconnect() sets it to null, so most callbacks check it or copy it into a
     * local before use.
     */
    AppRTCClient appRtcClient;
	/**
	 * Kept by onConnectedToRoomInternal even when the peer connection client does not exist yet,
	 * so that createPeerConnectionFactory can replay it.
	 */
	AppRTCClient.SignalingParameters signalingParameters;
	/**
	 * Set to null by disconnect(), noAllowedCalls() and onCallRemoved(), so the wrappers below
	 * check it before each use.
	 */
	AppRTCAudioManager audioManager = null;
	private GLSurfaceView videoView;
	/**
	 * Starts as SCALE_ASPECT_FILL in onCreate, and onVideoScalingSwitch toggles it. It applies to
	 * the remote renderer and, in local-only video, to the full-screen local renderer.
	 */
	private RendererCommon.ScalingType scalingType;
	private Toast logToast;

	private TextView infoText;

	/**
	 * Created by initFragments, which subclasses may override, and added under MAIN_FRAGMENT. Its
	 * visibility is toggled by showControlFragments and by the proximity handler.
	 */
	protected CallBaseFragment mCallFragment;
	protected HudFragment hudFragment;

	/**
	 * Stays null until the GL view is ready and createPeerConnectionFactory runs on the UI thread.
	 * disconnect() sets it to null again.
	 */
	protected PeerConnectionClient peerConnectionClient = null;
	VideoRenderer.Callbacks localRender;
	VideoRenderer.Callbacks remoteRender;
	/**
	 * Set true in onIceConnected and false in onIceDisconnected. It gates showControlFragments and
	 * makes disconnect() report RESULT_OK.
	 */
	boolean iceConnected;
	/**
	 * Set by the first reportError, so only the first error shows a dialog. callConnected returns
	 * early once it is set.
	 */
	boolean isError;
	private String mPickPhoneMode;

    /**
     * Flips between FILL and FIT, then re-applies the layout with the last stored media directions
     * from updateVideoViewsToMediaDirections. The new type is returned to the caller, for example
     * FILL becomes FIT.
     */
    @Override
    public RendererCommon.ScalingType onVideoScalingSwitch() {
        if (RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(scalingType)) {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        } else {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }
         updateVideoView(mVideoLocalEnable, mVideoRemoteEnable);
        return scalingType;
	}

	/**
	 * Posted to the UI thread because a Toast is shown. It then reports the call's local video
	 * state to the signaling client through onVideoStateChanged.
	 */
	@Override
	public void onRemoteVideoAnswer(final int callId, final boolean video) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CallActivity.this,R.string.remote_video_answer,Toast.LENGTH_LONG).show();
				onVideoStateChanged(callId,video);
			}
		});
	}

    /**
     * Set the first time remote video is on. After that, remote video going off shows the paused
     * text instead of leaving the info line hidden.
     */
    private boolean remoteVideoEnabledEver = false;

    /**
     * Shows or hides the controls and restarts the 3 s auto-hide timer.
     */
    final void showControlFragments(boolean show) {
		showControlFragments(show, true);
	}

	/**
	 * Work run by finish() before the activity goes away.
	 */
	public interface IPostAction{
		public void execute();
	}

	/**
	 * Set by the push cancel receiver and by the group chat observer, then executed in finish().
	 */
	IPostAction mPostFinishAction;

	/**
	 * Carries the auto-hide, network-change and no-answer messages back to the activity instance
	 * passed as reference.
	 */
	private static class ActiveCallViewHandler extends WeakHandler<CallActivity> {

		public ActiveCallViewHandler(CallActivity reference) {
			super(reference);
		}

		/**
		 * Removing first keeps at most one hide pending, so each call restarts the delay. With
		 * taps at 0 s and 2 s and a 3000 ms delay, the controls hide at 5 s, not at 3 s.
		 */
		void scheduleHideViewsVisibility(long delay) {
			removeMessages(MSG_SET_VIEWS_VISIBILITY);
			sendMessageDelayed(obtainMessage(MSG_SET_VIEWS_VISIBILITY, false), delay);
		}

		void removeHideViewsVisibility() {
			removeMessages(MSG_SET_VIEWS_VISIBILITY);
		}

		@Override
		public void handleMessage(Message msg, CallActivity reference) {
			switch (msg.what) {
				case MSG_SET_VIEWS_VISIBILITY:
					// msg.obj is the Boolean false put there by scheduleHideViewsVisibility.
					// Passing scheduleHide as false cancels the timer instead of arming another
					// one.
					reference.showControlFragments((boolean) msg.obj, false);
					break;
				case MSG_NETWORK_CHANGED:
					// Reconnects only while a peer connection client exists and signaling still
					// has at least one call. Otherwise the message is dropped.
					if(reference.peerConnectionClient!=null && reference.appRtcClient!=null && reference.appRtcClient.hasAnyCalls()) {
						Log.e(TAG, "NetworkConnectionMonitor reconnect due to lack of network");
						reference.reConnectPeerConnection();
					}
					break;
				case MSG_INCOMING_CALL_NO_RESPONSE:
					// The no-answer timeout tears down the whole activity, not just the ringing
					// call.
					reference.disconnect();
					break;
			}
		}
	}

	ActiveCallViewHandler mHandler = new ActiveCallViewHandler(this);

	private NetworkConnectionMonitor mNetworkConnectionMonitor;

	/**
	 * Only a change to the connected state posts MSG_NETWORK_CHANGED. Losing the network triggers
	 * nothing here.
	 */
	private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {
		@Override
		public void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean connected, Context context) {
			if (connected) {
				mHandler.sendEmptyMessage(MSG_NETWORK_CHANGED);
			}
		}
	};

	/**
	 * Does nothing until ICE is connected and the call fragment is added. A transaction is made
	 * only when the visibility must change: show equal to isHidden means that, for example, show
	 * true on a hidden fragment shows it. The HUD is shown along with it but never hidden here.
	 * commitAllowingStateLoss avoids the IllegalStateException that commit throws after state is
	 * saved, which matters because this can run from a delayed message.
	 */
	private void showControlFragments(boolean show, boolean scheduleHide) {
		if (iceConnected && mCallFragment!=null && mCallFragment.isAdded() && peerConnectionClient!=null) {
			if (scheduleHide) {
				mHandler.scheduleHideViewsVisibility(3000);
			} else {
				mHandler.removeHideViewsVisibility();
			}
			if (show == mCallFragment.isHidden()) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				if (show){
					fragmentTransaction.show(mCallFragment);
					if (hudFragment.isHidden()){
						fragmentTransaction.show(hudFragment);
					}
				}else{
					fragmentTransaction.hide(mCallFragment);
				}
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Picks one of three layouts. With both videos on, the remote video fills the view and the
	 * local preview takes the corner. With local video only, the remote video is sized 0 by 0 and
	 * the local video fills the view. Otherwise the remote video fills the view and the local
	 * video is sized 0. It returns early while the activity is finishing.
	 */
	private void updateVideoView(boolean videoLocalEnable, boolean videoRemoteEnable) {
		if(isFinishing())
			return;
		if(videoRemoteEnable){
				remoteVideoEnabledEver = true;
				hideInfo();
		}else if(this.remoteVideoEnabledEver){
			//Remote video was enabled but user turned it off.
			showInfo(getString(R.string.remote_video_paused,mCallFragment.getActiveDisplayName()));

        }
		if (videoLocalEnable && videoRemoteEnable) {
			VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
			VideoRendererGui.update(localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED,
					LOCAL_HEIGHT_CONNECTED, RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
		} else if(videoLocalEnable) {
			VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, 0, 0, scalingType, false);
			VideoRendererGui.update(localRender, 0, 0, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, true);
		} else{
			VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
			VideoRendererGui.update(localRender, 0, 0, 0, 0, RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
		}
	}

    /**
     * Last media directions stored by updateVideoViewsToMediaDirections when storeState is true.
     * onVideoScalingSwitch re-applies them.
     */
    boolean mVideoLocalEnable = false;
    boolean mVideoRemoteEnable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed as the default handler for the whole process, for every thread that has no
		// handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
		sClassInstance = getClass();

		setContentView(getLayoutId());
		initToolbar();
        initUiDecorations();

		// Resets the connection state before the renderers and the signaling client can call back.
		iceConnected = false;
		signalingParameters = null;
		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

		// Create UI controls.
		videoView = (GLSurfaceView) findViewById(R.id.glview_call);
		infoText = (TextView) findViewById(R.id.info);

		// Create video renderers.
		if (videoView != null) {
			// The runnable runs once the GL surface is ready, and only then is the peer connection
			// client created. Until that happens, peerConnectionClient stays null.
			VideoRendererGui.setView(videoView, new Runnable() {
				@Override
				public void run() {
					createPeerConnectionFactory();
				}
			});

			// The remote renderer starts full size and the local renderer at the full-screen
			// connecting position. updateVideoView moves both later.
			remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
					REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
			VideoRendererGui.setRendererEvents(remoteRender, new OnRendererEvents(false));

			localRender = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
					LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
			VideoRendererGui.setRendererEvents(localRender, new OnRendererEvents(true));

			// A tap shows the controls when they are hidden and hides them when they are visible.
			// The one-argument overload also arms the auto-hide.
			videoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showControlFragments(mCallFragment.isHidden());
				}
			});
		}

		// Check for mandatory permissions.
		for (String permission : MANDATORY_PERMISSIONS) {
			// The renderers are already created when this check runs. If a permission is missing,
			// onCreate returns before the audio manager, the signaling client and the network
			// monitor exist, which is why onDestroy checks the monitor for null.
			if (checkCallingOrSelfPermission(permission)
					!= PackageManager.PERMISSION_GRANTED) {
				logAndToast("Permission " + permission + " is not granted");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}

		// Get Intent parameters.
		final Intent intent = getIntent();


        boolean callIsVideo = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
        boolean callSetFullSpeaker = intent.getBooleanExtra(EXTRA_CALL_SPEAKER, false);
        // The device-change callback is left empty, so audio routing changes are not acted on
        // here.
        audioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.AudioManagerEvents() {
			@Override
			public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice newAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
			}
		});

		// The sensor only reports state changes. Blanking or restoring the screen is done in
		// onProximitySensorChangedState, and sensing starts only for audio-only calls in
		// updateVideoViewsToMediaDirections.
		proximitySensor = AppRTCProximitySensor.create(this, new Runnable() {
			// This method will be called from the proximity sensor thread.
			@Override
			public void run() {
					onProximitySensorChangedState();
			}
		});

        // 1: outgoing call
        if(intent.getIntExtra(EXTRA_CALL_TYPE, 1)==1){
          // Audio is initialized here only for outgoing calls, or when the type is absent and
          // defaults to 1. Incoming calls initialize audio in callConnected.
          audioManager.init(this, callIsVideo || callSetFullSpeaker);
        }
        // Created before createSipCallFromIntent, because the duplicate-call check and createCall
        // both use it.
        appRtcClient = new SipRTCClient(this, this);
		callStartedTimeMs = System.currentTimeMillis();
		// This is the only caller that passes true, so the no-answer timeout is armed once. The
		// returned call, which may be null, is handed to initFragments.
		initFragments(createSipCallFromIntent(intent,true));

		// Watches group chat notification rows and their descendants, so that joining a group chat
		// started by a party on an active call can end this screen.
		if(mOnJoinToGcConference==null){
			mOnJoinToGcConference = new OnJoinToGCConferenceReceiver(new Handler());
			getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI, true, mOnJoinToGcConference);
		}

        if(mOnIncomingNativeCall==null){
            mOnIncomingNativeCall = new OnIncomingNativeCallReceiver();
            // Phone state broadcasts let a native GSM call hold and resume the active SIP call.
            registerReceiver(mOnIncomingNativeCall, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        Bundle contentFragmentArgs = intent.getExtras();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // All launch extras go to the call fragment, merged into any arguments that initFragments
        // already set. The HUD gets the same bundle.
        if(mCallFragment.getArguments()==null){
            mCallFragment.setArguments(contentFragmentArgs);
        }
        else{
            mCallFragment.getArguments().putAll(contentFragmentArgs);
        }
        fragmentTransaction.add(R.id.call_fragment_container,mCallFragment,MAIN_FRAGMENT);
        if(hudFragment!=null) {
            hudFragment.setArguments(contentFragmentArgs);
            fragmentTransaction.add(R.id.hud_fragment_container, hudFragment, HUD_FRAGMENT);
        }
        fragmentTransaction.commit();
        // Hides the action bar whenever the back stack changes and no picker fragment tagged
        // EXTRA_CONTENT_FRAGMENT remains.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){
                public void onBackStackChanged(){
                    if(!getSupportFragmentManager().getFragments().contains(getSupportFragmentManager().findFragmentByTag(EXTRA_CONTENT_FRAGMENT))){
                        getSupportActionBar().hide();
                    }

                }
            });

		AudioController.getInstance().initActivity(this);

        // Released in onDestroy. Its listener posts MSG_NETWORK_CHANGED to reconnect.
        mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
        mNetworkConnectionMonitor.init();
        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//prevent sleep
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Subclasses may supply their own layout. The code here looks up glview_call, info, toolbar
	 * and the fragment containers in it, and tolerates only a missing video view.
	 */
	protected int getLayoutId() {
		return R.layout.activity_call;
	}

	/**
	 * Keeps the keyboard hidden, resizes the layout for input, and adds the parameters that let
	 * the call screen appear over the lock screen.
	 */
	protected void initUiDecorations(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        KeyguardUtil.addUnlockParams(this);
	}

	/**
	 * Subclasses may override this. onCreate adds hudFragment only when it is non-null.
	 */
	protected void initFragments(ISipCall activeCall) {
		mCallFragment = CallFragment.newInstance(activeCall);
		hudFragment = new HudFragment();
	}

	/**
	 * Left empty because initToolbar sets up the action bar.
	 */
	@Override
	protected void setupActionBar() {
	}

	protected void initToolbar() {
		// Set a Toolbar to replace the ActionBar.
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		// Get a support ActionBar corresponding to this toolbar
		getSupportActionBar().hide();
	}

	/**
	 * Pausing the GL view and the camera source saves work while the screen is not visible. With
	 * activityRunning false, a later error disconnects without a dialog.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (videoView != null) {
			videoView.onPause();
		}
        activityRunning = false;
        if (peerConnectionClient != null) {
			peerConnectionClient.stopVideoSource();
		}
	}

	/**
	 * Mirrors onStop: resumes rendering and the camera, and marks the activity as running.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(videoView!=null){
			videoView.onResume();	
		}
		
		activityRunning = true;
		if (peerConnectionClient != null) {
			peerConnectionClient.startVideoSource();
		}
	}

	/**
	 * disconnect() comes first so the calls, receivers and audio are released before the renderers
	 * are disposed. Each of its steps checks for null, so running it again after an earlier
	 * disconnect does no harm.
	 */
	@Override
	protected void onDestroy() {
		disconnect();
		if (logToast != null) {
			logToast.cancel();
		}

		activityRunning = false;
		sClassInstance = null;
		
		VideoRendererGui.dispose();
        refreshBalance();
        // Not created when onCreate stopped early on a missing permission.
        if (mNetworkConnectionMonitor != null) {
            mNetworkConnectionMonitor.release();
            mNetworkConnectionMonitor = null;
        }
        AudioController.broadcastAudioNormal(getContext());
		super.onDestroy();
	}

    /**
     * Asks the balance feature, when present, to refresh after a call. Any exception is logged and
     * ignored, so teardown continues.
     */
    private void refreshBalance() {
        try {
            IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
            if(balanceHandler !=null){
               balanceHandler.check(this,IBalanceHandler.OnAction.REFRESH);
            }
        } catch (Exception e) {
            Log.e(TAG,"error refresh balance",e);
        }

    }

    @Override
	public String getName() {
		return "";
	}

    @Override
	public void onCallHangUp(final int callId) {
		disconnect(callId);
	}
	
	/**
	 * After closing callId, a check is queued on the peer connection executor so it runs after the
	 * close. If an active call remains, nothing more happens. Otherwise onBackPressed is called on
	 * the UI thread, which asks for confirmation or leaves the screen.
	 */
	@Override
	public void onCallHangUpAndChangeActive(final int callId) {
		disconnect(callId);
		if(peerConnectionClient!=null){
			peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {

				@Override
				public void run() {
					if(isFinishing()){
						return;
					}else if(peerConnectionClient!=null){
						ISipCall call = peerConnectionClient.getActiveCall();
						if(call!=null){
							return;
						}
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							onBackPressed();
						}
					});
				}
			});
		}
	}
	
	/**
	 * Toggles hold on the active call. Returns true only when hold was requested, and false when
	 * the call was resumed or no client exists.
	 */
	@Override
	public boolean onCallInitHold() {
		boolean onHold = false;
		if(peerConnectionClient!=null){
			if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
				peerConnectionClient.initCallHold(false);
			} else {
                peerConnectionClient.initCallHold(true);
				onHold = true;
			}
			
		}
		return onHold;
	}

	/**
	 * Sends a hold request only when the wanted state differs from the signaling client's current
	 * state for the active call.
	 */
	final void callInitHold(boolean onHold) {
		if(peerConnectionClient!=null){
			if(onHold!=appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())){
                peerConnectionClient.initCallHold(onHold);
			}
		}
	}

	@Override
	public void onCameraSwitch() {
		if (peerConnectionClient != null) {
			peerConnectionClient.switchCamera();
		}
	}



	/**
	 * Runs on the UI thread and stops if the activity is finishing. When an active call remains,
	 * it is marked finished, with success meaning ICE had connected, and the screen is left only
	 * when no connection is active or ringing. With no active call, everything is torn down.
	 */
	@Override
	public void noActivePeerConnections() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if(isFinishing())
                    return;
				ISipCall activeCall = peerConnectionClient.getActiveCall();
                if(activeCall!=null) {
                    Log.e(TAG,"should not be executed onBackPressed");
                    activeCall.fireCallFinished(peerConnectionClient != null && iceConnected);
                    if(peerConnectionClient!=null && !(peerConnectionClient.isHasActiveConnectionState() || peerConnectionClient.isActiveCallOnRingingState())){
                    	Log.e(TAG,"perform onBackPressed");
                    	onBackPressed();
                    }
                }
                else {
                    disconnect();
                }
            }
        });
    }

    /**
     * In a multi-call session only the given call is closed. With a single call, or no client at
     * all, the whole activity is torn down.
     */
    protected void disconnect(int callId) {
        if(peerConnectionClient !=null) {
            if(peerConnectionClient.isInMultiCall())
                peerConnectionClient.close(callId);
            else
                disconnect();
        }
		else
			disconnect();
    }

    /**
     * Closes the call after the delay in milliseconds. Does nothing once the client is gone.
     */
    protected void disconnect(int callId,long delay) {
        Log.d(TAG,"disconnect after: "+delay+" for callId:"+callId);
        if(peerConnectionClient!=null)      
            peerConnectionClient.close(callId,delay);
    }

    @Override
    public void endCall(int callId) {
        AppRTCClient appRtcClient = this.appRtcClient;
        if(appRtcClient !=null)
            appRtcClient.endCall(callId);
    }

	/**
	 * Marks the teardown first so that the native call receiver stops acting. Signaling,
	 * receivers, peer connections, audio and the sensor are released in turn, and each field is
	 * set to null so a repeated call skips it. The result is OK only when ICE connected without an
	 * error. finish() is called at most once through this path.
	 */
	final void disconnect(){
		isDisconnectInProgress = true;
		activityRunning = false;
		if (appRtcClient != null) {
			appRtcClient.closeCalls();
			appRtcClient = null;
		}
		if(mOnPushCallCanceled != null){
			unregisterReceiver(mOnPushCallCanceled);
			mOnPushCallCanceled = null;
		}
		if(mOnJoinToGcConference != null){
			getContentResolver().unregisterContentObserver(mOnJoinToGcConference);
			mOnJoinToGcConference = null;
		}

        if(mOnIncomingNativeCall!=null){
            unregisterReceiver(mOnIncomingNativeCall);
            mOnIncomingNativeCall = null;
        }
		if (peerConnectionClient != null) {
            peerConnectionClient.close();
			peerConnectionClient = null;
		}
		if (audioManager != null) {
			audioManager.close(this);
			audioManager = null;
		}
		if(proximitySensor!=null){
			proximitySensor.stop();
			proximitySensor = null;
		}
		if (iceConnected && !isError) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, which disconnects everything.
	 */
	private void showAlertDialog(String msg){
        Log.e(TAG, "Show dialog with error: " + msg);
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.channel_error_title))
                .setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                disconnect();
                            }
                        }).create().show();
    }
	
	/**
	 * While the activity is stopped, no dialog can be shown, so the error only ends the calls.
	 * Otherwise a non-cancelable dialog ends them when OK is pressed.
	 */
	final void disconnectWithErrorMessage(final String errorMessage) {
		if (!activityRunning) {
			Log.e(TAG, "Critical error: " + errorMessage);
			disconnect();
		} else {
			Log.e(TAG, "Show dialog with error: " + errorMessage);
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.channel_error_title))
					.setMessage(errorMessage)
					.setCancelable(false)
					.setNeutralButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									disconnect();
								}
							}).create().show();
		}
	}

	/**
	 * Only writes a debug log. No toast is shown.
	 */
	final void logAndToast(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Errors can arrive from any thread. The isError check runs on the UI thread, so only the
	 * first error produces a dialog or disconnect.
	 */
	private void reportError(final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isError) {
					isError = true;
					disconnectWithErrorMessage(description);
				}
			}
		});
	}

	/**
	 * Invoked from the GL view's setup callback, then moved to the UI thread. Peer connection
	 * parameters come from the launch call type and the statistics flag.
	 */
	final void createPeerConnectionFactory() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                peerConnectionClient = SipRTCClient.Factory.newInstance(PeerConnectionParameters.Factory.newInstance(getIntent().getIntExtra(EXTRA_CALL_TYPE, 1),isEnabledStatistics()),CallActivity.this);
                // A room connected before the factory was ready is resumed now.
                if (signalingParameters != null) {
                    onConnectedToRoomInternal(signalingParameters);
                }

			}

			
		});
	}

	/**
	 * Subclasses may turn off peer connection statistics, which are passed into the client
	 * parameters.
	 */
	protected boolean isEnabledStatistics() {
		return true;
	}
	
	/**
	 * Rebuilds a call from the current activity intent without arming the no-answer timeout. It
	 * does nothing before the client exists.
	 */
	protected void reConnectPeerConnection(){
        if(peerConnectionClient!=null){
            createSipCallFromIntent(getIntent(), false);
        }
	}

	// -----Implementation of AppRTCClient.AppRTCSignalingEvents ---------------
	final void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
		final long delta = System.currentTimeMillis() - callStartedTimeMs;

		signalingParameters = params;
		if (peerConnectionClient == null) {
			Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
			return;
		}
		Log.d(TAG, "Creating peer connection, delay=" + delta + "ms");
		peerConnectionClient.createPeerConnection(VideoRendererGui.getEGLContext(),
				localRender, remoteRender, params.callType, params.videoRequested , params.iceServers);

		if (params.initiator) {
			logAndToast("Creating OFFER...");
			// Create offer. Offer SDP will be sent to answering client in
			// PeerConnectionEvents.onLocalDescription event.
			peerConnectionClient.createOffer();
		} else {
			if (params.offerSdp != null) {
				peerConnectionClient.setRemoteDescription(params.callId,params.offerSdp,false);
			}
		}
	}

	@Override
	public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onConnectedToRoomInternal(params);
			}
		});
	}

	/**
	 * Answers are always applied. An offer is applied only when the call can move to the UPDATE
	 * state, as for a renegotiation. The return value tells the caller whether the SDP was used,
	 * and it is false when no client exists.
	 */
	@Override
	public boolean onRemoteDescription(final int callId, final SessionDescriptionParser sdpParser) {
		boolean performed = false;
		if (peerConnectionClient == null) {
			Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
		} else {
			if(!SessionDescription.Type.OFFER.equals(sdpParser.getType())|| peerConnectionClient.setCallState(callId, PeerConnection.CallState.UPDATE)){
				peerConnectionClient.setRemoteDescription(callId, sdpParser,true);
				performed =true;
			}
		}
		return performed;
	}

	/**
	 * The remote side closed the channel, so every call is ended.
	 */
	@Override
	public void onChannelClose() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logAndToast("Remote end hung up; dropping PeerConnection");
				disconnect();
			}
		});
	}
	

	/**
	 * Closing one call's channel only turns off the local video state reported for that call. It
	 * does not end the call.
	 */
	@Override
	public void onChannelClose(final int callId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onVideoStateChanged(callId,false);
			}
		});
	}
	
	@Override
	public void onChannelError(final String description) {
		reportError(description);
	}

	// -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
	// Send local peer connection SDP and ICE candidates to remote party.
	// All callbacks are invoked from peer connection client looper thread and
	// are routed to UI thread.
	@Override
	public void onLocalDescription(final int callId, final PeerConnection.CallState state,final SessionDescription sdp) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.w(TAG,"call activity sdp state:"+state);
				appRtcClient.sendLocalDescription(callId,state, sdp);
			}
		});
	}

	/**
	 * Called directly on the caller's thread, not posted to the UI thread. It checks for null
	 * because teardown may already have run.
	 */
	@Override
	public void onSetSdpFailure() {
		if (appRtcClient != null) {
			appRtcClient.setLocalSdpFailed();
		}

	}

	/**
	 * Sets iceConnected before callConnected, which relies on it for the controls. Signaling is
	 * told afterwards, through a local copy that is checked for null.
	 */
	@Override
	public void onIceConnected(final boolean isIncomingCall) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logAndToast("ICE connected");
				iceConnected = true;
                callConnected(isIncomingCall);

                AppRTCClient appRtcClient = CallActivity.this.appRtcClient;
                if (appRtcClient != null)
                    appRtcClient.onIceConnected();
			}
		});
	}

    /**
     * With no calls left the activity is torn down. Otherwise only the call whose ICE dropped is
     * closed.
     */
    @Override
	public void onIceDisconnected(final int callId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logAndToast("ICE disconnected");
				iceConnected = false;
                if(peerConnectionClient==null)
                    return;
                if(peerConnectionClient.getCallsCount()<=0)
                    disconnect();
                else peerConnectionClient.close(callId);
			}
		});
	}

    @Override
	public void onPeerConnectionClosed(){
		Log.d(TAG, "peer connection closed");
	}

	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

    @Override
	public void onPeerConnectionError(final String description) {
		reportError(description);
	}

    /**
     * Set by disconnect() and never cleared. The native call receiver reads it to skip hold and
     * failure handling during teardown.
     */
    boolean isDisconnectInProgress = false;

	@Override
	public void onCallAccept(int callId,boolean withVideo) {
		peerConnectionClient.onCallAccept(callId, withVideo);
	}

	/**
	 * Push calls are accepted through signaling rather than through the peer connection client.
	 */
	@Override
	public void acceptPushCall(int callId, boolean withVideo) {
		if (appRtcClient != null) {
			appRtcClient.acceptPushCall(callId,withVideo);
		}
	}

	@Override
	public void setMicrophoneMute(final boolean mute) {
		if (audioManager != null) {
			audioManager.setMicrophoneMute(mute);
		}
	}

	@Override
	public boolean isMicrophoneMute() {
		// Reports muted and speaker off once the audio manager has been released.
		return audioManager != null ? audioManager.isMicrophoneMute() : true;
	}

	@Override
	public boolean isSpeakerOn() {
		return audioManager != null ? audioManager.isSpeakerOn() : false;
	}

	/**
	 * Puts the contact list in phone-picking mode on the back stack, so Back closes it, and
	 * remembers why the pick was started.
	 */
	private void showPickPhoneFragment(String mode) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.page_fragment_container,ContactsListFragment.newInstance(ContactMode.PICK_PHONE_NUMBER),EXTRA_CONTENT_FRAGMENT);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		mPickPhoneMode = mode;
	}

	@Override
	public void addCall(){
		showPickPhoneFragment(PICK_PHONE_FOR_ADD);
	}

	@Override
	public void initTransferring(int callId){
		showPickPhoneFragment(PICK_PHONE_FOR_TRANSFER);
		getIntent().putExtra("callIdForTransfer",callId);
	}

	/**
	 * An outgoing call with id -1 is added only once the current call is held. If it is not held
	 * yet, hold is requested and the creation is queued on the executor under the LOCAL_HOLD key,
	 * so it runs after the hold. A null contact makes createCall look one up by number.
	 */
	private void addCall(SipUri uri,boolean video) {
		if(peerConnectionClient!=null) {
			if(appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
				// -1: no call id yet, 1: outgoing call
				createCall(-1, uri, null, 1, video);
			}else{
				peerConnectionClient.initCallHold(true);
				peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
					@Override
					public void run() {
						if(peerConnectionClient!=null){
                            createCall(-1, uri, null,1,video);
						}
					}
				});
			}
		}
	}

	@Override
	public void onContactChosen(long contactId,String displayName) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.page_fragment_container,ContactInfoFragment.newInstance(ContactMode.PICK_PHONE_NUMBER,contactId,false),EXTRA_CONTENT_FRAGMENT);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onPhoneChosen(SipUri uri, boolean video, Contact contact) {
		Fragment chooseFragment = getSupportFragmentManager().findFragmentByTag(EXTRA_CONTENT_FRAGMENT);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(chooseFragment);
		fragmentTransaction.commit();

		getSupportActionBar().hide();
		if(mPickPhoneMode.equals(PICK_PHONE_FOR_ADD)){
			addCall(uri,video);
		}
		else if(mPickPhoneMode.equals(PICK_PHONE_FOR_TRANSFER)){
			int callIdForTransfer = getIntent().getIntExtra("callIdForTransfer",-1);
			if(callIdForTransfer>=0){
				transferCall(callIdForTransfer,uri,true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(this.getSupportFragmentManager().getBackStackEntryCount()==0 && peerConnectionClient!=null && peerConnectionClient.isActivePeerConnections()) {
            showSureEndCallDialog();
        }
        else {
		super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Yes ends every call through disconnect(). No only closes the dialog.
     */
    public void showSureEndCallDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.call_end_dialog_title);
		alert.setMessage(getString(R.string.call_end_dialog_msg));
		alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				disconnect();
			}
		});
		alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.create().show();
	}


	/**
	 * Transfers without closing the local call afterwards.
	 */
	protected void transferCall(final Integer callId,final SipUri uri){
		transferCall(callId,uri,false);
	}

	/**
	 * A transfer is sent only for a held call. If the call is not held, hold is requested and this
	 * method is queued to run again after it, checking the hold state anew. With terminate true,
	 * the local call is closed 2000 ms after the transfer request.
	 */
	protected void transferCall(final Integer callId,final SipUri uri,final boolean terminate){
		if(peerConnectionClient!=null){
			if(appRtcClient.isOnHold(callId)){
				appRtcClient.transferCallTo(callId,uri);
				if(terminate){
					disconnect(callId,2000);
				}
			}else{
				peerConnectionClient.initCallHold(true);
				peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
					@Override
					public void run() {
						if(peerConnectionClient!=null){
							transferCall(callId,uri,terminate);
						}
					}
				});
			}
		}
	}
	@Override
	public void switchCall() {
		if(peerConnectionClient!=null){
			peerConnectionClient.switchCall();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent intent:" + intent);
		if(intent!=null && !intent.getBooleanExtra(EXTRA_LAUNCH_FROM_NOTIFICATION,false) && peerConnectionClient!=null){
			createSipCallFromIntent(intent, false);
		}
	}

	/**
	 * Builds the call described by an intent and returns it, or null when a duplicate incoming
	 * call was refused or no number was found. Only onCreate passes scheduleNoResponse true. Reconnects and onNewIntent
	 * pass false, so the 60 s no-answer timeout is armed once per activity.
	 */
	private ISipCall createSipCallFromIntent(Intent intent,boolean scheduleNoResponse) {
		int callId = -1;
		int callType;
		SipUri remoteUri = null;
		Contact contact = null;
		boolean video = false;
		// A switch on a null string throws NullPointerException, so a missing type becomes the
		// empty string and falls through to default.
		if(intent.getType()==null){
            intent.setType("");
		}
		switch (intent.getType()) {
		case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out":
		case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone":
		case "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.video":
		    // Only the phone.out type marks the phone as a free call, and only the video type
		    // starts video. The plain phone type gives a voice call that is not marked free.
		    final boolean freeCall = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.phone.out".equals(intent.getType());
			video = "vnd.android.cursor.item/vnd.com.jalvatra.vippie2.video".equals(intent.getType());
			// 1: outgoing call
			callType = 1;
			// Contact-row launches read only the first row: column 0 is the contact id, and
			// columns 1, 2, 4 and 5 feed the Phone. With a null cursor or no rows, no call is
			// created and null is returned.
			final Cursor item = getContentResolver().query(intent.getData(),
						    					   ContactOperations.BUDDY_CONTACT_PROJECTION,
						    					   null, null, null);
			if(item!=null){
				if (item.moveToFirst()) {
					final Long contactId = item.getLong(0);
					contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
					remoteUri = new Phone(item.getString(2),item.getString(1),item.getInt(4),item.getString(5),freeCall);
				}
				item.close();
			}
			if(remoteUri==null){
				return null;
			}
			break;
		default:
			// Intent-built calls read every field from extras. A missing call id stays -1 and a
			// missing type means outgoing.
			remoteUri = intent.getParcelableExtra(EXTRA_CALL_URI);
			callType = intent.getIntExtra(EXTRA_CALL_TYPE, 1);
			callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
			contact = intent.getParcelableExtra(EXTRA_CONTACT);
            video = intent.getBooleanExtra(EXTRA_CALL_VIDEO,false);
            // 0: incoming call
            if(callType==0){
                // A second incoming call from a URI already in progress is ended through signaling
                // and no call is built. The push branch below returns without ending it.
                if(hasRejectIncomingCall(remoteUri)){
                    Log.d(TAG,"Incoming call with this number already exist. Reject call id:" + callId + " uri:"+remoteUri);
                    endCall(callId);
                    return null;
                }else if(scheduleNoResponse){
                    mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE,NO_PICK_UP_PHONE_DELAY);
				}
			}

			// 2: incoming push call
			if(callType==2){
                if(hasRejectIncomingCall(remoteUri)){
                    Log.d(TAG,"Incoming push call with this number already exist id:" + callId + " uri:"+remoteUri);
                    return null;
                }else if(scheduleNoResponse){
					mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE,NO_PICK_UP_PHONE_DELAY);
				}
            }
            break;
		}
        Log.d(TAG,"createContentCallFromIntent new call id:" + callId + " uri:"+remoteUri+" callType:"+callType);
		// The push cancel receiver is registered only once, however many push calls arrive, and
		// disconnect() unregisters it.
		if(callType==2){
			if(mOnPushCallCanceled == null){
				mOnPushCallCanceled = new OnPushCallCancelReceiver();
				IntentFilter filter = new IntentFilter(ON_PUSH_CALL_CANCEL_FILTER);
				registerReceiver(mOnPushCallCanceled, filter );
			}
            return createPushCall(callId,remoteUri,video,intent.getStringExtra(EXTRA_PUSH_EXTRA_HEADER));

		}else{
            return createCall(callId,remoteUri,contact,callType,video);
		}
	}

    /**
     * Reports no duplicate once signaling is gone.
     */
    private boolean hasRejectIncomingCall(SipUri remoteUri) {
        return appRtcClient!=null?appRtcClient.hasRejectIncomingCall(remoteUri):false;
	}

	/**
	 * Keeps the action returned by signaling for finish() to run, then calls onStop() directly,
	 * which pauses video and marks the activity as not running.
	 */
	class OnPushCallCancelReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"onPushCallCanceled for callId:"+intent);
            mPostFinishAction = appRtcClient.onPushCallCanceled(intent);
            onStop();
		}

	}

	/**
	 * Both listeners are registered once in onCreate and released in disconnect().
	 */
	private ContentObserver mOnJoinToGcConference = null;

	private BroadcastReceiver mOnIncomingNativeCall = null;

	class OnJoinToGCConferenceReceiver extends ContentObserver{

		public OnJoinToGCConferenceReceiver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, final Uri uri) {
			if (appRtcClient == null || uri == null)
				return;
			String gcFrom = uri.getQueryParameter("gc_from");
			// Only the first matching call triggers the join. The loop returns right after posting
			// it.
			for (SipUri callUri : appRtcClient.getCallsUri()) {
				if (callUri.getUser().equals(gcFrom)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The join action is stored before disconnect() runs it in finish().
							mPostFinishAction = new JoinToGroupChatAction(CallActivity.this, uri.getLastPathSegment());
							disconnect();
						}
					});
					return;
				}
			}
		}
	}

	/**
	 * Starts a group chat call for the group id.
	 */
	static class JoinToGroupChatAction implements IPostAction {

		final CallActivity activity;
		private String mGcId;

		JoinToGroupChatAction(CallActivity callActivity, String gcId) {
			activity = callActivity;
			mGcId = gcId;
		}

		/**
		 * Starts the group chat call screen with the stored group id while this activity finishes,
		 * using the finishing activity as the context.
		 */
		public void execute() {
			Intent intent = CallGroupChatActivity.newGroupChatCall(activity, mGcId, false);
			activity.startActivity(intent);
		}
	}

	/**
	 * Only logs the first frame of each renderer. Resolution changes are ignored.
	 */
	private class OnRendererEvents implements RendererCommon.RendererEvents {

		private final boolean local;

		OnRendererEvents(boolean local) {
			this.local = local;
		}

		@Override
		public void onFirstFrameRendered() {
			Log.d(TAG, (local ? "Local" : "Remote") + " first frame rendered");
		}

		@Override
		public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
		}
	}

	@Override
	public void mergeCalls() {
		if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
			performTransferingOnConference();
		} else {
			peerConnectionClient.initCallHold(true);
			peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {

				@Override
				public void run() {
					 performTransferingOnConference();
				}
			});
		}
	}
	/**
	 * Time at which onCreate started. It is used only to log connection delays.
	 */
	long callStartedTimeMs = 0;

	private BroadcastReceiver mOnPushCallCanceled = null;

	@Override
	public void delegateToNewPeerConnection(final int callId, final SessionDescriptionParser sdpParser) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (peerConnectionClient != null) {
					peerConnectionClient.registerRemoteSdp(callId, sdpParser);
				}
			}
		});

	}

	@Override
	public void onSessionStateChanged(final boolean dialed,final int callId, final boolean localHold,final boolean remoteHold) {
        Log.d(TAG,"onSessionStateChanged callId:"+callId+" sessionActive:"+dialed+" local hold:"+localHold+" remote hold:"+remoteHold);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(peerConnectionClient!=null && !dialed){
					if(appRtcClient.hasAnyCalls()){
						ISipCall call = peerConnectionClient.getCalls().get(callId);
						if(call.isConfirmed() && call.currentCallMediaActivated(true)){
							peerConnectionClient.initCallHold(true);
						}
					}else{
						onBackPressed();
					}
				}
				// The call whose session came up, unless held here, is the one the screen shows.
				if (mCallFragment != null && mCallFragment.isAdded() && !localHold) {
					mCallFragment.onCallsSessionChanged(dialed, callId, remoteHold);
				}
			}
		});
	}

	@Override
	public void onCallStateChanged(final ISipCall call,final int callId,final int callState,final boolean callVideoState) {
		runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 if(peerConnectionClient==null){
                     return;
                 }
				 ISipCall changedCall = call;
				 if(changedCall==null){
					 changedCall = peerConnectionClient.getActiveCall();
				 }
                 appRtcClient.onCallStateChanged(changedCall,callState,callVideoState);

			 }
		});
	}

    @Override
    public void onCallAdded(ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(appRtcClient==null)
                    return;
                appRtcClient.onCallAdded();
                if(peerConnectionClient!=null && peerConnectionClient.getCalls().size()>1){
                   ISipCall callIsOnHold = appRtcClient.findCallIsOnHold();
                   appRtcClient.setOnHold(callIsOnHold,true,true);
                }
            }
        });
    }

    /**
     * Visibility is changed only when it differs, which avoids needless layout passes. showInfo
     * always updates the text.
     */
    private void hideInfo() {
        if(infoText.getVisibility()!=View.GONE){
            infoText.setVisibility(View.GONE);
        }
	}


    private void showInfo(String texts) {
    	if(infoText.getVisibility()!=View.VISIBLE){
    		infoText.setVisibility(View.VISIBLE);
    	}
    	infoText.setText(texts);	
    }
	
	/**
	 * Incoming calls initialize audio with true and hide the controls. Outgoing calls initialize
	 * it again with false, after the call made in onCreate. In both cases the pending no-answer
	 * timeout is removed.
	 */
	final void callConnected(boolean incoming) {
		final long delta = System.currentTimeMillis() - callStartedTimeMs;
		Log.i(TAG, "Call connected: delay=" + delta + "ms");
		if (peerConnectionClient == null || isError) {
			Log.w(TAG, "Call is connected in closed or error state");
			return;
		}
		if(incoming){
			audioManager.init(this,true);
			setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE,true,null);
			showControlFragments(false);
		}else{
	        audioManager.init(this,false);
		    setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE,true,null);
		}
		mHandler.removeMessages(MSG_INCOMING_CALL_NO_RESPONSE);
		// The call in progress shows in the notifications until finish() hides it.
		new CallNotificationBuilder().show(this, peerConnectionClient.getActiveCall());
	}


	@Override
	public void onCallRelocated(final int oldCallId,final int callId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ISipCall activeCall = peerConnectionClient.getActiveCall();
				if(activeCall!=null) {
					activeCall.setId(callId);
                    final ISipCall call = peerConnectionClient.getCalls().get(oldCallId);
                    peerConnectionClient.onNewCallPeerConnectionCreated(activeCall.getMediaCallDirection(), call);
                    disconnect(oldCallId);
                    if(call!=null && call.isFinished()){
                        activeCall.markAsFailed(call.getFailureDescription());
                    }
					appRtcClient.onCallAdded(activeCall);
					appRtcClient.onCallUpdated(call,callId);
				}
			}
		});
	}

	@Override
	public void onCallRemoved(final ISipCall call) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The audio manager is nulled once the last call is gone, so noAllowedCalls runs
				// only while one still exists. noActivePeerConnections follows once no calls remain.
				if(audioManager!=null && (appRtcClient==null || !appRtcClient.hasAnyCalls())){
					noAllowedCalls();
					audioManager = null;
				}
                if(peerConnectionClient==null || peerConnectionClient.getCalls().isEmpty())
                    noActivePeerConnections();
				// The last call's teardown above may have closed the client already.
				if (appRtcClient != null) {
					appRtcClient.onCallRemoved(call);
				}
			}
		});
	}

    @Override
    public void onCallMediaStateChanged(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppRTCClient appRtcClient = CallActivity.this.appRtcClient;
                if (appRtcClient != null)
                    appRtcClient.onCallMediaStateChanged(call);
            }
        });
    }

    /**
     * Also runs when createCall refuses a call. The broadcast goes out on the UI thread after
     * audio is released.
     */
    @Override
    public void noAllowedCalls(){
        Toast.makeText(this, R.string.call_no_active_call, Toast.LENGTH_LONG).show();
        if(audioManager!=null){
            audioManager.close(this);
            audioManager = null;
        }
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent broadcast;
	    		broadcast = new Intent(VippieApplication.ACTION_NO_ACTIVE_CALLS);
	    		sendBroadcast(broadcast);
				
			}
		});
    }

	@Override
	public void onConferenceStatusChanged(JSONObject object){
		//call if changed conference status
	}

	/**
	 * Stores the directions so that onVideoScalingSwitch can re-apply them.
	 */
	final void updateVideoViewsToMediaDirections(boolean videoLocalEnabled,boolean videoRemoteEnabled) {
		updateVideoViewsToMediaDirections(videoLocalEnabled, videoRemoteEnabled,true);
	}

	/**
	 * With audio only, the controls stay without auto-hide, the background turns white and
	 * proximity sensing starts so the screen can blank near the ear. With any video, the controls
	 * auto-hide, the renderers are laid out and sensing stops. With storeState false, the stored
	 * directions are left unchanged.
	 */
	final void updateVideoViewsToMediaDirections(boolean videoLocalEnabled,boolean videoRemoteEnabled,boolean storeState) {
		Log.d(TAG,"updateVideoViewsToMediaDirections videoLocalEnable:"+videoLocalEnabled+" videoRemoteEnable:"+videoRemoteEnabled+" storeStates: "+storeState);
		if ((!videoLocalEnabled && !videoRemoteEnabled)) {
			//Audio-call layout
			showControlFragments(true,false);
			//Prepare to work in proximity state
			videoView.setBackgroundResource(R.color.white);
			proximitySensor.start();
		} else {
			showControlFragments(true);

			updateVideoView(videoLocalEnabled,videoRemoteEnabled);

			videoView.setBackgroundResource(0);
			proximitySensor.stop();
		}
		if (mCallFragment!=null && mCallFragment.isAdded()){
			mCallFragment.onVideoSessionChanged(videoLocalEnabled,videoRemoteEnabled);
		}

        if(storeState) {
            this.mVideoLocalEnable = videoLocalEnabled;
            this.mVideoRemoteEnable = videoRemoteEnabled;
        }
	}

	@Override
	public void sendDTMF(final String tone){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(peerConnectionClient !=null){
					peerConnectionClient.sendDTMF(tone);
				}
			}
		});
	}


    @Override
    public void onTransferFailed(){
        showAlertDialog(getString(R.string.transfer_failed));
    }

	boolean mSpeakerManuallyChanged = false;

	/**
	 * Forwards to the audio manager when one exists, with the remote URI. The two-argument
	 * overload passes null for the URI.
	 */
	final void setAudioMode(AppRTCAudioManager.AudioMode audioMode,boolean incomingCall,SipUri remoteUri) {
		if (audioManager != null) {
			audioManager.setAudioMode(audioMode,incomingCall,remoteUri);
		}
	}

	private void setAudioMode(AppRTCAudioManager.AudioMode audioMode,boolean incomingCall) {
		if (audioManager != null) {
			audioManager.setAudioMode(audioMode,incomingCall,null);
		}
	}

	final void setPlayMusicOnHold(boolean state) {
		if (audioManager != null) {
			audioManager.setPlayMusicOnHold(state);
		}
	}

	/**
	 * Records the manual switch and toggles the route. Nothing happens once audio has been
	 * released.
	 */
	@Override
	public void changeSpeaker() {
		if (audioManager != null) {
			mSpeakerManuallyChanged = true;
			audioManager.changeSpeaker();
		}
	}

	@Override
	public void initEnableVideo(boolean enabled){
		appRtcClient.onVideoLocalChange(peerConnectionClient.initEnableVideo(enabled), enabled);
	}

	@Override
	public void onVideoStateChanged(int callId, boolean localVideo) {
		appRtcClient.onVideoLocalChange(callId, localVideo);
	}


	@Override
	public void onChatEnter(SipUri remoteUri,Contact contact) {
		startActivity(MessagesFragmentActivity.newInstance(this, remoteUri,contact));
	}

	/**
	 * Lets other code target whichever CallActivity subclass is currently alive. It falls back to
	 * CallActivity when none is.
	 */
	public static Class<?> getClassInstance() {
		return sClassInstance == null ? CallActivity.class : sClassInstance;
	}

	// Ends the active call when it is already confirmed, otherwise answers it without video.
	public void acceptCurrentCall() {
		// Only CallFragment is handled. Other call fragments leave this method doing nothing.
		if (mCallFragment instanceof CallFragment) {
			if (mCallFragment.getActiveCall().isConfirmed()) {
				((CallFragment) mCallFragment).endCall(mCallFragment.getActiveCall());
			} else {
				((CallFragment) mCallFragment).acceptCall(mCallFragment.getActiveCall(), false);
			}
		}
	}
	

	//inner classes
	private class OnIncomingNativeCallReceiver extends BroadcastReceiver{
        private final String EXTRA_STATE_OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
        private final String EXTRA_STATE_RINGING = TelephonyManager.EXTRA_STATE_RINGING;
        private final String EXTRA_STATE_IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    /**
     * Stays true from the first native ringing or off-hook state until the next idle state.
     */
    private boolean hasCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // hasCall marks that a native call rang or went off-hook; the first such state puts the active
        // call on hold. On IDLE after such a call, a terminated active call is marked failed and cleaned
        // up; both only unless teardown is in progress. On IDLE an active call with media is taken off hold.
        final String action = intent.getAction();

        if (action.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // The state string picks the branch, and the active call is read fresh on each
            // broadcast, which gives null once the client is gone.
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            //get call
            ISipCall activeCall = peerConnectionClient !=null?peerConnectionClient.getActiveCall():null;
            if(stateStr.equals(EXTRA_STATE_OFFHOOK) || stateStr.equals(EXTRA_STATE_RINGING)) {
                //Start engine incall
                if(!hasCall && !isDisconnectInProgress){
                    appRtcClient.setOnHold(activeCall,true,true);
                }
                hasCall=true;
            } else if(stateStr.equals(EXTRA_STATE_IDLE)) {
                if(hasCall) {
                    if(!isDisconnectInProgress){
                        if(activeCall!=null){
                                if(activeCall.isTerminated()){
                                    activeCall.markAsFailed(stateStr);
                                    noActivePeerConnections();
                                }
                        }
                    }
                    //idle etc
                    hasCall=false;
                }
                    if (activeCall != null && activeCall.isMediaActivated()) {
                        appRtcClient.setOnHold(activeCall,false,true);
                    }

            }
        }
    }

}

	/**
	 * The first call records the window brightness, so the default value of 0 means nothing has
	 * been recorded yet. A default of -1 means the system setting, and restoring it hands control
	 * back. When near, brightness drops to 0.1 and the navigation bar hides, the view turns black,
	 * the window goes full screen and both fragments hide. When far, brightness and the fragments
	 * return.
	 */
	protected void onProximitySensorChangedState(){
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		if(this.lastSeenBrightness==0){
			this.lastSeenBrightness = windowParams.screenBrightness;
		}
		if(proximitySensor.sensorReportsNearState()){
			windowParams.screenBrightness = 0.1f;
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			videoView.setBackgroundResource(R.color.black);
			windowParams.flags|= WindowManager.LayoutParams.FLAG_FULLSCREEN;

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.hide(mCallFragment);
			fragmentTransaction.hide(hudFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}else{
			windowParams.screenBrightness = this.lastSeenBrightness;
			videoView.setBackgroundResource(R.color.white);

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.show(mCallFragment);
			fragmentTransaction.show(hudFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
		getWindow().setAttributes(windowParams);
	}

	/**
	 * The flag is static, so it reports on whichever instance last set it.
	 */
	public static boolean isRunning() {
		return activityRunning;
	}

    private static boolean activityRunning;
	AppRTCProximitySensor proximitySensor = null;
    private float lastSeenBrightness;

    @Override
	public void finish() {
		if(mPostFinishAction!=null){
			mPostFinishAction.execute();
		}
        new CallNotificationBuilder().hide(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
	}

	/**
	 * Gathers the SIP-to-SIP parties on the current calls plus the user, then creates a group chat
	 * titled with the user's name and its JSON member list. External GSM calls are left out of it.
	 * Nothing happens after disconnect.
	 */
	final void performTransferingOnConference() {
		if (appRtcClient == null) {
			Log.w(TAG, "PerformTransferingOnConference after disconnected call");
			return;
		}
		IMyProfile profilePerson = MyProfileProvider.getProfile();
		String myDisplayName = profilePerson.getFirstName() + " " + profilePerson.getLastName();
		Collection<GroupChatMemberData> members = getSipToSipMembers(appRtcClient.getCallsUri());
		members.add(GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(), myDisplayName, ""));
		GcCreateAction action = new GcCreateAction(getString(R.string.conference_title,myDisplayName), GroupChatNotificationEventData.
				buildJSonMembers(members).toString());
        new CreateGroupChatTask(this, this, myDisplayName, members).execute(action);
	}

    /**
     * The list is sized for every call but keeps only non-external URIs, using each one's user and
     * display name.
     */
    private Collection<GroupChatMemberData> getSipToSipMembers(List<SipUri> callsUri) {
        List<GroupChatMemberData> data = new ArrayList<>(callsUri.size());
        for(SipUri uri:callsUri){
            if(!uri.isExternal()){
                data.add(GroupChatMemberData.newInstance(uri.getUser(), uri.getDisplayName(), ""));
            }
        }
        return data;
    }

	/**
	 * Refuses through noAllowedCalls and returns null when signaling does not allow the call.
	 * Without a given contact, one is looked up by display name, or by user when the name is
	 * empty. A user such as 8888100 starts with the prefix and so becomes a ConferenceCall. Every
	 * call created is registered with signaling.
	 */
	final ISipCall createCall(int callId, SipUri remoteUri, Contact contact, int callType, boolean video) {
		SipCall call;
		if (appRtcClient.isCallAllowed(callId, callType)) {
			Contact callContact;
			if (contact == null) {
				final String displayName = remoteUri.getDisplayName();
				final String who = TextUtils.isEmpty(displayName) ? remoteUri.getUser() : displayName;
				callContact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(who, false);
			} else {
				callContact = contact;
			}
			// Numbers starting with "88881" are conference rooms
			if (remoteUri.getUser().startsWith("88881")) {
				call = new ConferenceCall(callId, remoteUri, callContact, callType, video);
			} else {
				call = new SipCall(callId, remoteUri, callContact, callType, video);
			}
			appRtcClient.createCall(call);
		} else {
			noAllowedCalls();
			call = null;
		}
		return call;
	}

	/**
	 * Push calls skip the isCallAllowed check and always become a parked type 2 call that carries
	 * the push header. The contact is looked up like in createCall.
	 */
	private ISipCall createPushCall(int callId, SipUri remoteUri, boolean video, String pushHeader) {
		final String displayName = remoteUri.getDisplayName();
		final String who = TextUtils.isEmpty(displayName) ? remoteUri.getUser() : displayName;
		Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(who, false);
		// 2: incoming push call
		ParkingSipCall call = new ParkingSipCall(remoteUri, contact, 2, pushHeader, video);
		appRtcClient.createCall(call);
		return call;
	}

}
