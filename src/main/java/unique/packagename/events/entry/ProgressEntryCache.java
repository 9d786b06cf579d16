/*
 * Keeps in-memory transfer state for an event list, keyed by event id: the latest Progress per
 * event and the set of events whose progress bar is flagged as animating. A new Progress replaces
 * any earlier one with the same event id. Lookups of unknown ids return null or false.
 */
package unique.packagename.events.entry;

import java.util.HashMap;
import java.util.HashSet;

import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.cache.IProgressEntryCache;

public class ProgressEntryCache implements IProgressEntryCache {

    // save downloading/uploading progress
    private HashMap<Long, Progress> progressMap = new HashMap<Long, Progress>();
    // save animation state
    private HashSet<Long> animateProgressBarSet = new HashSet<Long>();

    @Override
    public void setProgress(Progress progress) {
        // Keyed by the event id carried inside the Progress, so a later update for the same event
        // overwrites the earlier one.
        progressMap.put(progress.getEventId(), progress);
    }

    @Override
    public Progress getProgress(long eventId) {
        return progressMap.get(eventId);
    }

    @Override
    public void deleteProgress(long eventId) {
        progressMap.remove(eventId);
    }

    @Override
    public void updateAnimateProgressBar(long eventId, boolean animate) {
        // Adding an id that is already present, or removing one that is absent, leaves the set
        // unchanged.
        if (animate) {
            animateProgressBarSet.add(eventId);
        } else {
            animateProgressBarSet.remove(eventId);
        }
    }

    @Override
    public boolean hasAnimateProgressBar(long eventId) {
        return animateProgressBarSet.contains(eventId);
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
