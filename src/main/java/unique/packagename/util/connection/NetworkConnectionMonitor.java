/*
 * Tracks network connectivity and tells registered listeners when it is gained or lost. init
 * records the current active network and local address, registers a ConnectionReceiver for
 * connectivity broadcasts, and starts a CpuAwakenExecutor. The receiver then calls
 * handleNetworkConnectionStateChanged, which posts one task to the executor that calls every
 * listener. release unregisters the receiver and destroys the executor, and init can run again
 * afterwards. The receiver keeps mPreviousNetworkInfo and mPreviousLocalIpAddress current, and
 * those fields also answer isInternetConnectionActive, isWifiConnectionActive and
 * requestNetworkConnectionStateInfo.
 */
package unique.packagename.util.connection;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.util.executor.CpuAwakenExecutor;

public class NetworkConnectionMonitor implements INetworkConnectionMonitor
{
	public static final String TAG = "NetworkConnection";
	/**
	 * A single receiver instance is kept so that unregisterReceiver removes the same object that
	 * was registered.
	 */
	private ConnectionReceiver mReceiver = new ConnectionReceiver(this);	
	private Context mContext;
	private CpuAwakenExecutor mExecutor;
	private boolean mInited;
	/**
	 * Package-visible so ConnectionReceiver can read and update it; null means no active network
	 * was seen at the last update.
	 */
	NetworkInfo mPreviousNetworkInfo = null;
	String mPreviousLocalIpAddress = null;
	
	/**
	 * CopyOnWriteArraySet ignores duplicate adds and lets listeners be added or removed while a
	 * posted task iterates over a snapshot.
	 */
	CopyOnWriteArraySet<INetworkConnectionMonitorListener> mListeners = new CopyOnWriteArraySet<INetworkConnectionMonitorListener>();

	public NetworkConnectionMonitor(Context context)
	{
		mContext = context;
	}

	@Override
	public void addListener(INetworkConnectionMonitorListener listener) 
	{
		mListeners.add(listener);
	}

	@Override
	public void removeListener(INetworkConnectionMonitorListener listener) 
	{
		mListeners.remove(listener);
	}
	
	/**
	 * mInited makes repeat calls no-ops. The previous state is recorded before the receiver is
	 * registered, so the first broadcast has something to compare against.
	 */
	public synchronized void init() 
	{
		if (!mInited)
		{
			initWithCurrentNetworkInfo();
			registerReceiver(mContext);
			initExecutor();
			
			mInited = true;
		}
	}

	private void initWithCurrentNetworkInfo() 
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mPreviousNetworkInfo = cm.getActiveNetworkInfo();
		mPreviousLocalIpAddress = getLocalIpAddress();
	}

	private void initExecutor() 
	{
		if (mExecutor==null)
		{
			mExecutor = new CpuAwakenExecutor(mContext);
			mExecutor.init();			
		}
	}
	
	/**
	 * The previous-network fields are not cleared, so after release the is*Active methods keep
	 * answering from the last recorded state.
	 */
	public synchronized void release() 
	{
		if (mInited)
		{
			unregisterReceiver(mContext);
			releaseExecutor();
			
			mInited = false;
		}
	}
	
	private void releaseExecutor() 
	{
		if (mExecutor!=null)
		{
			mExecutor.destroy();
			mExecutor = null;
		}
	}
	
	private synchronized void postNetworkConnectionStateChanged(final boolean connected, final Context context) 
	{
		try
		{
			// If mExecutor is null, before init or after release, post throws a
			// NullPointerException that the catch below logs, and the notification is dropped.
			mExecutor.post(new Runnable() {
				@Override
				public void run() 
				{
		            for (INetworkConnectionMonitorListener l : mListeners)
		            {
		            	try
		            	{
		            		// Each listener's exception is caught separately, so one failing
		            		// listener does not stop the rest from being called.
		            		l.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, connected, context);
		            	}
		            	catch(Exception ex)
		            	{
		            		Log.e(TAG, "NetworkConnectionMonitor error in event handler", ex);
		            	}
		            }
				}
			});
		}
		catch(Throwable th)
		{
			Log.w(TAG, "NetworkConnectionMonitor error submiting notification: " + th);
		}
	}

	/**
	 * Single-listener variant used by requestNetworkConnectionStateInfo, so only the requester is
	 * answered.
	 */
	private synchronized void postNetworkConnectionStateChanged(final boolean connected, final INetworkConnectionMonitorListener listener, final Context context) 
	{
		try
		{
			mExecutor.post(new Runnable() {
				@Override
				public void run() 
				{
	            	try
	            	{
	            		listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, connected, context);
	            	}
	            	catch(Exception ex)
	            	{
	            		Log.e(TAG, "NetworkConnectionMonitor error in event handler", ex);
	            	}
				}
			});
		}
		catch(Throwable th)
		{
			Log.w(TAG, "NetworkConnectionMonitor error submiting notification: " + th);
		}
	}
	
	
	private void registerReceiver(Context context)
	{
		try 
		{
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mReceiver, filter);
		} 
		catch (Exception ex) 
		{
			Log.w(TAG, "SipRegistrationMonitor error register receiver: " + ex);
		}
	}
	
	private void unregisterReceiver(Context context)
	{
		try 
		{
			context.unregisterReceiver(mReceiver);
		} 
		catch (Exception ex) 
		{
			Log.w(TAG, "SipRegistrationMonitor error unregister receiver: " + ex);
		}
	}
	
	final boolean isConnected(NetworkInfo networkInfo) 
	{
		// Only State.CONNECTED counts; CONNECTING, any other state, or null is treated as
		// disconnected.
		return (networkInfo!=null && networkInfo.getState()==NetworkInfo.State.CONNECTED);
	}
	
	/**
	 * Called by ConnectionReceiver after it has filtered out unchanged connections; every call
	 * posts a notification.
	 */
	final synchronized void handleNetworkConnectionStateChanged(boolean connected, Context context)
	{
		if (connected)
			Log.i(TAG, "NetworkConnectionMonitor network connection established!");
		else
			Log.w(TAG, "NetworkConnectionMonitor network connection lost!");
		
		postNetworkConnectionStateChanged(connected, context);
	}

	@Override
	public String getLocalIpAddress() 
	{
	    try 
	    {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
	        {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) 
	                {
	                	final String addr = inetAddress.getHostAddress();
	                	// only IPv4 addresses are reported
	                	if (addr.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b"))
	                		return addr;
	                }
	            }
	        }
	    } 
	    catch (Exception ex) 
	    {
	        Log.e(TAG, ex.toString());
	    }
	    
	    return null;
	}

	@Override
	public synchronized void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context context) 
	{
		// Reports the cached state from the last broadcast or from init, not a fresh query; with
		// nothing recorded it reports disconnected.
		postNetworkConnectionStateChanged(isConnected(mPreviousNetworkInfo), listener, context);
	}
	
	@Override
	public boolean isInternetConnectionActive() 
	{
		return (mPreviousNetworkInfo != null) ? mPreviousNetworkInfo.isConnected() : false;
	}

	@Override
	public boolean isWifiConnectionActive() 
	{
		// Checks only the recorded network's type; its connection state is not consulted.
		return (mPreviousNetworkInfo != null) ? (mPreviousNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) : false;
	}
}
