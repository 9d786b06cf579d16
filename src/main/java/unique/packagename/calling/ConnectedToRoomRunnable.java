/*
 * Carries the signaling parameters so the activity's onConnectedToRoomInternal runs with them on
 * whichever thread executes this Runnable.
 */
package unique.packagename.calling;

import com.jalvatra.calling.AppRTCClient;

class ConnectedToRoomRunnable implements Runnable {
    final CallActivity activity;
    final AppRTCClient.SignalingParameters params;

    ConnectedToRoomRunnable(CallActivity activity, AppRTCClient.SignalingParameters params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        activity.onConnectedToRoomInternal(params);
    }
}
