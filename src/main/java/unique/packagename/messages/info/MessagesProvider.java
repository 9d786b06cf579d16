/*
 * Supplies the adapter's entry types, restricted to one event type and shown in in-thread mode.
 * Each entry type gets two view types, one per direction. getViewTypeCount therefore doubles the
 * entry count, and getIndexOfType maps a type and direction into that range.
 */
package unique.packagename.messages.info;

import android.database.Cursor;

import java.util.Collection;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EntryProvider.Type;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;

class MessagesProvider implements IEntryTypeProvider {

    private Type filterType;

    MessagesProvider(Type filterType) {
        this.filterType = filterType;
    }

    @Override
    public Collection<EventEntry> getEventTypeMap() {
        return EntryProvider.getEventMap(filterType);
    }

    @Override
    public int getViewTypeCount() {
        final Collection<EventEntry> eventTypeMap = EntryProvider.getEventMap(filterType);
        // For example, three entry types give six view types: indexes 0 to 5, covering both
        // directions of each.
        return eventTypeMap.size() * 2;
    }

    @Override
    public ViewMode getViewMode() {
        return ViewMode.IN_THREAD;
    }

    @Override
    public EventEntry getEntryByType(Integer type, Integer direction) {
        // This lookup does not pass filterType, unlike the other methods, so it can find entries
        // outside the filtered set.
        return EntryProvider.getEntryByType(type, direction);
    }

    @Override
    public int getIndexOfType(final Integer type, final Integer direction, final Cursor cursor) {
        // Type index times two plus the direction column, which must be 0 or 1 to stay below
        // getViewTypeCount. For example, index 3 with direction 1 gives view type 7.
        return EntryProvider.getIndexOfType(type, direction, filterType) * 2 + cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX);
    }
}
