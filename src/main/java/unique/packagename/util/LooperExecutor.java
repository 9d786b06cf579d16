package unique.packagename.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs tasks one at a time on its own looper thread: now, after a delay, under a key (a task queued under a key
 * replaces the one still waiting under it), or once a named signal is triggered.
 */
public class LooperExecutor {

	private Handler mHandler;
	private final Map<String, List<Runnable>> mOnSignal = new HashMap<String, List<Runnable>>();

	public synchronized void requestStart() {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("LooperExecutor");
			thread.start();
			mHandler = new Handler(thread.getLooper());
		}
	}

	private synchronized Handler handler() {
		requestStart();
		return mHandler;
	}

	public void execute(Runnable runnable) {
		handler().post(runnable);
	}

	public void execute(long delayMs, Runnable runnable) {
		handler().postDelayed(runnable, delayMs);
	}

	public void execute(String key, long delayMs, Runnable runnable) {
		Handler handler = handler();
		handler.removeCallbacksAndMessages(key);
		handler.postAtTime(runnable, key, SystemClock.uptimeMillis() + delayMs);
	}

	/**
	 * Drops the task waiting under the key.
	 */
	public void clearQueue(String key) {
		handler().removeCallbacksAndMessages(key);
	}

	/**
	 * Runs the task after the next triggerState of the signal.
	 */
	public synchronized void executeOnSignal(String signal, Runnable runnable) {
		List<Runnable> waiting = mOnSignal.get(signal);
		if (waiting == null) {
			waiting = new ArrayList<Runnable>();
			mOnSignal.put(signal, waiting);
		}
		waiting.add(runnable);
	}

	/**
	 * Queues the tasks that waited for the signal.
	 */
	public synchronized void triggerState(String signal) {
		List<Runnable> waiting = mOnSignal.remove(signal);
		if (waiting != null) {
			for (Runnable runnable : waiting) {
				execute(runnable);
			}
		}
	}
}
