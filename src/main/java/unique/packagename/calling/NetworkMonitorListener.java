/*
 * On network reconnection, sends the activity's handler message 3 after a three second delay;
 * losing the network does nothing.
 */
package unique.packagename.calling;

import android.content.Context;

import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;

class NetworkMonitorListener implements INetworkConnectionMonitorListener {
    final CallActivity activity;

    NetworkMonitorListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean isConnected, Context context) {
        if (isConnected) {
            // Each reconnection queues its own message, so several reconnects within three seconds
            // deliver it more than once.
            activity.mHandler.sendEmptyMessageDelayed(3, 3000);  // 3 secs
        }
    }
}
