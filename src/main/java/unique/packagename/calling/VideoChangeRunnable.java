/*
 * Answers a video change request for a call, acting only when the call's state equals 5.
 */
package unique.packagename.calling;

class VideoChangeRunnable implements Runnable {
    final CallActivity activity;
    final int callId;
    final boolean accept;

    VideoChangeRunnable(CallActivity activity, int callId, boolean accept) {
        this.activity = activity;
        this.callId = callId;
        this.accept = accept;
    }

    @Override
    public void run() {
        int callState = activity.appRtcClient.getCallState(callId);
        // In any other state the request is dropped without reply.
        if (callState == 5) {
            // Accepting turns remote video on; refusing turns local video off.
            if (accept) {
                activity.appRtcClient.onVideoRemoteChange(callId, true);
            } else {
                activity.appRtcClient.onVideoLocalChange(callId, false);
            }
        }
    }
}
