/*
 * Stops and clears the proximity sensor, then finishes the activity unless it is already
 * finishing.
 */
package unique.packagename.calling;

class StopProximityRunnable implements Runnable {
    final CallActivity activity;

    StopProximityRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.proximitySensor != null) {
            activity.proximitySensor.stop();
            // Nulled so later runs skip the stop call.
            activity.proximitySensor = null;
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
