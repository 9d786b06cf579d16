/*
 * Shows a disconnect error at most once: isError is set before the message call, so every later
 * run does nothing.
 */
package unique.packagename.calling;

class DisconnectWithErrorRunnable implements Runnable {
    final CallActivity activity;
    final String description;

    DisconnectWithErrorRunnable(CallActivity activity, String description) {
        this.activity = activity;
        this.description = description;
    }

    @Override
    public void run() {
        if (!activity.isError) {
            activity.isError = true;
            activity.disconnectWithErrorMessage(description);
        }
    }
}
