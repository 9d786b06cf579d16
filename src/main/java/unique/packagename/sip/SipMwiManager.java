/*
 * Tracks the voicemail count from message-waiting broadcasts and starts the events sync service
 * whenever the first reported number grows. open registers the receiver only when voicemail is
 * enabled in settings. close resets the count and unregisters, and only logs if the receiver was
 * never registered. The count lives in a single field that each notification overwrites.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.events.sync.EventsSyncService;

public class SipMwiManager {

    private final static String TAG="SipMwiManager";
    /**
     * Captures the two numbers, for example 2 and 5 from "Voice-Message: 2/5"; only the first one
     * is used.
     */
    private final static String VOICE_MESSAGE_REGEX = "Voice-Message: ([0-9]+)/([0-9]+)";
    private final static Pattern VOICE_MESSAGE_PATTERN = Pattern.compile(VOICE_MESSAGE_REGEX);

    private int mVoiceMessagesCount;
    private BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMwiNotify(intent.getStringExtra("EXTRA_MESSAGE_BODY"), context);
        }
    };


    /**
     * Open the component.
     */
    protected void open(Context ctxt) {
        if (VippieApplication.getSettings().getVoicemailEnabled()) {
            ctxt.registerReceiver(mMwiReceiver, new IntentFilter("com.jalvatra.vippie2.MWI"));
        }
    }

    /**
     * Close the component
     */
    protected void close(Context ctxt) {
        // Reset so that the first notification after reopening starts a sync if it reports any
        // messages.
        mVoiceMessagesCount = 0;
        try {
            ctxt.unregisterReceiver(mMwiReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Cannot unregister receiver" + e);
        }
    }

    /**
     * Syncs only on growth: going from 1 to 3 starts the sync, while going from 3 to 1 only stores
     * 1. A body without the header changes nothing.
     */
    protected void onMwiNotify(String body, Context ctxt) {

        Pair<Integer, Integer> vm = parseVoicemails(body);
        if (vm != null) {
            if (vm.first > mVoiceMessagesCount) {
                EventsSyncService.startService(ctxt);
            }
            mVoiceMessagesCount = vm.first;
        }
    }

    /**
     * Returns null when no header matches; digits beyond int range make Integer.valueOf throw
     * NumberFormatException.
     */
    private Pair<Integer, Integer> parseVoicemails(String msgBody) {

        Matcher matcher = VOICE_MESSAGE_PATTERN.matcher(msgBody);
        if (matcher.find()) {
            int mVoiceMessagesCount = Integer.valueOf(matcher.group(1));
            int mVoiceMessagesAll = Integer.valueOf(matcher.group(2));

            Pair<Integer, Integer> result = new Pair<Integer, Integer>(
                    mVoiceMessagesCount,
                    mVoiceMessagesAll
            );
            return result;
        }

        return null;
    }
}
