/*
 * Supplies the per-message-type parts of a message notification. These are the title, text,
 * details, tap intent and image intent, each computed from the event, the contact lookup and the
 * current thread set. Only getContent has shared logic. It picks the preview text from the event's
 * subtype.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.util.Pair;

import java.util.Set;

import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;

abstract class TypedMessageSubBuilder {
    
    protected String getContent(Context context, EventData event) {
        // The default text is EmojiMap's label for the subtype. Any subtype not listed below keeps
        // it unchanged.
        String content = EmojiMap.getContent(context, event.getSubtype());

        switch (event.getSubtype()) {
        // Subtype 0 discards the label and shows the raw data1 value.
        case 0:
            content = event.getData("data1");
            break;
        case 5:
            // Subtype 5 joins the label and data2 with a space. Subtype 6 appends data5 directly
            // with no separator.
            content = content + " " + event.getData("data2");
            break;
        case 6:
            content = content + event.getData("data5");
            break;
        }
        
        return content;
    }

    abstract String getContentTitle(Context context, EventData event, IContactsDAO contactsDAO);
    
    abstract String getContentText(Context context, EventData event, IContactsDAO contactsDAO);
    
    abstract String getMessageDetails(Context context, EventData event, Set<Pair<String, Integer>> threadsSet, IContactsDAO contactsDAO);
    
    abstract PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadsSet, EventData event);
    
    abstract PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData event);
    
}
