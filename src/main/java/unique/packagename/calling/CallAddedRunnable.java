/*
 * Forwards a newly added call to the call fragment, skipping delivery when the fragment is null or
 * not attached to the activity.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

class CallAddedRunnable implements Runnable {
    final CallActivity activity;

    final ISipCall call;

    CallAddedRunnable(CallActivity activity, ISipCall call) {
        this.activity = activity;

        this.call = call;
    }

    @Override
    public void run() {
        if (activity.mCallFragment != null && activity.mCallFragment.isAdded()) {
            activity.mCallFragment.onCallAdded(call);
        }
    }
}
