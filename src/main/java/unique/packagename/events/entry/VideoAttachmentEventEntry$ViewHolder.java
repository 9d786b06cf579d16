package unique.packagename.events.entry;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.widget.RoundedImageView;

public class VideoAttachmentEventEntry$ViewHolder extends EventEntry$ViewHolder {

    /**
     * These views are assigned in VideoAttachmentEventEntry.newView. caption may be null when the
     * layout lacks it.
     */
    RoundedImageView videoPicture;
    TextView videoDuration;
    TextView caption;
    LinearLayout statusContainer;
    ProgressBar loading;
    DonutProgress progressUploadDownload;
    View videoPlayer;

    public VideoAttachmentEventEntry$ViewHolder(IEntryCache cache) {
        super(cache);
    }
}
