/*
 * Keeps one activity's IActivityListener registrations in insertion order, duplicates allowed, and
 * calls onFinish on each.
 */
package unique.packagename;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of one activity.
 */
public class ActivityListeners {

	private final List<IActivityListener> mListeners = new ArrayList<IActivityListener>();

	public void add(IActivityListener listener) {
		mListeners.add(listener);
	}

	public void remove(IActivityListener listener) {
		mListeners.remove(listener);
	}

	public void notifyOnFinish(Activity activity) {
		// Iterates a copy, so a listener may remove itself or add others inside onFinish without a
		// ConcurrentModificationException; a listener added twice is called twice.
		for (IActivityListener listener : new ArrayList<IActivityListener>(mListeners)) {
			listener.onFinish(activity);
		}
	}
}
