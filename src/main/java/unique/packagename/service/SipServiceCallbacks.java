/*
 * Defines only public static final String constants and no behaviour. The INTENT_ values all share
 * one dotted prefix, while each EXTRA_ value equals its own constant name. Code that matches one
 * of these strings should refer to the constant, since changing a value silently breaks any match
 * against the old string.
 */
package unique.packagename.service;

public class SipServiceCallbacks {

    // On Service prepared
    public static final String INTENT_SERVICE_INITED = "com.jalvatra.vippie2.SERVICE_INITED";
    public static final String INTENT_SERVICE_ALREADY_INITED = "com.jalvatra.vippie2.SERVICE_ALREADY_INITED";

    // On Server Response Status change to - OK, Failure, etc.
    public static final String INTENT_REGSTATE_CHANGED = "com.jalvatra.vippie2.REGSTATE_CHANGED";
    /**
     * Unlike the action strings, extra keys carry no namespace prefix, so the same key text could
     * also appear in unrelated intents.
     */
    public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
    public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";

    // On Calling State Change
    public static final String INTENT_CALLSTATE_CHANGED = "com.jalvatra.vippie2.CALLSTATE_CHANGED";
    public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    // Media status changed messaging (video/audio)
    public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "com.jalvatra.vippie2.MEDIASTATE_CHANGED";
    /**
     * This value ends in VIDEOMODE_CHANGED, not a form that mirrors the constant name, so look up
     * the constant rather than guessing the string.
     */
    public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "com.jalvatra.vippie2.VIDEOMODE_CHANGED";

    /**
     * Unlike the other actions, this value repeats the INTENT_ word inside the string itself.
     */
    public static final String INTENT_REMOTE_VIDEO_OFFER = "com.jalvatra.vippie2.INTENT_REMOTE_VIDEO_OFFER";

    public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
    public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";

    public static final String INTENT_SIP_INFO_MSG = "com.jalvatra.vippie2.SIP_INFO_MSG";
    public static final String EXTRA_CONTENT = "EXTRA_CONTENT";
    public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";

    public static final String INTENT_MWI = "com.jalvatra.vippie2.MWI";

    /**
     * The value spells ACOUNTS, which differs from the constant name, so compare against the
     * constant rather than a retyped string.
     */
    public static final String INTENT_SIP_ACCOUNTS_MSG = "com.jalvatra.vippie2.SIP_ACOUNTS_MSG";
    public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";
    public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";

    public static final String INTENT_SIP_PRESENCE = "com.jalvatra.vippie2.SIP_PRESENCE";
    public static final String INTENT_SIP_PRESENCE_NOTIFY = "com.jalvatra.vippie2.SIP_PRESENCE_NOTIFY";
    public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "com.jalvatra.vippie2.SIP_PRESENCE_SUBSCRIPTION_REQUEST";
    /**
     * The plain and _STRING URI keys are distinct, so a value stored under one is not found under
     * the other.
     */
    public static final String EXTRA_URI = "EXTRA_URI";
    public static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";

}
