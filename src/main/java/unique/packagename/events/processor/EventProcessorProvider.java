/*
 * Holds one static list of event processors, filled once at class load with a replay processor,
 * and returns that same list to callers.
 */
package unique.packagename.events.processor;

import java.util.LinkedList;
import java.util.List;

public class EventProcessorProvider {
	private static final List<IEventProcessor> sSyncEventProcessor = new LinkedList<IEventProcessor>();
	static {
		sSyncEventProcessor.add(new ReplayProcessor());
	}

	public static List<IEventProcessor> getProcessorList() {
		return sSyncEventProcessor;
	}

}
