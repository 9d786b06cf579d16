/*
 * Classifies values from a push payload. A type value is matched against fixed short tags to tell
 * an incoming-call push from a missed-call push, and a call-type value is matched against the
 * video tag. Each check calls tag.equals(value), so a null or unknown value yields false instead
 * of throwing.
 */
package unique.packagename.service.cloud;

class CallInfoPushNotification {
    final private static int ID = 10;

    final private static String INCOMING_CALL_TAG = "ic";
    final private static String MISSED_CALL_TAG = "mc";
    final private static String CALL_TYPE_VIDEO_TAG = "v";

    final private static String TAG_SPLITTER = "~~";
    final private static String NOTIFICATION_TAGS = MISSED_CALL_TAG + TAG_SPLITTER + INCOMING_CALL_TAG;

    private CallInfoPushNotification () {

    }

    static boolean isIncomingCallInfo (final String pushType) {
        if (INCOMING_CALL_TAG.equals(pushType)) {
            return true;
        } else if (MISSED_CALL_TAG.equals(pushType)) {
            return false;
        }
        return false;
    }

    /**
     * No value passes both this check and the incoming one, because the two tags differ.
     */
    static boolean isMissedCallInfo (final String pushType) {
        if (MISSED_CALL_TAG.equals(pushType)) {
            return true;
        } else if (INCOMING_CALL_TAG.equals(pushType)) {
            return false;
        }
        return false;
    }

    public static boolean isVideoCallType (String callTypePushParameter) {
        if (CALL_TYPE_VIDEO_TAG.equals(callTypePushParameter)) {
            return true;
        }
        return false;
    }
}
