package unique.packagename.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a background thread with a looper for a Handler; quitting the looper ends the thread.
 */
public class LooperCreator {

	private final HandlerThread mThread;

	public LooperCreator() {
		mThread = new HandlerThread("LooperCreator");
		mThread.start();
	}

	public Looper getLooper() {
		return mThread.getLooper();
	}
}
