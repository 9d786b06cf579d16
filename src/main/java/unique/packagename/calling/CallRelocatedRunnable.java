/*
 * Tells the call fragment that a call moved from one call id to another, delivering only when the
 * fragment exists and is attached.
 */
package unique.packagename.calling;

class CallRelocatedRunnable implements Runnable {
    final CallActivity activity;

    final int oldCallId;
    final int newCallId;

    CallRelocatedRunnable(CallActivity activity, int oldCallId, int newCallId) {
        this.activity = activity;

        this.oldCallId = oldCallId;
        this.newCallId = newCallId;
    }

    @Override
    public void run() {
        if (activity.mCallFragment != null && activity.mCallFragment.isAdded()) {
            activity.mCallFragment.onCallRelocated(oldCallId, newCallId);
        }
    }
}
