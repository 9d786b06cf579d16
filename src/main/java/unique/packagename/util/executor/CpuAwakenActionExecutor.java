/*
 * Keeps the CPU awake with a partial wake lock while the executor has work, acquiring it on the
 * busy report and releasing it on the idle report.
 */
package unique.packagename.util.executor;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class CpuAwakenActionExecutor<T> extends ActionExecutor<T> {

	private static final String TAG = "CpuAwakenActionExecutor";

	PowerManager.WakeLock mCpuWakeLock;
	private Context mContext;

	public CpuAwakenActionExecutor(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onExecuting(boolean executing) {
		super.onExecuting(executing);
		// Busy and idle reports alternate, so each acquire is matched by one release.
		if (executing) {
			acquireCpuWakeLock();
		} else {
			releaseCpuWakeLock();
		}
	}

	private void acquireCpuWakeLock() {
		if (mCpuWakeLock != null) {
			try {
				mCpuWakeLock.acquire();
			} catch (Exception e) {
				Log.w(TAG, "error acquiring cpu wake lock: " + e);
			}
		}
	}

	private void releaseCpuWakeLock() {
		if (mCpuWakeLock != null) {
			try {
				mCpuWakeLock.release();
			} catch (Exception e) {
				Log.w(TAG, "CpuAwakenActionExecutor error releasing cpu wake lock: " + e);
			}
		}
	}

	@Override
	public synchronized void init() {
		super.init();
		// The wake lock is made after the worker starts; init holds the monitor, so no post can
		// run before the lock exists.
		initCpuWakeLock();
	}

	private void initCpuWakeLock() {
		if (mCpuWakeLock == null) {
			PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mCpuWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CpuAwakenActionExecutor.class.getName());
		}
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		// A worker interrupted mid-action stops without reporting idle, so the lock is released
		// here directly.
		releaseCpuWakeLock();
	}
}
