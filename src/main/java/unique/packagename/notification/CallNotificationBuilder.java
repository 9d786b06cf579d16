/*
 * Builds, posts and removes the ongoing notification for one SIP call, always under notification
 * id 14. show calls build, which fills in several parts: a title from the call URI's display name,
 * a fixed "call in progress" text, and a large icon from the matching contact's photo or a bundled
 * fallback image. It also sets an ongoing flag and a tap intent that reopens the call activity.
 * hide cancels the same id 14, so show and hide must keep using the same number. getDisplayName
 * resolves an event's number to a contact name, or to the raw number when no contact matches.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;

/**
 * Class to display the "Call in Progress" notification. Tapping it
 * opens the call activity.
 */
public class CallNotificationBuilder {
    /**
     * A non-empty display name is passed through VippieApplication.getDisplayName. An empty one
     * keeps the title as that empty value, unless the URI user starts with "950msg". For example,
     * an empty display name with user "950msg1" gives the voicemail title.
     */
    private String getContentTitle(Context context, ISipCall call) {
        //get the display name first from the call uri
        String displayName = call.getUri().getDisplayName();
        String strNotificationTitle = displayName;
        if (TextUtils.isEmpty(displayName)) {
            //without a display name, voicemail calls get the voicemail title
            String userName = call.getUri().getUser();
            // Only reached when the display name is empty, and it requires getUser() to be
            // non-null here.
            if (userName.startsWith("950msg")) {
                strNotificationTitle = context.getString(R.string.voicemail_notification_title);
            }
        } else {
            displayName = VippieApplication.getDisplayName(displayName);
            strNotificationTitle = displayName;
        }

        return strNotificationTitle;
    }

    private String getContentText(Context context) {
        // The app name is the format argument of the call-in-progress string resource.
        return context.getString(R.string.call_in_progress_notification, context.getString(R.string.app_name));
    }

    private PendingIntent getContentIntent(Context context) {
        final Intent intent = new Intent(context, CallActivity.getClassInstance());
        // The boolean extra marks this launch as coming from the notification.
        intent.putExtra("calling.launch.from.notification", true);

        // The fixed request code 0 with FLAG_UPDATE_CURRENT means every build reuses one
        // PendingIntent and only refreshes its extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public void show(Context context, ISipCall call) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the same id replaces any call notification already shown instead of
        // adding a second one.
        notificationManager.notify(14, build(context, call));
    }

    public void hide(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(14);
    }

    public Notification build(Context context, ISipCall call) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(getContentTitle(context, call));
        builder.setContentText(getContentText(context));
        builder.setSmallIcon(R.drawable.ic_call_in_progress);
        builder.setTicker(context.getText(R.string.ongoing_call_ticked));
        builder.setLargeIcon(getLargeIcon(context, call));
        // Ongoing, so the user cannot swipe it away; it stays until hide cancels id 14.
        builder.setOngoing(true);
        builder.setContentIntent(getContentIntent(context));

        return builder.build();
    }

    /**
     * Looks up a contact by the user part of the call URI. If there is no contact, or the contact
     * has no photo, it decodes the bundled unknown-caller image instead.
     */
    protected Bitmap getLargeIcon(Context context, ISipCall call) {
        Bitmap result = null;
        final IContactsDAO repository = ContactsDAOProvider.getProvider();
        final Contact contact = repository.fetchByPhoneNumber(call.getUri().getUser(), false);

        if (contact != null) {
            result = VippieApplication.getContactsRepository().getContactPhoto(contact, null);
        }

        if (result == null) {
            result = BitmapFactory.decodeResource(context.getResources(), R.drawable.calling_unknown_image);
        }

        return result;
    }

    /**
     * Returns the matched contact's display name, or the event's raw number when the lookup finds
     * no contact.
     */
    protected String getDisplayName(EventData event) {
        String result = null;
        IContactsDAO repository = ContactsDAOProvider.getProvider();
        Contact contact = repository.fetchByPhoneNumber(event.getNumber(), false);
        if (contact != null) {
            result = contact.getDisplayName();
        } else {
            result = event.getNumber();
        }
        return result;
    }
}
