package unique.packagename;

import android.app.Activity;

/**
 * Told when an activity it listens to is finishing.
 */
public interface IActivityListener {

	void onFinish(Activity activity);
}
