/*
 * Picks the splash-screen layout resource for a given day. getSplashLayoutForDate scans a fixed
 * table of dated events and returns the layout of the first one on the same day, or the default
 * layout when none matches. getSplashLayout applies it to the current time, and
 * getSplashLayoutSafe also falls back to the default on any Throwable.
 */
package unique.packagename.features.event;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.util.DateAndTimeFormater;

public class SplashEventManager
{
	private static int defaultLay = R.layout.splash;
	/**
	 * The deprecated Date constructor takes years counted from 1900 and a zero-based month.
	 */
	static private SplashEvent[] splashEvents = { new SplashEvent(new Date(114, 1, 14), R.layout.splash_02_14_14) };

	public static int getSplashLayoutForDate(Date date)
	{
		int resultLay = 0;

		for (SplashEvent splashEvent : splashEvents)
		{
			Log.d("SplashEventManager date date" + splashEvent.date.toString() + date.toString());
			if (DateAndTimeFormater.compareDatesByDate(date, splashEvent.date))
			{
				resultLay = splashEvent.splashLay;
				break;
			}
		}
		// Zero means no event matched, because a layout resource id is never zero.
		if (resultLay == 0)
		{
			resultLay = defaultLay;
		}
		return resultLay;
	}

	static public int getSplashLayout()
	{
		Date date = Calendar.getInstance().getTime();

		return getSplashLayoutForDate(date);
	}

	@SuppressWarnings("ConstantConditions")
	static public int getSplashLayoutSafe()
	{
		int ret;
		try
		{
			ret = getSplashLayout();
		}

		catch (Throwable ex)
		{
			Log.e("SplashEventManager sth went wrong getting splash layout ");
			ret = defaultLay;
		}
		return ret;
	}

	static class SplashEvent
	{
		Date date;
		int splashLay;

		public SplashEvent(Date date, int splashLay)
		{
			this.date = date;
			this.splashLay = splashLay;
		}
	}
}
