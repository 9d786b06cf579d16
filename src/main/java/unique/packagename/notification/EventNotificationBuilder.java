/*
 * Abstract base that collects message-like events for one notification and turns them into a
 * NotificationCompat notification. addEvent keeps an event only when the policy for its number and
 * type allows notifications. A kept event goes into mEvents, and its (number, type) pair goes into
 * the insertion-ordered mThreadsSet. getNotificationBuilder calls the subclass hooks for title,
 * text, small icon, style, content intent and actions, then adds the shared large icon and color.
 * getLargeIcon caches the last resolved avatar URI in currentRemotePartyPair, and clear empties
 * the events and threads but leaves that cache in place.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.imageloader.AppImageLoader;

abstract class EventNotificationBuilder {
	protected Context mContext;
	protected IContactsDAO mContactsRepository;
	protected static final SimpleDateFormat DF = new SimpleDateFormat("HH:mm", Locale.US);
    NotificationManager mNotificationManager;
	/**
	 * One entry per distinct (number, event type) pair, so two messages from the same number count
	 * as one thread. LinkedHashSet keeps first-insertion order, so iterator().next() yields the
	 * earliest thread added.
	 */
	Set<Pair<String, Integer>> mThreadsSet = new LinkedHashSet<>();
	private List<EventData> mEvents = new ArrayList<>();
	/**
	 * Remote party number and its avatar URI from the last successful lookup. It starts with no
	 * URI, and later builds for the same party reuse it and skip the contact query.
	 */
	protected Pair<String, Uri> currentRemotePartyPair = new Pair<>("", null);
    protected PoliciesRepository policiesRepository;

	EventNotificationBuilder(Context context, NotificationManager nm) {
        this.policiesRepository = new PoliciesRepository();
		mContext = context;
        mNotificationManager = nm;
		mContactsRepository = ContactsDAOProvider.getProvider();
	}

    abstract void notifyEvent();

	public int count() {
		return mEvents.size();
	}

	public Notification build() {
		return getNotificationBuilder().build();
	}

	abstract NotificationCompat.Style getInboxStyle();

	abstract int getSmallIcon();

	abstract List<NotificationCompat.Action> getActions();

	/**
	 * Sets auto-cancel, so tapping the notification dismisses it. A null action list from
	 * getActions just means no action buttons are added.
	 */
	protected NotificationCompat.Builder getNotificationBuilder() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setContentTitle(getContentTitle());
		builder.setContentText(getContentText());
		builder.setSmallIcon(getSmallIcon());
		builder.setLargeIcon(getLargeIcon());
		builder.setStyle(getInboxStyle());
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setColor(mContext.getResources().getColor(R.color.vippie_violet));
		builder.setContentIntent(getContentIntent());

		List<NotificationCompat.Action> actions = getActions();
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}
		return builder;
	}

	/**
	 * Only a notification with exactly one thread gets a large icon; otherwise the result stays
	 * null. On a cache hit, number stays empty. Otherwise the contact's display name is passed to
	 * the loader, and the cache is updated only when the contact has a thumbnail.
	 */
	protected Bitmap getLargeIcon() {
		Bitmap result = null;
		if (mThreadsSet.size() == 1) {
			String number = "";
			Uri uri = null;
			String remoteParty = mThreadsSet.iterator().next().first;
			if (remoteParty.equals(currentRemotePartyPair.first)) {
				uri = currentRemotePartyPair.second;
			} else {
				EventData firstEvent = getFirstEvent();
				final Contact contact = mContactsRepository.fetchByEvent(firstEvent, false);
				if (contact != null) {
					final String thumbnail = contact.getThumbnailUri();
					number = contact.getDisplayName();
					if (!TextUtils.isEmpty(thumbnail)) {
						uri = Uri.parse(thumbnail);
                        currentRemotePartyPair = new Pair<>(remoteParty, uri);
                    }
				}
			}
			if (uri != null) {
				result = AppImageLoader.getInstance().loadPhotoSync(uri.toString(), mContext, number, false);
			} else {
				result = AppImageLoader.getInstance().loadPhotoSync(null, mContext, number, false);
			}
		}
		return result;
	}

	/**
	 * Requires at least one stored event, or get(0) throws. getLargeIcon only calls it with one
	 * thread, which implies at least one event.
	 */
	private EventData getFirstEvent() {
		return getEvents().get(0);
    }

    abstract String getContentText();

	abstract String getContentTitle();

	abstract PendingIntent getContentIntent();

	/**
	 * Name fallback order: matched contact name, then thread name, then the event's own display
	 * name.
	 */
	protected String getDisplayName(EventData event) {
		String result = null;

		Contact contact = mContactsRepository.fetchByEvent(event, false);
		if (contact != null) {
			result = contact.getDisplayName();
		} else if (event.getThread() != null) {
			result = event.getThread().getName();
		} else {
			result = event.getDisplayName();
		}

		return result;
	}

	/**
	 * currentRemotePartyPair is not reset here, so the cached avatar survives into the next batch.
	 */
	public void clear() {
		mThreadsSet.clear();
		mEvents.clear();
	}

	/**
	 * Events refused by policy are neither stored nor counted as a thread.
	 */
	void addEvent(EventData event) {
        if (isAddEventAllowed(event)) {
            mEvents.add(event);
            mThreadsSet.add(new Pair<>(event.getNumber(), event.getType()));
        }
	}

    private boolean isAddEventAllowed(EventData event) {
        // The event type is mapped through Policy.EVENT_TYPE_MAP before the per-number fetch, and
        // the returned policy must be non-null.
        Policy policy = policiesRepository.fetch(event.getNumber(), Policy.EVENT_TYPE_MAP.get(event.getType()));
        return policy.isShowNotifications();
    }

    /**
     * Returns the internal list itself, so changes made through it change count() and what is
     * shown.
     */
    public List<EventData> getEvents() {
		return mEvents;
	}

	public Set<Pair<String, Integer>> getThreadsSet() {
		return mThreadsSet;
    }


}
