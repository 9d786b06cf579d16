package unique.packagename.ui;

import android.content.Context;

import unique.packagename.IActivityListener;

/**
 * An activity of the app that others can listen to.
 */
public interface IActivity {

	Context getContext();

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);
}
