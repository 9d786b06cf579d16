package unique.packagename.events.entry;

import android.widget.TextView;

import unique.packagename.events.entry.cache.IEntryCache;

public class MessageEventEntry$ViewHolder extends EventEntry$ViewHolder {
    /**
     * The message text view, looked up once in MessageEventEntry.newView.
     */
    public TextView body;

    public MessageEventEntry$ViewHolder(IEntryCache cache) {
        super(cache);
    }
}
