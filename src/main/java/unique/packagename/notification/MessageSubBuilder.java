/*
 * Hooks for one-to-one messages. The title is the sender's name and the text is the message
 * content, and inbox lines add the sender's name only when several threads share the notification.
 * The tap and image intents open MessagesFragmentActivity for the event's remote SIP URI.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;

import com.jalvatra.contacts.Contact;

import java.util.Set;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.MessagesFragmentActivity;

class MessageSubBuilder extends TypedMessageSubBuilder {
    @Override
    public String getContentTitle(Context context, EventData event, IContactsDAO repository) {
        return getDisplayName(event, repository);
    }

    /**
     * Name fallback order: matched contact name, then thread name, then the event's own display
     * name.
     */
    private String getDisplayName(EventData event, IContactsDAO repository) {
        String displayName;
        Contact contact = repository.fetchByEvent(event, false);
        if (contact != null) {
            displayName = contact.getDisplayName();
        } else if (event.getThread() != null) {
            displayName = event.getThread().getName();
        } else {
            displayName = event.getDisplayName();
        }
        return displayName;
    }

    @Override
    public String getContentText(Context context, EventData event, IContactsDAO repository) {
        return getContent(context, event);
    }

    @Override
    public String getMessageDetails(Context context, EventData event, Set<Pair<String, Integer>> threadSet, IContactsDAO repository) {
        // With one thread the title already names the sender, so the line is just the content.
        // With two or more threads it becomes "name: content".
        String subjectMessage = threadSet.size() > 1 ? getDisplayName(event, repository) + ": " : "";
        return subjectMessage + getContent(context, event);
    }

    @Override
    public PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData event) {
        Intent viewIntent = new Intent(context, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(viewIntent, event);
        Intent threadIntent = MessagesFragmentActivity.newInstance(context, event.getRemoteSipUri(), null);

        // Stacks the conversation under the image viewer, so Back returns to the chat. Request
        // code 12 with FLAG_CANCEL_CURRENT replaces any earlier image intent.
        return TaskStackBuilder.create(context)
                .addNextIntent(threadIntent)
                .addNextIntent(viewIntent)
                .getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadsSet, EventData event) {
        PendingIntent pendingIntent;
        Intent intent = MessagesFragmentActivity.newInstance(context, event.getRemoteSipUri(), null);

        // While a call activity is running, a plain activity intent without a parent stack is
        // used. Otherwise the task stack includes MessagesFragmentActivity's declared parents.
        if (CallActivity.isRunning())
            pendingIntent = PendingIntent.getActivity(context, (int) event.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        else {
            TaskStackBuilder builder = TaskStackBuilder.create(context);
            builder.addParentStack(MessagesFragmentActivity.class);
            builder.addNextIntent(intent);

            // The request code is the event id cast to int, so intents for different events don't
            // overwrite each other's extras.
            pendingIntent = builder.getPendingIntent((int) event.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
}
