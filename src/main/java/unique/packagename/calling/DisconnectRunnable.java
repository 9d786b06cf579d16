/*
 * Calls the activity's no-argument disconnect when run, on whichever thread executes it.
 */
package unique.packagename.calling;

class DisconnectRunnable implements Runnable {
    final CallActivity activity;

    DisconnectRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.disconnect();
    }
}
