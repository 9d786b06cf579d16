/*
 * Links each event that names another event by confirmation id (its replay) to that event. The
 * batch method first looks the id up among the events in the same map. Only when the map has no
 * match does it fall back to the single-event method, which asks the factory chosen by type and
 * subtype to search the content resolver.
 */
package unique.packagename.events.processor;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.TreeMap;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventDataMap;

class ReplayProcessor implements IEventProcessor {

	@Override
	public void process(Context context, EventDataMap map) {
		TreeMap<String, EventData> eventDataIdsMap = map.getConfirmationIdMap();
		Collection<EventData> eventDataSet = eventDataIdsMap.values();
		
		for (EventData eventData : eventDataSet) {
			String confIdReplay = eventData.getConfIdReplay();
			if (!TextUtils.isEmpty(confIdReplay)) {
				// check to see if we already fetched this data
				EventData replayEventData = eventDataIdsMap.get(confIdReplay);
				// A null here means the referenced event is not in this batch, so the database is
				// searched instead.
				if (replayEventData != null) {
					eventData.setEventDataReplay(replayEventData);
					continue;
				}

				process(context, eventData);
			}

		}
	}

	@Override
	public void process(Context context, EventData eventData) {
		IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
		// An event whose type and subtype match no factory keeps its current replay unchanged.
		if (eventFactory == null) {
			return;
		}
		eventData.setEventDataReplay(eventFactory
				.findReplayByConfirmationId(context.getContentResolver(), eventData));
	}

}
