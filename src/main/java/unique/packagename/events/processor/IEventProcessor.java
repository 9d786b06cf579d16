/*
 * Contract for processors that handle either one event or a whole batch map of events, given an
 * Android context.
 */
package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

public interface IEventProcessor {

	void process(Context context, EventData eventData);

	void process(Context context, EventDataMap map);

}
