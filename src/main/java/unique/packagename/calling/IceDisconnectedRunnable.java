/*
 * Logs the ICE loss and disconnects only the call with the stored id, using the id-taking form of
 * disconnect.
 */
package unique.packagename.calling;

class IceDisconnectedRunnable implements Runnable {
    final CallActivity activity;
    final int callId;

    IceDisconnectedRunnable(CallActivity activity, int callId) {
        this.activity = activity;
        this.callId = callId;
    }

    @Override
    public void run() {
        activity.logAndToast("ICE disconnected");
        activity.disconnect(callId);
    }
}
