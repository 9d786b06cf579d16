/*
 * Runs in the background and keeps the missed-call, message and voicemail notifications in step
 * with event rows flagged as new. Content observers and the fire action both post one delayed
 * message to a handler on a private background thread. Repeated triggers within 500 ms therefore
 * collapse into one run of fireNotification. Each run re-reads every new row, sorts the rows into
 * the three builders, and posts or cancels their notifications. It then broadcasts the counts,
 * plays sound and vibration only when messages plus voicemails grew, and sets the launcher badge.
 * The builders outlive a run, so the previous counts stay available for that comparison.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.Vibrator;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.Call;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.EventsContract.GroupChat;
import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.EventsContract.VoiceMail;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;

/**
 * Service which fires notifications of unseen missed calls, messages and
 * voicemails
 */
public class NotificationService extends Service {
    /**
     * Also names the background HandlerThread.
     */
    static final String TAG = "NotificationService";
    /*
     * Action which schedules firing of notifications.
     */
    private static final String FIRE_NOTIFICATION_ACTION = "com.jalvatra.vippie2.notification.fire";

    public static final String VOICEMAIL_NOTIFICATION_ACTION = "com.jalvatra.vippie2notification.voicemail";

    /* Count of new unseen missed calls + new unseen voicemails */
    public static final String MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION = "com.jalvatra.vippie2.notification.missCall_and_voicemails";

    /* Count of new unseen messages */
    public static final String MESSAGE_NOTIFICATION_ACTION = "com.jalvatra.vippie2.notification.message";

    public static final String EXTRA_COUNT = "count";

    /**
     * Each builder posts under its own id, so posting or cancelling one notification never touches
     * another.
     */
    public static final int MESSAGE_ID_NOTIFICATION = 12;

    public static final int MISS_CALL_ID_NOTIFICATION = 11;
    
    public static final int VOICEMAIL_ID_NOTIFICATION = 13;

    public static final int CALL_ID_NOTIFICATION = 14;

    /**
     * Debounce delay in milliseconds. Any trigger that arrives while a run is pending restarts
     * this delay.
     */
    private static final int MSG_NOTIFY_DELAY = 500;
    private static final int MSG_NOTIFY = 1;

    /**
     * The keys 1, 2 and 3 match the event type codes that fireNotification tests for calls,
     * voicemails and messages.
     */
    static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
    static {
        sEventsMap.put(1, new CallEventEntry());
        sEventsMap.put(2, new VoicemailEventEntry());
        sEventsMap.put(3,
                new MessageAggregateEventEntry());
    }

    /**
     * Copies the map values once, at class initialisation, in the map's insertion order: calls,
     * voicemails, messages.
     */
    static final List<EventEntry> sEventsList = new ArrayList<EventEntry>(
            sEventsMap.values());

    private NotificationManager mNotificationManager;
    private OnDataChangedObserver mObserver;

    private MessageNotificationBuilder mMessageBuilder;
    private MissCallNotificationBuilder mMissCallBuilder;
    private VoiceMailNotificationBuilder mVoicemailBuilder;

    ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // The queries and notification work in fireNotification run on this thread's looper, away
        // from the main thread, until onDestroy quits it.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(this, thread.getLooper());

