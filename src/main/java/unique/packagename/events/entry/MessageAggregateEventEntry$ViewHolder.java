package unique.packagename.events.entry;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.events.entry.cache.IEntryCache;

/**
 * Public views of a thread row, filled in newView and read during bind.
 */
public class MessageAggregateEventEntry$ViewHolder extends EventEntry$ViewHolder {
	public View actionIcon;
	public ImageView paySign;
	public TextView newCount;
	public TextView body;
	public TextView isThreadArchived;
	public Animation animationVideoIndicator;
	public ImageView contactVideoIndicator;

	public MessageAggregateEventEntry$ViewHolder(IEntryCache entryCache) {
		super(entryCache);
	}
}
