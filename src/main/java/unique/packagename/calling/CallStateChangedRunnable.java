/*
 * Reacts to a call's new state: state 3 picks ringing or dialing audio by call direction, state 6
 * stops audio and disconnects that call, and every state, including these two, is then forwarded
 * to the call fragment.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

class CallStateChangedRunnable implements Runnable {
    final CallActivity activity;

    final int newState;
    final ISipCall call;
    final boolean isMultiCall;

    CallStateChangedRunnable(CallActivity activity, int newState, ISipCall call, boolean isMultiCall) {
        this.activity = activity;

        this.newState = newState;
        this.call = call;
        this.isMultiCall = isMultiCall;
    }

    @Override
    public void run() {
        // States other than 3 and 6 leave audio and the connection untouched.
        switch (newState) {
            case 3:
                if (call.isIncomingCall()) {
                    activity.setAudioMode(AppRTCAudioManager.AudioMode.RINGING, isMultiCall, call.getUri());
                } else {
                    activity.setAudioMode(AppRTCAudioManager.AudioMode.DIALING, isMultiCall, call.getUri());
                }
                break;
            case 6:
                activity.setAudioMode(AppRTCAudioManager.AudioMode.STOP, isMultiCall, call.getUri());
                activity.logAndToast("Remote end hung up for callId:" + call.getId());
                // disconnect is given this call's id here, unlike the no-argument form used by
                // other handlers.
                activity.disconnect(call.getId());
                break;
        }

        // The fragment still hears the state after the disconnect above.
        if (activity.mCallFragment != null && activity.mCallFragment.isAdded()) {
            activity.mCallFragment.onCallStateChanged(call.getId(), newState);
        }
    }
}
