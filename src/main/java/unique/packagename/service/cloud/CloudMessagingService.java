/*
 * Handles incoming cloud push messages by dispatching on the type value in the message's data map.
 * Every push first starts the events and notification services. An incoming-call push registers
 * the app from the push and opens the call screen with a SIP URI built from the caller fields. A
 * missed-call push broadcasts a cancel action, and any other type starts event sync. The only
 * shared state read here is the application settings, for the SIP server host.
 */
package unique.packagename.service.cloud;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.sip.SipUri;

import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.SipNumberConverter;

public class CloudMessagingService extends FirebaseMessagingService {
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY = "message";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY = "id";
    private static final String PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY = "os";
    private static final String PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY = "type";
    /**
     * Its value alone selects the branch taken in handlePushEvent.
     */
    private static final String PUSH_NOTIFICATION_TYPE_KEY = "key";

    private static final String PUSH_NOTIFICATION_CALLER_KEY = "caller";
    private static final String PUSH_NOTIFICATION_CALLER_LOGIN_KEY = "cl";
    private static final String PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY = "cdn";

    private static final String PUSH_NOTIFICATION_EXTRA_GC_TYPE = "m";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_ID = "gid";

    /**
     * Its value is forwarded unchanged to the call screen under the calling.push.header extra, or
     * as null when absent.
     */
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY = "ci";
    /**
     * Compared with the video tag to set the EXTRA_CALL_VIDEO flag.
     */
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY = "ct";

    private static final String TAG = "CloudMessagingService";

    public CloudMessagingService () {
    }

    /**
     * Only the data map is handed on; any notification payload on the message is not read here.
     */
    public void onMessageReceived (RemoteMessage message) {
        handlePushMessage(message.getData());
    }

    private void handlePushMessage (Map<String, String> pushData) {
        printMapToLogs(pushData);
        handlePushEvent(pushData);
    }

    private void printMapToLogs (Map<String, String> pushData) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry: pushData.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
        }
        StringBuilder temp = new StringBuilder()
                .append("print incoming push |")
                .append(sb.toString());
    }

    /**
     * Both services are started before branching, so they run whatever the push type. Example: a
     * type of "ic" takes the first branch and "mc" the second, while a missing type gives null,
     * fails both checks and falls through to event sync.
     */
    public void handlePushEvent (Map<String, String> pushData) {
        startService(new Intent(getApplicationContext(), EventsService.class));
        startService(new Intent(getApplicationContext(), NotificationService.class));

        final String pushType = pushData.get(PUSH_NOTIFICATION_TYPE_KEY);
        if (CallInfoPushNotification.isIncomingCallInfo(pushType)) {
            VippieApplication.registerFromPushNotification();
            handleIncomingCallPushMessage(pushData);
        } else if (CallInfoPushNotification.isMissedCallInfo(pushType)) {
            handleMissedCallPushMessage();
        } else {
            // Any type other than the two call tags, including no type at all, triggers an event
            // sync.
            startService(new Intent(getApplicationContext(), EventsSyncService.class));
        }
    }

    private void handleIncomingCallPushMessage (Map<String, String> pushData) {
        final String pushCallInfoReplace = pushData.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY);
        final SipUri callUri = prepareSipUriFromPushIntent(pushData);
        final boolean isVideoCall = CallInfoPushNotification.isVideoCallType(pushData.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY));
        final Intent intent = new Intent(getApplicationContext(), CallActivity.getClassInstance());
        // NEW_TASK is needed because the activity is started from a service, not an activity
        // context. CLEAR_TOP clears anything above an existing call screen in the task, and
        // NO_ANIMATION skips the transition.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // These extra keys are literal strings, so the call screen must read exactly the same
        // literals.
        intent.putExtra("EXTRA_CALL_URI", callUri);
        intent.putExtra("EXTRA_CALL_TYPE", 2);
        intent.putExtra("calling.push.header", pushCallInfoReplace);
        intent.putExtra("EXTRA_CALL_VIDEO", isVideoCall);
        startActivity(intent);
    }

    private void handleMissedCallPushMessage () {
        // The broadcast is a fixed action with no extras, so receivers cannot tell which call was
        // cancelled.
        sendBroadcast(new Intent("push.on_call_canceled"));
    }

    /**
     * Builds the caller URI from four arguments: the login as the first, the configured SIP
     * server, the possibly prefixed display name, and an empty string as the last.
     */
    private SipUri prepareSipUriFromPushIntent (final Map<String, String> pushData) {
        final String loginName = pushData.get(PUSH_NOTIFICATION_CALLER_LOGIN_KEY);
        String callerDispName = pushData.get(PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY);
        // If SipNumberConverter judges the display name external, a leading plus is added once.
        // For example, 48123 becomes +48123, while +48123 stays unchanged.
        if (SipNumberConverter.isExternal(callerDispName)) {
            if (!callerDispName.startsWith("+")) {
                callerDispName = "+" + callerDispName;
            }
        }
        // The host is read from the current settings, so the URI points at whichever server is
        // configured when the push arrives.
        final String sipServer = VippieApplication.getSettings().getSipServer();
        final SipUri callUri = new SipUri(loginName, sipServer, callerDispName, "");
        final String callUriInfo = String.format("call push info address:%s callerDispName:%s uri:%s",
                loginName, callerDispName, callUri);
        return callUri;
    }
}
