/*
 * Runs the activity's createPeerConnectionFactory when executed, letting the call be posted to a
 * thread or handler.
 */
package unique.packagename.calling;

class CreatePeerConnectionFactoryRunnable implements Runnable {
    final CallActivity activity;

    CreatePeerConnectionFactoryRunnable(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.createPeerConnectionFactory();
    }
}