        // Passing mServiceHandler makes the observer's onChange run on the background thread.
        // notifyForDescendants is true, so a change to any child URI, such as a single row, also
        // triggers a refresh.
        mObserver = new OnDataChangedObserver(this, mServiceHandler);
        getContentResolver().registerContentObserver(Message.CONTENT_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(Call.CONTENT_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(
                VoiceMail.CONTENT_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(
                Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, true, mObserver);
        getContentResolver().registerContentObserver(
                GroupChat.CONTENT_URI, true,
                mObserver);


        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mMessageBuilder = new MessageNotificationBuilder(this,
                mNotificationManager);
        mMissCallBuilder = new MissCallNotificationBuilder(this,
                mNotificationManager);
        mVoicemailBuilder = new VoiceMailNotificationBuilder(this, mNotificationManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A single unregister call detaches the observer from all five URIs it was registered on.
        getContentResolver().unregisterContentObserver(mObserver);
        
        // Drops any pending refresh before the looper stops, so fireNotification does not run for
        // a destroyed service.
        mServiceHandler.removeMessages(MSG_NOTIFY);
        mServiceHandler.getLooper().quit();
        mServiceHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the fire action schedules a refresh. A null intent, as on a sticky restart, or any
        // other action just keeps the service and its observers running.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {

            switch (intent.getAction()) {
            case FIRE_NOTIFICATION_ACTION:
                // Removing the message first keeps at most one refresh queued, the same debounce
                // the observer uses.
                mServiceHandler.removeMessages(MSG_NOTIFY);
                mServiceHandler.sendEmptyMessageDelayed(MSG_NOTIFY,
                        MSG_NOTIFY_DELAY);
                break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starting service but without notification fired
     */

    public static void startService(Context context) {
        // Starts the service without an action, so nothing fires until an observed URI changes.
        context.startService(new Intent(context, NotificationService.class));
    }
    
    /*
     * Stop service
     */
    
    public static void stopService(Context context) {
        context.stopService(new Intent(context, NotificationService.class));
    }

    public static void startServiceAndFireNotifications(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(FIRE_NOTIFICATION_ACTION);
        context.startService(intent);
    }

    /**
     * Runs on the handler thread and rebuilds all three notifications from scratch on each call.
     */
    final void fireNotification() {
        Cursor cursor = getContentResolver().query(
                DataColumns.CONTENT_JOIN_URI, DataColumns.JOINED_PROJECTION,
                "new > 0", null,
                null);
        boolean newMessages;
        // Read before clear(), this total of messages plus voicemails is the baseline for deciding
        // whether to alert. Missed calls are left out, so they never trigger a sound here.
        int oldCount = mMessageBuilder.count() + mVoicemailBuilder.count();
        
        // Clearing means that rows no longer flagged as new drop out of the builders, which lets
        // notifyEvent cancel stale notifications.
        mMessageBuilder.clear();
        mVoicemailBuilder.clear();
        mMissCallBuilder.clear();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                IEventFactory factory = EventFactoryProvider
                        .getFactoryByType(
                                cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX),
                                cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));

                // A row whose type and subtype pair has no factory is logged and skipped, so it
                // counts toward nothing.
                if (factory == null) {
                    Log.w(TAG,
                            "Cannot found factory for type:"
                                    + cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX)
                                    + " and subtype:"
                                    + cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
                    continue;
                }

                // This generic EventData is used only to read the type, direction and subtype.
                // Each builder receives the factory-specific object instead.
                EventData event = new EventData(cursor);
                // Calls reach the missed-call builder only with direction 2, and messages reach
                // the message builder only with direction 1. Voicemails of any direction are
                // added.
                if (1 == event.getType()) {
                    // call
                    if (2 == event.getDirection()) {
                        mMissCallBuilder.addEvent(factory.newData(cursor));
                    }
                } else if (3 == event.getType()) {
                    // message
                    if (1 == event.getDirection()) {
                        mMessageBuilder.addEvent(factory.newData(cursor));
                    }
                } else if (2 == event.getType()) {
                    // voicemail
                    mVoicemailBuilder.addEvent(factory.newData(cursor));
				} else if(4 == event.getType()) {
					// group chat notification
					SubType ev = SubType.fromSubtype(event.getSubtype());
					// Of the recognised group-notification subtypes, only NEW_GROUP is counted as
					// a message. A subtype that SubType cannot map is still counted as a message.
					if (ev != null) {
						switch (ev) {
						case NEW_GROUP:
							mMessageBuilder.addEvent(factory.newData(cursor));
							break;
						default:
							break;
						}
					} else {
						mMessageBuilder.addEvent(factory.newData(cursor));
					}
				}
            }
            cursor.close();
        }
        // True only on growth. For example, 2 before and 3 now alerts, while 3 before and 3 or 1
        // now stays silent.
        newMessages = (mMessageBuilder.count() + mVoicemailBuilder.count()) > oldCount;
        // Each builder posts its notification when it holds events and cancels it otherwise.
        mMissCallBuilder.notifyEvent();
        mMessageBuilder.notifyEvent();
        mVoicemailBuilder.notifyEvent();

        Intent intent = new Intent(MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION);
        // The first broadcast carries missed calls plus voicemails. The second carries the message
        // builder's badge count, which may differ from its count().
        int all = mMissCallBuilder.count() + mVoicemailBuilder.count();
        intent.putExtra(EXTRA_COUNT, all);
        sendBroadcast(intent);

        intent = new Intent(MESSAGE_NOTIFICATION_ACTION);
        all = mMessageBuilder.getEventsCountForBadge();
        intent.putExtra(EXTRA_COUNT, all);
        sendBroadcast(intent);

        if (newMessages){ 

            // Each thread is a pair of an address and a type. The set union merges threads that
            // both builders share.
            Set<Pair<String, Integer>> threadsAll = new HashSet<Pair<String, Integer>>(mMessageBuilder.getThreadsSet());
            threadsAll.addAll(mVoicemailBuilder.getThreadsSet());

            // With several threads, the default sound is used. It follows the last message added,
            // which is the last in cursor order, unless that sender's policy mutes it. Without
            // messages, it follows the type of an arbitrary voicemail thread, because HashSet
            // order is not defined.
            if(threadsAll.size() > 1) {
                if(mMessageBuilder.count() > 0) {
                    EventData ev = mMessageBuilder.getEvents().get(mMessageBuilder.getEvents().size() - 1);
                    Policy policy = new PoliciesRepository().fetch(ev.getNumber(), Policy.EVENT_TYPE_MAP.get(ev.getType()));
                    if(!policy.isMuteEnabledAndValidate())
                        playDefaultNotification(ev.getType());
                } else {
                    playDefaultNotification(threadsAll.iterator().next().second);
                }
            } else {
                // A single thread uses that thread's own policy, which may mute the alert or
                // choose a custom sound.
                playCustomNotification(threadsAll.iterator().next());
            }
        }
        
        // The badge shows the total of all three builders. Launchers without badge support throw,
        // and that case is ignored.
        try {
            ShortcutBadger.applyCountOrThrow(
                    this, 
                    mMissCallBuilder.count() + mVoicemailBuilder.count()
                            + mMessageBuilder.count());
        } catch (ShortcutBadgeException ex) {
            // This device cannot show native badges.
        }
        
    }
    
    /**
     * Uses the global settings policy for the given type for both the vibration pattern and the
     * ringtone. Unlike the custom path, it never checks a mute setting.
     */
    private void playDefaultNotification(int type) {
        Policy global = new PoliciesRepository().fetch("settings_global", Policy.EVENT_TYPE_MAP.get(type));
        Uri uri = global.getMessageRingtoneUri();
        vibrateNotification(this, global);
        Ringtone ringtone = getRingtoneForUri(uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }
    
    /**
     * Does nothing when the thread's policy has mute enabled. Otherwise the thread's own ringtone
     * and vibration are used if custom notification is on, or the global policy for the same type
     * if it is off.
     */
    private void playCustomNotification(Pair<String, Integer> threads){
        PoliciesRepository pr = new PoliciesRepository();
        Policy local = pr.fetch(
                threads.first , 
                Policy.EVENT_TYPE_MAP.get(threads.second));
        Uri uri;
        
        if(!local.isMuteEnabledAndValidate()) {
            Policy chosenPolicy;
            if (local.enableCustomNotification()) {
                uri = local.getMessageRingtoneUri();
                chosenPolicy = local;
            } else {
                Policy global = pr.fetch(
                        "settings_global", 
                        local.getType());
                uri = global.getMessageRingtoneUri();
                chosenPolicy = global;
            }
            vibrateNotification(this, chosenPolicy);
            Ringtone ringtone = getRingtoneForUri(uri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
    
    public static void vibrateNotification(Context context, Policy chosenPolicy) {
        knockOneTime(context, chosenPolicy.getMessageVibrateType().getVibrationTime());
    }
    
    /**
     * A repeat index of -1 plays the pattern once. The vibration is skipped only in silent ringer
     * mode, so vibrate mode still vibrates.
     */
    public static void knockOneTime(Context context, long[] vibrationSequence) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && isKnockingAllowed(context)) {
            v.vibrate(vibrationSequence, -1);
        }
    }
    
    public static boolean isKnockingAllowed(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }
    
    /**
     * Falls back to the system default notification sound when the URI yields no ringtone, for
     * example when it is null or unresolvable. The result may still be null.
     */
    private Ringtone getRingtoneForUri(Uri uri) {
        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
        
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        
        return ringtone;
    }
}
