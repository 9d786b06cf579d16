/*
 * Marks ICE as connected, reports the call as connected with its video flag, and turns on
 * statistics events when the activity has them enabled.
 */
package unique.packagename.calling;

class IceConnectedRunnable implements Runnable {
    final CallActivity activity;
    final boolean hasVideo;

    IceConnectedRunnable(CallActivity activity, boolean hasVideo) {
        this.activity = activity;
        this.hasVideo = hasVideo;
    }

    @Override
    public void run() {
        activity.logAndToast("ICE connected");
        // Set before callConnected, so any read of iceConnected during that call already sees
        // true.
        activity.iceConnected = true;
        activity.callConnected(hasVideo);
        // Without a peer connection client, statistics stay off.
        if (activity.peerConnectionClient != null) {
            if (activity.isEnabledStatistics()) {
                activity.peerConnectionClient.enableStatsEvents(true);
            }
        }
    }
}
