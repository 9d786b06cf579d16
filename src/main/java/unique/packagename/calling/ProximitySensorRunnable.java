/*
 * Forwards a proximity sensor change to the activity's onProximitySensorChangedState when run.
 */
package unique.packagename.calling;

class ProximitySensorRunnable implements Runnable {
    final CallActivity activity;

    ProximitySensorRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onProximitySensorChangedState();
    }
}
