/*
 * Tracks which video file ids are unseen in an in-memory set; every id absent from the set counts
 * as seen. Each real state change is announced as a GroupVideoSeenChange on the default EventBus.
 */
package unique.packagename.messages.groupchat;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class GroupVideoSeenHashSet {

    private HashSet<String> unseenVideoFileIds;
    private static GroupVideoSeenHashSet instance;

    public static GroupVideoSeenHashSet getInstance() {
        if (instance == null) {
            instance = new GroupVideoSeenHashSet();
        }
        return instance;
    }

    private GroupVideoSeenHashSet() {
        unseenVideoFileIds = new HashSet<String>();
    }

    /**
     * Null or empty ids, and calls that would not change the state, publish nothing. The event is
     * posted before the set changes, so subscribers delivered on the posting thread still read the
     * old state from isVideoSeen.
     */
    public void setVideoSeenAndPublish(String fileId, boolean isSeen) {
        if (!TextUtils.isEmpty(fileId)) {
            if (isVideoSeen(fileId) != isSeen) {
                publish(fileId);
                if (isSeen) {
                    unseenVideoFileIds.remove(fileId);
                } else {
                    unseenVideoFileIds.add(fileId);
                }
            }
        }
    }

    public boolean isVideoSeen(String fileId) {
        // Ids that were never recorded count as seen.
        return !unseenVideoFileIds.contains(fileId);
    }

    public void publish(String fileId) {
        GroupVideoSeenChange groupVideoSeenEvent = new GroupVideoSeenChange(fileId);
        EventBus.getDefault().post(groupVideoSeenEvent);
    }
}
