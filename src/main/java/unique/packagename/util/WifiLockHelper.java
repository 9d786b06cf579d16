/*
 * Keeps Wi-Fi awake by holding two static Wi-Fi locks, one in full mode and one in full
 * high-performance mode, which acquireWifiLock creates and acquires together and releaseWifiLock
 * releases together. Both methods synchronize on the class, so the two fields are only read and
 * changed under that monitor. A lock whose creation or acquire failed is left null, so the next
 * acquire call tries it again.
 */
package unique.packagename.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class WifiLockHelper 
{
	private static WifiManager.WifiLock sWifiLock = null;
	private static WifiManager.WifiLock sWifiLockHighPerf = null;

	
	public static synchronized void acquireWifiLock(Context context)
	{
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// A non-null field means this lock was already created, so repeat calls skip it instead of
		// acquiring it a second time.
		if (sWifiLock == null)
		{
			try
			{
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL wifi lock...");
				sWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
				if (!sWifiLock.isHeld())
				{
					sWifiLock.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock acquired");
				}
			}
			catch(Exception ex)
			{
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL wifi lock: " + ex);
				// Resetting to null lets a later acquireWifiLock call retry this lock from
				// scratch.
				sWifiLock = null;
			}
		}
		
		if (sWifiLockHighPerf == null)
		{
			try
			{
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				sWifiLockHighPerf = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName());
				if (!sWifiLockHighPerf.isHeld())
				{
					sWifiLockHighPerf.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			}
			catch(Exception ex)
			{
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex);
				sWifiLockHighPerf = null;
			}
		}
	}

	public static synchronized void releaseWifiLock()
	{
		if (sWifiLock != null)
		{
			try
			{
				if (sWifiLock.isHeld())
				{
					sWifiLock.release();
					sWifiLock = null;
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock released");
				}
			}
			catch(Exception ex)
			{
				// When release throws, the field keeps its lock, so a later releaseWifiLock call
				// tries again.
				Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL wifi lock: " + ex);
			}
		}
		
		if (sWifiLockHighPerf != null)
		{
			try
			{
				if (sWifiLockHighPerf.isHeld())
				{
					sWifiLockHighPerf.release();
					sWifiLockHighPerf = null;
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			}
			catch(Exception ex)
			{
				Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex);
			}
		}
	}
}
