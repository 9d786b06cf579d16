/*
 * Callback receiving the reporting monitor, whether the network is connected, and a Context.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitorListener 
{
	void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean connected,  Context context);
}
