/*
 * Restricts the rows an EventsAdapter can render to one EntryProvider.Type and marks them for
 * STARRED display. Type lookups are delegated to EntryProvider. Every entry type gets two view
 * types, one for each message direction.
 */
package unique.packagename.features.starredmessages;

import android.database.Cursor;

import java.util.Collection;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.IEntryTypeProvider.ViewMode;

class StarredMessagesProvider implements IEntryTypeProvider {

    private EntryProvider.Type filterType;

    public StarredMessagesProvider(EntryProvider.Type type) {
        filterType = type;
    }

    @Override
    public Collection<EventEntry> getEventTypeMap() {
        return EntryProvider.getEventMap(filterType);
    }

    @Override
    public int getViewTypeCount() {
        return EntryProvider.getEventMap(filterType).size() * 2;
    }

    @Override
    public ViewMode getViewMode() {
        return ViewMode.STARRED;
    }

    @Override
    public EventEntry getEntryByType(Integer type, Integer state) {
        // Unlike the count and index methods, this lookup is not narrowed by filterType.
        return EntryProvider.getEntryByType(type, state);
    }

    @Override
    public int getIndexOfType(Integer type, Integer state, Cursor cursor) {
        // Each entry type owns two adjacent view-type slots, so the result is index*2 plus the
        // row's direction column. For example, index 3 with direction 1 gives view type 7. This
        // matches the size*2 count only while direction is 0 or 1.
        return EntryProvider.getIndexOfType(type, state, filterType) * 2 + cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX);
    }

}
