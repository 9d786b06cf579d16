/*
 * Handles a remote hang-up for one call: logs it with the call id and disconnects only that call.
 */
package unique.packagename.calling;

class RemoteHangUpCallIdRunnable implements Runnable {
    final CallActivity activity;
    final int callId;

    RemoteHangUpCallIdRunnable(CallActivity activity, int callId) {
        this.activity = activity;
        this.callId = callId;
    }

    @Override
    public void run() {
        activity.logAndToast("Remote end hung up for callId:" + callId);
        activity.disconnect(callId);
    }
}
