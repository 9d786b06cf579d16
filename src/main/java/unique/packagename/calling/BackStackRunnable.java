/*
 * Toggles the proximity sensor and the action bar depending on whether any fragment sits on the
 * activity's back stack.
 */
package unique.packagename.calling;

class BackStackRunnable implements Runnable {
    final BackStackListener listener;

    BackStackRunnable(BackStackListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // With at least one stacked fragment the sensor stops and the bar shows; an empty stack
        // restarts the sensor and hides the bar.
        if (listener.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            listener.activity.proximitySensor.stop();
            listener.activity.getSupportActionBar().show();
        } else {
            listener.activity.proximitySensor.start();
            listener.activity.getSupportActionBar().hide();
        }
    }
}
