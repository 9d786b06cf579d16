package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.entry.cache.IProgressEntryCache;
import unique.packagename.messages.EventsSearchQuery;

/**
 * The events of one conversation: rows can be selected, replied to and show attachment progress.
 */
public class EventsWithSectionAdapter extends EventsAdapter {

	public interface OnClickReplayListener {
		void onReplay(EventData eventData);
	}

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryTypeProvider) {
		super(context, entryTypeProvider);
	}

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryTypeProvider, EventsSearchQuery searchQuery) {
		super(context, entryTypeProvider, searchQuery);
	}

	/** A tapped row of the chat opens as its entry does on a click (open a file, view a picture or a place). */
	public void onItemSelected(int position, View view, Activity activity) {
		onItemClick(position, view, activity);
	}

	public void setOnClickReplayListener(final OnClickReplayListener listener) {
		for (EventEntry entry : mEntryTypeProvider.getEventTypeMap()) {
			entry.setOnClickReplayListener(new EventEntry.OnClickReplayListener() {
				@Override
				public void onClickReplay(EventData eventData) {
					listener.onReplay(eventData);
				}
			});
		}
	}

	/**
	 * Keeps the progress for the entries that show it; true when the list has to be redrawn.
	 */
	public boolean onProgressChanged(Progress progress) {
		boolean changed = false;
		for (IEntryCache cache : mCaches.values()) {
			if (cache instanceof IProgressEntryCache) {
				IProgressEntryCache progressCache = (IProgressEntryCache) cache;
				Progress last = progressCache.getProgress(progress.getEventId());
				progressCache.setProgress(progress);
				changed |= last == null || !last.getState().equals(progress.getState())
						|| last.getSentKBytes() != progress.getSentKBytes();
			}
		}
		return changed;
	}
}
