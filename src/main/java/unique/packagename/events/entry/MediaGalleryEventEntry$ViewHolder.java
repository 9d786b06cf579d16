package unique.packagename.events.entry;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.widget.SquareImageView;

/**
 * Views of a gallery cell. checkSection is kept the same size as image.
 */
public class MediaGalleryEventEntry$ViewHolder extends EventEntry$ViewHolder {
	ImageView playButton;
	SquareImageView image;
	ProgressBar loading;
	LinearLayout checkSection;

	public MediaGalleryEventEntry$ViewHolder(IEntryCache entryCache) {
		super(entryCache);
	}
}
