/*
 * Runs the activity's performTransferingOnConference when executed, holding no state of its own.
 */
package unique.packagename.calling;

class PerformTransferRunnable implements Runnable {
    final CallActivity activity;
    PerformTransferRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.performTransferingOnConference();
    }
}
