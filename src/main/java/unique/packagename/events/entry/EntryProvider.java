/*
 * Builds static lookup tables, once at class load, that map event type and subtype to the entry
 * objects that render them. Types 3 and 4 are keyed by subtype, taken from the factory provider's
 * maps; type 4 also gets a GroupChatNotificationEventEntry for each notification subtype. Types 1
 * and 2 are keyed by type alone. Lookups, per-filter collections and list positions are all read
 * from these same tables.
 */
package unique.packagename.events.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract.GroupChatNotification.SubType;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;

public class EntryProvider {
	
	public static enum Type {
		ALL,
		MESSAGE, 
		GROUP_CHAT
	}
	/**
	 * Insertion-ordered, so the subtype lists built from the key sets follow the factory maps'
	 * iteration order.
	 */
	private static final LinkedHashMap<Integer,EventEntry> sMessagesEntryMap= new LinkedHashMap <Integer,EventEntry>();
	private static final List<Integer> sMessagesEntryList;
	private static final LinkedHashMap<Integer,EventEntry> sGroupChatEntryMap;
	static final  List<Integer> sGroupChatEntryList;
	private static final LinkedHashMap<Integer,EventEntry> sEntryMap;
	private static final List<Integer> oneElementList;
	private static final LinkedHashMap<Integer, List<Integer>> sIndexMap;
	private static final List<EventEntry> allEventsList;
	
	static{
		
		{
			for(Map.Entry<Integer,IEventFactory> e : EventFactoryProvider.getMessageSubEventTypeMap().entrySet()){
				sMessagesEntryMap.put(e.getKey(), e.getValue().getEntry());
			}
			sMessagesEntryList = new ArrayList<Integer>(sMessagesEntryMap.keySet());
		}
		{
			sGroupChatEntryMap = new LinkedHashMap<Integer, EventEntry>();
			for(Map.Entry<Integer,IEventFactory> e : EventFactoryProvider.getGroupChatSubEventTypeMap().entrySet()){
				sGroupChatEntryMap.put(e.getKey(), e.getValue().getEntry());
			}
			// Notification subtypes are added after the factory ones; a subtype already present
			// keeps its position but is remapped to a notification entry.
			for(SubType t : SubType.values()){
				sGroupChatEntryMap.put(t.getSubtype(), new GroupChatNotificationEventEntry());
			}
			sGroupChatEntryList = new ArrayList<Integer>(sGroupChatEntryMap.keySet());
		}
		sEntryMap = new LinkedHashMap<Integer, EventEntry>();
		sEntryMap.put(1, new CallEventEntry());
		sEntryMap.put(2, new VoicemailEventEntry());
		// Shared by types 1 and 2: each has the single subtype 0, so it contributes one slot.
		oneElementList = new ArrayList<Integer>();
		oneElementList.add(0);
		
		 sIndexMap = new LinkedHashMap<Integer, List<Integer>>();
		{
			// The insertion order 3, 4, 1, 2 sets the offsets used by the default branch of
			// getIndexOfType.
			sIndexMap.put(3, sMessagesEntryList);
			sIndexMap.put(4, sGroupChatEntryList);
			sIndexMap.put(1, oneElementList);
			sIndexMap.put(2, oneElementList);
		}
		allEventsList = new ArrayList<EventEntry>();
		allEventsList.addAll(sEntryMap.values());
		allEventsList.addAll(sMessagesEntryMap.values());
		allEventsList.addAll(sGroupChatEntryMap.values());
	};
	
	public static EventEntry getEntryByType(int type, int subtype) {
		EventEntry getter = null;
		switch (type) {
			case 3:
				getter = sMessagesEntryMap.get(subtype);
				break;

			case 4:
				getter = sGroupChatEntryMap.get(subtype);
				break;
	
			default:
				// For types other than 3 and 4 the subtype is ignored; an unknown type returns
				// null.
				getter = sEntryMap.get(type);
				break;
		}
		return getter;
	}
	
	public static Collection<EventEntry> getEventMap(Type type ) {
		 Collection<EventEntry> eventMap = null;
		switch(type){
			case MESSAGE:
				eventMap = sMessagesEntryMap.values();
				break;
			case GROUP_CHAT:
				eventMap = sGroupChatEntryMap.values();
				break;
			default:
				// ALL falls through to the combined list of every entry.
				eventMap = allEventsList;
		}
		return eventMap;
	}

	public static int getIndexOfType(Integer type, Integer subType, Type allType) {
		int entryBeforeIndex = 0;
		switch (allType) {
			case MESSAGE:
				// indexOf returns -1 when the subtype is not listed.
				entryBeforeIndex = sMessagesEntryList.indexOf(subType);
				break;
			case GROUP_CHAT:
				entryBeforeIndex = sGroupChatEntryList.indexOf(subType);
				break;
			default:
				// offset by the sizes of all type lists ordered before the given type
				for (Map.Entry<Integer, List<Integer>> e : sIndexMap.entrySet()) {
					// Example: with 5 message subtypes, type 4 with a subtype at index 2 gives 5 +
					// 2 = 7; type 1 with subtype 0 gives the message count plus the group chat
					// count.
					if (e.getKey().equals(type)) {
						entryBeforeIndex += e.getValue().indexOf(subType);
						break;
					} else {
						entryBeforeIndex += e.getValue().size();
					}
				}
				break;

		}
		
		return entryBeforeIndex;
	}
}
