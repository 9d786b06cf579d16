/*
 * Maps group-chat event types and subtypes to list view types for the message adapter, giving
 * every entry two view types so incoming and outgoing rows can use different layouts. Every method
 * reads the GROUP_CHAT event map from EntryProvider afresh, and the view mode places these entries
 * inside a thread.
 */
package unique.packagename.messages;

import android.database.Cursor;

import java.util.Collection;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EntryProvider.Type;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;

class GroupChatEntryTypeProvider implements IEntryTypeProvider {

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return EntryProvider.getEventMap(Type.GROUP_CHAT);
		}

		
		@Override
		public int getViewTypeCount() {
			//x2: separate outgoing and incoming view type for each entry
			return EntryProvider.getEventMap(Type.GROUP_CHAT).size() * 2;
		}

		@Override
		public int getIndexOfType(Integer eventType, Integer eventSubtype, Cursor cursor) {
			//The view type is even for out, the following odd one for in
			return EntryProvider.getIndexOfType(eventType, eventSubtype, Type.GROUP_CHAT) * 2 + cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX);
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			// The lookup is passed straight through without the GROUP_CHAT restriction used by the
			// other methods.
			return EntryProvider.getEntryByType(type, subtype);
		}

		@Override
		public IEntryTypeProvider.ViewMode getViewMode() {
			return IEntryTypeProvider.ViewMode.IN_THREAD;
		}
		
	}
