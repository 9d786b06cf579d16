package unique.packagename.events.entry.cache;

/**
 * What an entry keeps for the lifetime of the adapter that shows it (EventEntry.initCache);
 * destroy releases it with the adapter.
 */
public interface IEntryCache {

	void destroy();
}
