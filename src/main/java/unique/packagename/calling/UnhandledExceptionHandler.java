package unique.packagename.calling;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception of the call screen and closes it, then hands the exception on.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CallException";
	private final Activity mActivity;
	private final Thread.UncaughtExceptionHandler mDefault;

	public UnhandledExceptionHandler(Activity activity) {
		mActivity = activity;
		mDefault = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
		mActivity.finish();
		if (mDefault != null) {
			mDefault.uncaughtException(thread, e);
		}
	}
}
