package unique.packagename.events.entry;

import android.widget.TextView;

import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.widget.RoundedImageView;

/**
 * Views bound by LocationEventEntry, found once in newView and reused on every bind.
 */
public class LocationEventEntry$ViewHolder extends EventEntry$ViewHolder {
	TextView placeText;
	RoundedImageView imageMap;

	public LocationEventEntry$ViewHolder(IEntryCache entryCache) {
		super(entryCache);
	}
}
