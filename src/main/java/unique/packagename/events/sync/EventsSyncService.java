/*
 * Keeps one shared EventsSyncAdapter and runs a sync on a background HandlerThread three seconds
 * after each start of the service. Starts come from explicit startService calls and from a network
 * monitor listener that starts the service whenever connectivity returns. Each sync calls
 * onPerformSync directly with the account from Authenticator and a fresh SyncResult, so its result
 * is not kept.
 */
package unique.packagename.events.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;
import android.content.SyncResult;
import android.os.Handler;
import android.os.Looper;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.util.connection.INetworkConnectionMonitor;

public class EventsSyncService extends Service
{
 
    /**
     * Delay in milliseconds before each queued sync runs.
     */
    private static final int MSG_SYNC_EVENTS_DELAY = 3000;
    static final String TAG = "EventsSyncService";
    /**
     * Guards lazy creation so that all service instances share one adapter.
     */
    private static final Object sSyncAdapterLock = new Object();
    static EventsSyncAdapter sSyncAdapter = null;
    private EventsSyncService.ServiceHandler mServiceHandler = null;
    private NetworkConnectionMonitor mNetworkConnectionMonitor;
    
    
    /**
     * Static and shared; only a connect event starts the service, and a disconnect is ignored.
     */
    private static final INetworkConnectionMonitorListener mNetworkConnectionMonitorListener =
        new INetworkConnectionMonitorListener()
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
        };
    
    public static void startService(final Context context)
    {
        context.startService(new Intent(context,EventsSyncService.class));
    }
    
    @Override
    public void onCreate()
    {
        // Syncs run on this thread's looper, away from the main thread; onDestroy quits the
        // looper.
        HandlerThread localHandlerThread = new HandlerThread("EventsSyncService",0);
        localHandlerThread.start();
        this.mServiceHandler = new EventsSyncService.ServiceHandler(this,localHandlerThread.getLooper());
        mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
        mNetworkConnectionMonitor.init();
        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);
        synchronized (sSyncAdapterLock)
        {
        
            if (sSyncAdapter == null)
            {
                sSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
            }
    
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mNetworkConnectionMonitor.release();
        mNetworkConnectionMonitor = null;
        this.mServiceHandler.getLooper().quit();
    }
    
    @Override
    public int onStartCommand(final Intent i, final int flag, final int startId)
    {
        // Every start queues its own delayed message, so several starts within three seconds run
        // several syncs. START_STICKY asks the system to recreate the service after it is killed.
        Message message = this.mServiceHandler.obtainMessage();
        message.arg1 = startId;
        this.mServiceHandler.sendMessageDelayed(message, MSG_SYNC_EVENTS_DELAY);
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent i)
    {
        return null;
    }

    final static class ServiceHandler extends Handler
    {
        final EventsSyncService service;
    
        public ServiceHandler(final EventsSyncService service, final Looper looper)
        {
            super(looper);
            this.service = service;
        }
    
        @Override
        public final void handleMessage(final Message message)
        {
            // Extras, authority and provider are passed as null; onPerformSync reads only the
            // account and the SyncResult.
            EventsSyncService.sSyncAdapter.onPerformSync(Authenticator.getAccount(this.service), null, null, null, new SyncResult());
        }
    }
}
