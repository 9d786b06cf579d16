/*
 * Forwards a removed call to the call fragment, skipping delivery when the fragment is null or not
 * yet or no longer attached.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

class CallRemovedRunnable implements Runnable {
    final CallActivity activity;

    final ISipCall call;

    CallRemovedRunnable(CallActivity activity, ISipCall call) {
        this.activity = activity;

        this.call = call;
    }

    @Override
    public void run() {
        if (activity.mCallFragment != null && activity.mCallFragment.isAdded()) {
            activity.mCallFragment.onCallRemoved(call);
        }
    }
}
