package unique.packagename.events.entry;

import android.widget.TextView;

import unique.packagename.events.entry.cache.IEntryCache;

/**
 * Holds the single text view that shows a count or a formatted size.
 */
public class MessageDataUsageEventEntry$ViewHolder extends EventEntry$ViewHolder {

	public TextView dataUsage;

	public MessageDataUsageEventEntry$ViewHolder(IEntryCache entryCache) {
		super(entryCache);
	}
}
