package unique.packagename.events.entry.cache;

import unique.packagename.attachement.Progress;

/**
 * Upload and download progress of attachments, by event id.
 */
public interface IProgressEntryCache extends IEntryCache {

	Progress getProgress(long eventId);

	void setProgress(Progress progress);

	void deleteProgress(long eventId);

	boolean hasAnimateProgressBar(long eventId);

	void updateAnimateProgressBar(long eventId, boolean animate);
}
