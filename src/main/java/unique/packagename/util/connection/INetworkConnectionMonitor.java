/*
 * Contract for a connectivity monitor: listener registration, a local IP address, a one-off state
 * report to one listener, and connection checks.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitor 
{
	void addListener(INetworkConnectionMonitorListener listener);
	void removeListener(INetworkConnectionMonitorListener listener);

	String getLocalIpAddress();
	
	void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context context);
	boolean isInternetConnectionActive();
	boolean isWifiConnectionActive();
}
