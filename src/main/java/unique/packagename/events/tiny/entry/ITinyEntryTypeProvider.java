package unique.packagename.events.tiny.entry;

/**
 * Maps an event type to the TinyEventEntry that renders its preview. getViewTypeCount reports how
 * many types are supported.
 */
public interface ITinyEntryTypeProvider {
	/**
	 * get Entry with specify type
	 */
	TinyEventEntry getEntryByType(Integer type);
	/**
	 * 
	 * @return the number of types supported
	 */
	int getViewTypeCount();
}
