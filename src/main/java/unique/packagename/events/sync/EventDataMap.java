/*
 * Indexes a batch of events twice, by source id and by confirmation id, so the same EventData can
 * be reached through either key.
 */
package unique.packagename.events.sync;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;

public class EventDataMap {
	private TreeMap<Integer, EventData> mapBySourceId = new TreeMap<Integer, EventData>();
	private TreeMap<String, EventData> mapByConfirmationId = new TreeMap<String, EventData>();

	/**
	 * Package-private, so only sync-package code creates maps.
	 */
	EventDataMap() {

	}

	public TreeMap<Integer, EventData> getSourceIdMap() {
		return mapBySourceId;
	}

	public TreeMap<String, EventData> getConfirmationIdMap() {
		return mapByConfirmationId;
	}

	/**
	 * A later event with the same key replaces the earlier entry in that map. A null confirmation
	 * id makes put throw, because TreeMap with natural ordering rejects null keys.
	 */
	public void add(EventData eventData) {
		mapBySourceId.put(eventData.getSourceId(), eventData);
		mapByConfirmationId.put(eventData.getConfId(), eventData);
	}

	public void delete(EventData eventData) {
		mapBySourceId.remove(eventData.getSourceId());
		mapByConfirmationId.remove(eventData.getConfId());
	}

}
