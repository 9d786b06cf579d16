/*
 * Applies a call's session change: an active session gets the active audio mode and its video
 * views shown or hidden, and then the change is reported to the call fragment.
 */
package unique.packagename.calling;

class CallSessionChangedRunnable implements Runnable {
    final CallActivity activity;

    final boolean localHold;
    final boolean remoteHold;
    final boolean sessionActive;
    final int callId;

    CallSessionChangedRunnable(CallActivity activity, boolean localHold, boolean remoteHold, boolean sessionActive, int callId) {
        this.activity = activity;

        this.localHold = localHold;
        this.remoteHold = remoteHold;
        this.sessionActive = sessionActive;
        this.callId = callId;
    }

    @Override
    public void run() {
        // Either side holding counts as on hold, e.g. local false and remote true gives true.
        boolean onHold = localHold || remoteHold;
        if (sessionActive) {
            // The second argument is true only while the remote side is not holding.
            activity.setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, !remoteHold, null);
            if (onHold) {
                // On hold, every video view is switched off regardless of the stored video flags.
                activity.updateVideoViewsToMediaDirections(false, false, false);
            } else {
                activity.updateVideoViewsToMediaDirections(activity.mVideoLocalEnable, activity.mVideoRemoteEnable, false);
            }
        }
        // The fragment is told even when the session is inactive.
        if (activity.mCallFragment != null && activity.mCallFragment.isAdded()) {
            activity.mCallFragment.onCallsSessionChanged(sessionActive, callId, onHold);
        }
    }
}
