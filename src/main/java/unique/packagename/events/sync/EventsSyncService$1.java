package unique.packagename.events.sync;

import android.content.Context;

import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;

/**
 * A connect schedules a sync through the service; disconnects are ignored.
 */
final class EventsSyncService$1 implements INetworkConnectionMonitorListener
{
    @Override
    public final void onNetworkConnectionStateChanged(INetworkConnectionMonitor iNetworkConnectionMonitor,
            boolean connect, Context context)
    {
        if(connect)
        {
        	EventsSyncService.startService(context);
        }
    }
}
