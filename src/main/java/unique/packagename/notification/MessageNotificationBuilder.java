/*
 * Message notification for one-to-one (type 3) and group chat (type 4) events, posted under id 12.
 * Type-specific titles, texts, inbox lines and intents come from the TypedMessageSubBuilder
 * registered for the first event's type. The layout depends on two counts, distinct threads and
 * stored events. Several threads give a summary. One thread with one event gives full text, with a
 * big picture for an image. Otherwise the last seven messages appear as inbox lines. notifyEvent
 * posts the built notification, or cancels id 12 when no events remain.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import com.jalvatra.vippie2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity.Tabs;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

class MessageNotificationBuilder extends EventNotificationBuilder {
	/**
	 * Maps an event type to its sub-builder. getSubBuilder returns null for any other type, and
	 * its callers use the result without checking, so only types 3 and 4 can be built.
	 */
	private static final HashMap<Integer, TypedMessageSubBuilder> sSubBuilders = new HashMap<>();
	public static final String THUMB_PREFIX = "thumb_";
	/**
	 * Counts every addEvent call, including events the policy rejects, so it can be larger than
	 * count(). clear resets it to zero.
	 */
	private int eventsCountForBadge = 0;

	static {
		// event type 3: one-to-one messages, event type 4: group chat messages
		sSubBuilders.put(3, new MessageSubBuilder());
		sSubBuilders.put(4, new GCMessageSubBuilder());
	}

	static TypedMessageSubBuilder getSubBuilder(int type) {
		return sSubBuilders.get(type);
	}

	MessageNotificationBuilder(Context context, NotificationManager nm) {
        super(context, nm);
	}

	@Override
	void addEvent(EventData event) {
		super.addEvent(event);
		eventsCountForBadge++;
	}

	@Override
	public void clear() {
		super.clear();
		eventsCountForBadge = 0;
	}

	@Override
	int getSmallIcon() {
		return R.drawable.ic_stat_chat_new;
	}

	@Override
	protected Bitmap getLargeIcon() {
		// Group chats use the group avatar instead of the contact-based icon. This needs at least
		// one stored event.
		if (getEvent().getType() == 4) {
			return getGroupChatPhoto();
		}
		return super.getLargeIcon();
	}

	/**
	 * As in the base icon lookup, it gives no icon unless there is exactly one thread. It tries
	 * the cached URI for this number first, then the local file avatars/<number>.jpg if it exists,
	 * and caches the URI only in that second case. The group's thread name is passed as the
	 * loader's name.
	 */
	private Bitmap getGroupChatPhoto() {
		Bitmap result = null;
		if (mThreadsSet.size() == 1) {
			String groupName = getEvent().getThread() != null ? getEvent().getThread().getName() : null;
			Uri uri = null;
			if (getEvent().getNumber().equals(currentRemotePartyPair.first)) {
				uri = currentRemotePartyPair.second;
			} else if (getAvatarFilePath() != null && new File(getAvatarFilePath()).exists()) {
				uri = Uri.parse(getAvatarFilePath());
                currentRemotePartyPair = new Pair<>(getEvent().getNumber(), uri);
            }
			if (uri != null) {
				result = AppImageLoader.getInstance().loadPhotoSync(uri.toString(), mContext, groupName, true);
			} else {
				result = AppImageLoader.getInstance().loadPhotoSync(null, mContext, groupName, true);
			}
		}
		return result;
	}

	private String getAvatarFilePath() {
		// For example, number "g1" gives the avatars folder path followed by "g1.jpg".
		return StorageUtils.getFolder("avatars/") + getEvent().getNumber() + ".jpg";
	}

	@Override
	String getContentTitle() {
		// With several threads, no single chat can name the notification, so the app name is the
		// title.
		if (mThreadsSet.size() > 1) {
			return mContext.getString(R.string.app_name);
		}

		TypedMessageSubBuilder builder = getSubBuilder(getEvent().getType());
		return builder.getContentTitle(mContext, getEvent(), mContactsRepository);
	}

	@Override
	String getContentText() {
		String contentText;
		if (mThreadsSet.size() > 1) {
			// For example, 5 events across 2 threads passes 5 and 2 to the multi-chat string.
			contentText = mContext.getString(R.string.notifications_new_multi_few_chats, count(), mThreadsSet.size());
		} else if (mThreadsSet.size() == 1 && count() == 1) {
			TypedMessageSubBuilder builder = getSubBuilder(getEvent().getType());
			contentText = builder.getContentText(mContext, getEvent(), mContactsRepository);
		} else {
			contentText = mContext.getString(R.string.notifications_new_multi, count());
		}
		return contentText;
	}

	@Override
	NotificationCompat.Style getInboxStyle() {
		NotificationCompat.Style style;
		// subtype 2: image attachment
		if (mThreadsSet.size() == 1 && count() == 1 && (2 == getEvent().getSubtype())) {
			String path = ((ImageAttachmentEventData) getEvent()).getThumpPath();
			Bitmap bitmap = null;
			if (new File(path).exists()) {
				bitmap = AppImageLoader.getInstance().loadImageSync(path);
			}
			NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle()
					.bigPicture(bitmap)
					.setSummaryText(getMessageDetail(getEvent()));
			style = imageStyle;
		} else {
			NotificationCompat.InboxStyle multiMessagesStyle = new NotificationCompat.InboxStyle();
			int lastEventsCount = 7;
			// Shows at most the last 7 events. With count 10 the loop runs from i = 3 to 9, and
			// with count 4 it starts at 0.
			for (int i = Math.max(count() - lastEventsCount, 0); i < count(); i++) {
				EventData event = getEvents().get(i);
				multiMessagesStyle.addLine(getMessageDetail(event));
			}
			multiMessagesStyle.setSummaryText(getSummaryText());
			style = multiMessagesStyle;
		}
		return style;
	}

	@Override
	protected NotificationCompat.Builder getNotificationBuilder() {
		NotificationCompat.Builder builder = super.getNotificationBuilder();
		// LED lights are set only when a policy supplies a color, blinking 100 ms on and 200 ms
		// off.
		Integer color = getColorFromPolicy();
		if (color != null) {
			builder.setLights(color, 100, 200);
		}
		return builder;
	}

	@Nullable
	private Integer getColorFromPolicy() {
		Integer result = null;
		// Uses the first thread in insertion order, and requires mThreadsSet to be non-empty.
		Pair<String, Integer> eventRemoteMaskAndTypeFromLastEvent = mThreadsSet.iterator().next();
		Policy eventTypePolicy = policiesRepository
                .fetch(eventRemoteMaskAndTypeFromLastEvent.first, Policy.EVENT_TYPE_MAP.get(eventRemoteMaskAndTypeFromLastEvent.second));
		// If the thread's policy enables a custom notification, its own light setting applies.
		// Otherwise the "settings_global" policy of the same type decides.
		if (eventTypePolicy.enableCustomNotification()) {
			if (eventTypePolicy.isEnableMessageLight()) {
				result = eventTypePolicy.getMessageLightColor();
			}
		} else {
			Policy globalPolicy = policiesRepository.fetch("settings_global", eventTypePolicy.getType());
			if (globalPolicy.isEnableMessageLight()) {
				result = globalPolicy.getMessageLightColor();
			}
		}
		return result;
	}

	@Override
	List<NotificationCompat.Action> getActions() {
		List<NotificationCompat.Action> actions = null;
		// The view-image action is added only for a single image message; in every other case it
		// returns null, which adds no actions.
		if (mThreadsSet.size() == 1 && count() == 1) {
			EventData firstEvent = getEvents().get(0);
			if (2 == firstEvent.getSubtype()) {
				actions = new ArrayList<>(1);
				actions.add(getImageViewAction((ImageAttachmentEventData) getEvent()));
			}
		}
		return actions;
	}

	private NotificationCompat.Action getImageViewAction(ImageAttachmentEventData event) {
		String text = mContext.getString(R.string.message_notification_view_image);
		int icon = R.drawable.att_view_down;
		// The sub-builder for the event type supplies the PendingIntent, so the viewer opens over
		// the right chat screen.
		PendingIntent intent = getSubBuilder(event.getType()).getImageViewPendingIntent(mContext, event);
		return new NotificationCompat.Action(icon, text, intent);
	}

	private CharSequence getMessageDetail(EventData event) {
		return getSubBuilder(event.getType()).getMessageDetails(mContext, event, mThreadsSet, mContactsRepository);
	}

	private String getSummaryText() {
		String contentText;
		// Several threads reuse the content text as the summary. One message gets the
		// single-message string, and one thread with several messages gets the count string.
		if (mThreadsSet.size() > 1) {
			contentText = getContentText();
		} else if (mThreadsSet.size() == 1 && count() == 1) {
			contentText = mContext.getString(R.string.notifications_new_message);
		} else {
			contentText = mContext.getString(R.string.notifications_new_multi, count());
		}
		return contentText;
	}

	private EventData getEvent() {
		return getEvents().get(0);
	}

	@Override
	PendingIntent getContentIntent() {
		PendingIntent intent;
		// With several threads, tapping opens the messages tab with CLEAR_TOP, using request code
		// 12 and FLAG_CANCEL_CURRENT. With one thread, the type's sub-builder opens that chat.
		if (mThreadsSet.size() > 1) {
			Intent threadIntent = TabsFragmentActivity.newInstance(mContext, Tabs.TAB_MESSAGES);
			threadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent = PendingIntent.getActivity(mContext, 12, threadIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
			TypedMessageSubBuilder builder = getSubBuilder(getEvent().getType());
			intent = builder.getContentIntent(mContext, mThreadsSet, getEvent());
		}
		return intent;
	}

	public int getEventsCountForBadge() {
		return eventsCountForBadge;
	}

    @Override
    void notifyEvent() {
        // With no events left, for example after clear, the id-12 notification is removed instead
        // of rebuilt.
        if (count() > 0) {
            final Notification notification = build();
            mNotificationManager.notify(12, notification);
        } else {
            mNotificationManager.cancel(12);
        }
    }
}
