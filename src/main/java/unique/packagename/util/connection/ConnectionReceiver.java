/*
 * Receives connectivity broadcasts for NetworkConnectionMonitor and decides whether to notify it.
 * It compares the active network and local IPv4 address with the previous values that the monitor
 * keeps in package-visible fields. After each broadcast, even one whose handling threw, it writes
 * the current values back into those fields. Each decision therefore compares against the last
 * broadcast, or against the values the monitor read at init.
 */
package unique.packagename.util.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

class ConnectionReceiver extends BroadcastReceiver 
{
	/**
	 * The monitor owns the previous-state fields and the listener dispatch; this receiver reads
	 * and writes those fields directly.
	 */
	final NetworkConnectionMonitor monitor;
	ConnectionReceiver(NetworkConnectionMonitor monitor)
	{
		this.monitor = monitor;
	}
	
	/**
	 * A lost connection is reported on every broadcast. A connected one is reported only on the
	 * first broadcast, after a broadcast without connection, or when the network type or local IP changes.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is queried from ConnectivityManager rather than taken from the
        // intent, and may be null when no network is active; isConnected treats null as
        // disconnected.
        NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
        final NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        String currentLocalIpAddress = monitor.getLocalIpAddress();

        String.format("ConnectionReceiver CURRENT  %s ip:%s noConnectivity=%b failover:%b reason:%s other:%s", 
        		currentNetworkInfo, currentLocalIpAddress, noConnectivity, isFailover, reason, otherNetworkInfo);
        String.format("ConnectionReceiver PREVIOUS %s ip:%s", monitor.mPreviousNetworkInfo, monitor.mPreviousLocalIpAddress);
        
		try
		{
			if (monitor.isConnected(currentNetworkInfo))
			{
				// A null previous value means no active network was recorded last time, so a
				// connection now always counts as newly established.
				final boolean firstSinceStartup = (monitor.mPreviousNetworkInfo == null); 
				if (!firstSinceStartup && monitor.isConnected(monitor.mPreviousNetworkInfo))
				{
					if (hasNetworkChanged(currentNetworkInfo, currentLocalIpAddress))
						monitor.handleNetworkConnectionStateChanged(true, context);
				}
				else
					monitor.handleNetworkConnectionStateChanged(true, context);
			}
			else
				monitor.handleNetworkConnectionStateChanged(false, context);
		}
		catch(Exception ex)
		{
			Log.e(NetworkConnectionMonitor.TAG, "ConnectionReceiver Error while handling connectivity state change", ex);
		}
		
		monitor.mPreviousNetworkInfo = currentNetworkInfo;
		monitor.mPreviousLocalIpAddress = currentLocalIpAddress;
	}
	
	boolean hasNetworkChanged(NetworkInfo currentNetworkInfo, String currentLocalIpAddress)
	{
		// From onReceive this is never true, because the caller already checked it; it guards
		// getType on the previous info against null.
		final boolean firstSinceStartup = (monitor.mPreviousNetworkInfo == null); 

		return 	(firstSinceStartup) 																																			
				|| 
				(	
					(currentNetworkInfo != null) 
					&&
					(
						(monitor.mPreviousNetworkInfo.getType() != currentNetworkInfo.getType())
						||
						(monitor.mPreviousNetworkInfo.getType() == currentNetworkInfo.getType() && localIpAddressHasChanged(currentLocalIpAddress))
					)
				);
	}
	
	private boolean localIpAddressHasChanged(String currentLocalIpAddress) 
	{
		// A null current address counts as unchanged, while a non-null address against a null
		// previous one counts as changed.
		return (currentLocalIpAddress != null && !currentLocalIpAddress.equals(monitor.mPreviousLocalIpAddress));
	}
}
