/*
 * Shows event rows by handing each one to the EventEntry that the type provider picks from its
 * type and subtype columns. The same provider also answers view-type questions, so recycling
 * matches entries. Each entry gets one cache, created lazily and passed to both newView and
 * bindView. destroy releases those caches when the list is done.
 */
package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

/**
 * A list of events rows (DataColumns projections): each row is drawn by the entry that the type
 * provider gives for its type and subtype.
 */
public class EventsAdapter extends CursorAdapter {

	protected final IEntryTypeProvider mEntryTypeProvider;
	private final EventsSearchQuery mSearchQuery;
	/** One cache per entry, from EventEntry.initCache, kept until destroy. */
	protected final Map<EventEntry, IEntryCache> mCaches = new HashMap<EventEntry, IEntryCache>();

	public EventsAdapter(Context context, IEntryTypeProvider entryTypeProvider) {
		this(context, entryTypeProvider, null);
	}

	public EventsAdapter(Context context, IEntryTypeProvider entryTypeProvider, EventsSearchQuery searchQuery) {
		// No cursor and flags 0, so rows appear only once a cursor is swapped in, and no content
		// observer is registered.
		super(context, null, 0);
		mEntryTypeProvider = entryTypeProvider;
		mSearchQuery = searchQuery;
	}

	@Override
	public int getViewTypeCount() {
		// This must cover every index getIndexOfType can return, or the list cannot recycle views
		// by type.
		return mEntryTypeProvider.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// getItem moves the cursor to this position before its columns are read.
		return mEntryTypeProvider.getIndexOfType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX), cursor);
	}

	protected EventEntry getEntry(Cursor cursor) {
		return mEntryTypeProvider.getEntryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
	}

	private IEntryCache getCache(EventEntry entry) {
		// containsKey, not a null check on get, so an entry whose initCache returns null is asked
		// only once.
		if (!mCaches.containsKey(entry)) {
			mCaches.put(entry, entry.initCache());
		}
		return mCaches.get(entry);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		EventEntry entry = getEntry(cursor);
		// The view mode comes from the provider, the same for every row of this adapter.
		return entry.newView(LayoutInflater.from(context), parent, cursor, mEntryTypeProvider.getViewMode(), getCache(entry));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EventEntry entry = getEntry(cursor);
		entry.bindView(view, context, cursor, mSearchQuery, getCache(entry));
	}

	public void onItemClick(int position, View view, Activity activity) {
		Cursor cursor = (Cursor) getItem(position);
		getEntry(cursor).onItemClick(view, activity, cursor);
	}

	public void destroy() {
		for (IEntryCache cache : mCaches.values()) {
			// initCache may have yielded null, which is stored as is.
			if (cache != null) {
				cache.destroy();
			}
		}
		// Cleared so that later rows get freshly made caches rather than destroyed ones.
		mCaches.clear();
	}
}
