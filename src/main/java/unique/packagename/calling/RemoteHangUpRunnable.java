/*
 * Handles a remote hang-up without a call id by logging it and calling the no-argument disconnect.
 */
package unique.packagename.calling;

class RemoteHangUpRunnable implements Runnable {
    final CallActivity activity;

    RemoteHangUpRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.logAndToast("Remote end hung up");
        activity.disconnect();
    }
}
