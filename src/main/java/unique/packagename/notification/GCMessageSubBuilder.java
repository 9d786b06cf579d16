/*
 * Group chat version of the per-type message hooks. The title is the group subject, falling back
 * to a generic new-group-chat string. Text and inbox lines put the sender name before the content,
 * and group system subtypes are described by GroupChatUtils instead. The tap and image intents
 * open GroupChatActivity for the event's number.
 */
package unique.packagename.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.util.Locale;
import java.util.Set;

import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract.GroupChatNotification;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;

class GCMessageSubBuilder extends TypedMessageSubBuilder {
	@Override
	public String getContentTitle(Context context, EventData event, IContactsDAO contactsRepository) {
		return getGroupChatSubject(event, context);
	}

	@Override
	public String getContentText(Context context, EventData event, IContactsDAO contactsRepository) {
		// The sender name comes from the contact, then the thread name, then the event's own
		// display name.
		String name = getContactNameForGcParticipants(event, contactsRepository);
		// A subtype known to GroupChatNotification.SubType gets its own description instead of the
		// "name: content" form.
		if (GroupChatNotification.SubType.fromSubtype(event.getSubtype()) != null) {
			return GroupChatUtils.getNotificationDescription(context, event, name);
		}
		return name + ": " + getContent(context, event);
	}

	private String getContactNameForGcParticipants(EventData event, IContactsDAO contactsRepository) {
		Contact contact = contactsRepository.fetchByEvent(event, false);
		String displayName;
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
	public String getMessageDetails(Context context, EventData event, Set<Pair<String, Integer>> threadSet, IContactsDAO contactsRepository) {
		String name = getContactNameForGcParticipants(event, contactsRepository);
		if (GroupChatNotification.SubType.fromSubtype(event.getSubtype()) != null) {
			return GroupChatUtils.getNotificationDescription(context, event, name);
		} else {
			String subjectMessage;
			// With one thread the line is "name: content". With several threads the group subject
			// is added, giving "name @ subject: content", so lines from different groups can be
			// told apart.
			if (threadSet.size() == 1) {
				subjectMessage = name + ": ";
			} else {
				subjectMessage = String.format(Locale.US, "%s @ %s: ", name, getGroupChatSubject(event, context));
			}
			subjectMessage += getContent(context, event);
			return subjectMessage;
		}
	}

	@Override
	public PendingIntent getImageViewPendingIntent(Context context, ImageAttachmentEventData event) {
		Intent imageIntent = new Intent(context, AttachmentViewerActivity.class);
		AttachmentViewerActivity.addExtraDataToIntent(imageIntent, event);
		Intent threadIntent = GroupChatActivity.newInstance(context, event.getNumber());

		// The back stack is the chat first and then the viewer, so Back from the viewer lands in
		// the group chat. Request code 12 with FLAG_CANCEL_CURRENT replaces any earlier image
		// intent.
		return TaskStackBuilder.create(context)
				.addNextIntent(threadIntent)
				.addNextIntent(imageIntent)
				.getPendingIntent(12, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private String getGroupChatSubject(EventData event, Context context) {
		// Looks the group up by the event number. A missing group or an empty subject falls back
		// to the generic string.
		GroupChatThreadData threadData = GroupEntityImpl.getInstance().fetchGroup(context, event.getNumber());

		if (threadData != null && !TextUtils.isEmpty(threadData.getSubject())) return threadData.getSubject();

		return context.getString(R.string.push_notyfication_new_gc);
	}

	@Override
	public PendingIntent getContentIntent(Context context, Set<Pair<String, Integer>> threadsSet, EventData lastEvent) {
		Intent intent = GroupChatActivity.newInstance(context, lastEvent.getNumber());
		TaskStackBuilder builder = TaskStackBuilder.create(context);
		builder.addParentStack(GroupChatActivity.class);
		builder.addNextIntent(intent);
		// The request code is the last event's id cast to int, so each newest event gets its own
		// intent; for example, id 5 gives request code 5. FLAG_UPDATE_CURRENT refreshes an intent
		// that already has that code.
		return builder.getPendingIntent((int) lastEvent.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
