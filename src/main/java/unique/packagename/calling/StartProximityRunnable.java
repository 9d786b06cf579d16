/*
 * Starts the activity's proximity sensor when run; the sensor field must not be null at that
 * point.
 */
package unique.packagename.calling;

class StartProximityRunnable implements Runnable {
    final CallActivity activity;

    StartProximityRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.proximitySensor.start();
    }
}
