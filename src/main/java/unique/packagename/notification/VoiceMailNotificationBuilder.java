/*
 * Builds the one voicemail notification from the voicemail events that NotificationService adds to
 * the inherited event list. It mirrors the missed-call builder except for the icon, strings, tab
 * argument and notification id. notifyEvent posts or cancels it under VOICEMAIL_ID_NOTIFICATION,
 * so each refresh replaces the previous one.
 */
package unique.packagename.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.jalvatra.vippie2.R;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.events.data.EventData;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity.Tabs;

public class VoiceMailNotificationBuilder extends EventNotificationBuilder {
    
    public VoiceMailNotificationBuilder(Context context,
            NotificationManager notificationManager) {
        super(context, notificationManager);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_stat_chat;
    }

    @Override
    String getContentTitle() {
        // Exactly one event reuses the "ticked" string as the title. Any other size formats the
        // plural string with count().
        return getEvents().size() == 1 ? mContext.getString(R.string.voicemail_notification_ticked) : mContext.getString(R.string.voicemail_notification_text, count());
    }

    @Override
    String getContentText() {
        String result = "";
        
        // Several threads give a comma-separated list of distinct sender names in event order. For
        // example, events from X, Y and X give "X, Y". No threads leave the text empty.
        if (mThreadsSet.size() > 1) {
            StringBuilder sb = new StringBuilder();
            // Remembers names already written, so repeat senders are not listed twice.
            Set<String> temp = new HashSet<>();
            
            for (EventData event : getEvents()) {
                String displayName = getDisplayName(event);
                
                if (!temp.contains(displayName)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    
                    sb.append(displayName);
                    temp.add(displayName);
                }
            }
            result = sb.toString();
        } else if (mThreadsSet.size() == 1) {
            // One thread means one sender, so the first event's name is used.
            result = getDisplayName(getEvents().get(0));
        }
        
        return result;
    }

    @Override
    NotificationCompat.Style getInboxStyle() {
        return null;
    }

    @Override
    List<NotificationCompat.Action> getActions() {
        return null;
    }
    
    /**
     * Builds "name ticked-text (time)" and makes only the leading name bold, by spanning from 0 to
     * the name's length.
     */
    private Spannable getCallDetail(EventData event) {
        String displayName = getDisplayName(event);
        String content = displayName + " " + mContext.getString(R.string.voicemail_notification_ticked) + " (" + DF.format(new Date(event.getTimestamp())) + ")";
        
        Spannable spann = new SpannableString(content);
        spann.setSpan(new StyleSpan(Typeface.BOLD), 0, displayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return spann;
    }

    @Override
    PendingIntent getContentIntent() {
        // Opens the calls-log tab with the extra argument 0, where missed calls pass 3. CLEAR_TOP
        // brings an existing instance of the activity forward.
        final Intent notificationIntent = TabsFragmentActivity.newInstance(
                mContext,
                Tabs.TAB_CALLSLOG,
                0);
        notificationIntent
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and FLAG_UPDATE_CURRENT make an existing matching PendingIntent get this
        // intent's extras instead of a duplicate.
        return PendingIntent.getActivity(
                mContext, 
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    void notifyEvent() {
        // When no voicemails remain new, the notification is cancelled rather than left showing
        // old data.
        if (count() > 0) {
            mNotificationManager.notify(
                    NotificationService.VOICEMAIL_ID_NOTIFICATION, 
                    build());
        } else {
            mNotificationManager.cancel(NotificationService.VOICEMAIL_ID_NOTIFICATION);
        }        
    }
}
