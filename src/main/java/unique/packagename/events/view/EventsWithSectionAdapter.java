package unique.packagename.events.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.events.entry.cache.IProgressEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

/**
 * The events of one conversation: rows can be selected, replied to and show attachment progress. Above the events of
 * each date (column 9, the day DataProvider stores) stands a header row with that date, as the chat counts rows when
 * it jumps to a message: its events up to it plus count(DISTINCT date).
 */
public class EventsWithSectionAdapter extends EventsAdapter {

	/** The rows in list order: an event as its cursor position, a date's header as -1 - its first event's. */
	private final List<Integer> mRows = new ArrayList<Integer>();

	public interface OnClickReplayListener {
		void onReplay(EventData eventData);
	}

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryTypeProvider) {
		super(context, entryTypeProvider);
	}

	public EventsWithSectionAdapter(Context context, IEntryTypeProvider entryTypeProvider, EventsSearchQuery searchQuery) {
		super(context, entryTypeProvider, searchQuery);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mRows.clear();
		Long last = null;
		for (int i = 0; newCursor != null && newCursor.moveToPosition(i); i++) {
			Long date = newCursor.isNull(9) ? null : newCursor.getLong(9);
			if (date != null && !date.equals(last)) {
				mRows.add(-1 - i);
			}
			mRows.add(i);
			last = date;
		}
		return super.swapCursor(newCursor);
	}

	private int cursorPosition(int position) {
		int row = mRows.get(position);
		return row < 0 ? -1 - row : row;
	}

	@Override
	public int getCount() {
		return super.getCount() == 0 ? 0 : mRows.size();
	}

	/** A header gives its date's first event. */
	@Override
	public Object getItem(int position) {
		return super.getItem(cursorPosition(position));
	}

	/** The list also asks for the ids of rows it had checked, which a change may have removed. */
	@Override
	public long getItemId(int position) {
		return position < mRows.size() && isEnabled(position) ? super.getItemId(cursorPosition(position)) : -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** Headers can't be tapped, long-pressed or checked. */
	@Override
	public boolean isEnabled(int position) {
		return mRows.get(position) >= 0;
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isEnabled(position) ? super.getItemViewType(position) : super.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isEnabled(position)) {
			return super.getView(cursorPosition(position), convertView, parent);
		}
		TextView header = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.messages_section_header, parent, false));
		header.setText(DateAndTimeFormater.formatDateDayAsListRow(mContext, new Date(((Cursor) getItem(position)).getLong(9))));
		return header;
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
