/*
 * Calls the activity's switchCall when run, carrying no state of its own.
 */
package unique.packagename.calling;

class SwitchCallRunnable implements Runnable {
    final CallActivity activity;
    SwitchCallRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.switchCall();
    }
}
